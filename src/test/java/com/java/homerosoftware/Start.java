/*
 * Idles four seconds of splash time, then polls every 50 ms, for up to 30 s of wall time, for the
 * splash's next intent, because here the update check is not held back and ends on its own. It
 * then starts that screen and prints the activity's name with its last loaded URL and headers.
 */
package com.java.homerosoftware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host: the README's start command runs it, the suite leaves it out.
 * It starts the launcher activity, lets the splash and the update check end, starts the screen that the
 * splash started and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity splash = Launcher.launch();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = Launcher.next(splash);
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            next = Launcher.next(splash);
        }
        // If no intent came within 30 s, next is null and start fails on it.
        Activity main = Launcher.start(next);
        ShadowWebView webView = shadowOf(Launcher.webView(main));
        System.out.println(main.getClass().getSimpleName() + " shows " + webView.getLastLoadedUrl()
                + " with headers " + webView.getLastAdditionalHttpHeaders());
    }
}
