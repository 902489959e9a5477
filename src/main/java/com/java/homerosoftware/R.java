package com.java.homerosoftware;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int loader_color = 0x7f0600a8;
        public static int purple_200 = 0x7f060342;
        public static int purple_500 = 0x7f060343;
        public static int purple_700 = 0x7f060344;
        public static int teal_200 = 0x7f060351;
        public static int teal_700 = 0x7f060352;
        public static int white = 0x7f060355;
    }
    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f08007a;
        public static int bg_topbar_blur = 0x7f08007b;
        public static int circle_solid_background = 0x7f080084;
        public static int dialog_background = 0x7f08009d;
        public static int focusable_item_background = 0x7f0800ed;
        public static int ic_audio = 0x7f0800f1;
        public static int ic_cast = 0x7f0800f8;
        public static int ic_close = 0x7f0800fb;
        public static int ic_forward_button = 0x7f0800fc;
        public static int ic_launcher_background = 0x7f0800fe;
        public static int ic_launcher_foreground = 0x7f0800ff;
        public static int ic_pause_button = 0x7f080107;
        public static int ic_play_button = 0x7f080108;
        public static int ic_quality_button = 0x7f080109;
        public static int ic_resize = 0x7f08010a;
        public static int ic_rewind_button = 0x7f08010b;
        public static int logo_cinemax = 0x7f080140;
    }
    public static final class id {
        private id() {}
        public static int audio_button = 0x7f0b005a;
        public static int audio_button_container = 0x7f0b005b;
        public static int buttons_container = 0x7f0b007b;
        public static int cast_button = 0x7f0b007e;
        public static int cast_button_container = 0x7f0b007f;
        public static int center_controls_container = 0x7f0b0083;
        public static int close_button = 0x7f0b0090;
        public static int close_button_container = 0x7f0b0091;
        public static int controls_container = 0x7f0b00a2;
        public static int exo_custom_controller = 0x7f0b00f0;
        public static int exo_duration = 0x7f0b00f1;
        public static int exo_loading = 0x7f0b00f9;
        public static int exo_position = 0x7f0b0105;
        public static int exo_progress = 0x7f0b0107;
        public static int forward_button = 0x7f0b012e;
        public static int forward_container = 0x7f0b012f;
        public static int logo = 0x7f0b019b;
        public static int noConnectionMessage = 0x7f0b01f1;
        public static int play_pause_button = 0x7f0b021c;
        public static int play_pause_button_container = 0x7f0b021d;
        public static int playerView = 0x7f0b0222;
        public static int quality_button = 0x7f0b022a;
        public static int quality_button_container = 0x7f0b022b;
        public static int resize_button = 0x7f0b0230;
        public static int resize_button_container = 0x7f0b0231;
        public static int rewind_button = 0x7f0b0233;
        public static int rewind_container = 0x7f0b0234;
        public static int time_bar_container = 0x7f0b029e;
        public static int top_bar_overlay = 0x7f0b02a8;
        public static int videoContainer = 0x7f0b02bd;
        public static int webView = 0x7f0b02c8;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0e001c;
        public static int activity_player = 0x7f0e001d;
        public static int exo_custom_controller = 0x7f0e002e;
        public static int splash_screen = 0x7f0e00bc;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f13001d;
        public static int audio = 0x7f13001f;
        public static int cast = 0x7f13002d;
        public static int close = 0x7f130032;
        public static int forward = 0x7f13007f;
        public static int play_pause = 0x7f130113;
        public static int quality = 0x7f130114;
        public static int resize = 0x7f130115;
        public static int rewind = 0x7f130116;
        public static int seconds_30 = 0x7f13011b;
        public static int time_zero = 0x7f13011f;
    }
    public static final class style {
        private style() {}
        public static int AlertDialogDarkTheme = 0x7f140002;
        public static int DialogButtonDark = 0x7f140123;
        public static int FocusableButton = 0x7f140144;
        public static int FocusableIcon = 0x7f140145;
        public static int FocusableText = 0x7f140146;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f140264;
        public static int Theme_App_Main = 0x7f14024d;
        public static int Theme_App_Splash = 0x7f14024e;
        public static int Theme_CineMax = 0x7f140266;
        public static int Theme_VideoFullScreenApp = 0x7f1402c5;
        public static int Theme_VideoFullScreenApp_Launch = 0x7f1402c6;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f170000;
        public static int data_extraction_rules = 0x7f170001;
        public static int file_paths = 0x7f170002;
        public static int network_security_config = 0x7f170003;
    }
}
