/*
 * Tests the splash screen against TestServer's /version.json. Before each test the server is
 * started and Robolectric's AsyncTask executor is swapped, so the update check runs only when
 * endUpdateCheck says. Each case sets or removes the file, launches the launcher activity, ends
 * the check, advances the main looper clock, then looks for a start of MainActivity or for the
 * update dialog. The splash goes on only once both its time has passed and the check has ended.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The update checks that were started, run when the test says. */
    private final List<Runnable> checks = new ArrayList<>();

    @Before
    public void holdUpdateChecks() throws Exception {
        TestServer.start();
        // Tasks handed to the executor are only queued, so each test fixes the order of splash
        // time and check end itself.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
    }

    private static void serveVersion(String json) {
        // null removes the file, so the server answers 404, which is the HTTP error case.
        if (json == null) {
            TestServer.files.remove("/version.json");
        } else {
            TestServer.files.put("/version.json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String version(int code, boolean mandatory) {
        // Only versionCode varies; tests use 1 for a version that is not newer than the app and 2
        // for a newer one.
        return "{\"versionCode\":" + code + ",\"versionName\":\"2.0\",\"update_url\":\"https://updates.example/app.apk\","
                + "\"changelog\":\"Arreglos\",\"mandatory\":" + mandatory + "}";
    }

    private void endUpdateCheck() {
        // Running the queued tasks does the background fetch; idling the main looper then delivers
        // its result to the splash.
        checks.forEach(Runnable::run);
        checks.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Launches with a newer version served and lets the update check end and the splash time pass. */
    private Activity launchWithUpdate(boolean mandatory) throws Exception {
        serveVersion(version(2, mandatory));
        Activity splash = Launcher.launch();
        endUpdateCheck();
        // Thirty seconds is far past the splash time, so after this only the dialog can still hold
        // the splash back.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return splash;
    }

    private static void assertStartsMain(Activity splash) {
        Intent next = Launcher.next(splash);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashShowsLogoAndWaitsForTheUpdateCheckAfterItsTime() throws Exception {
        serveVersion(version(1, false));
        Activity splash = Launcher.launch();
        ImageView logo = splash.findViewById(R.id.logo);
        assertTrue(logo.isShown());
        assertNotNull(logo.getDrawable());

        // Five seconds is past the splash time, yet nothing starts while the check is pending;
        // ending it then starts MainActivity at once.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(Launcher.next(splash));
        endUpdateCheck();
        assertStartsMain(splash);
    }

    @Test
    public void noUpdateHttpErrorAndBadJsonGoOnOnlyAfterTheSplashTime() throws Exception {
        // Three cases: a mandatory version that is not newer, a missing file giving 404, and JSON
        // lacking every field but versionCode; none shows a dialog.
        for (String file : new String[] {version(1, true), null, "{\"versionCode\":2}"}) {
            serveVersion(file);
            Activity splash = Launcher.launch();
            endUpdateCheck();
            // 3900 ms then 100 ms pins the splash time at 4000 ms: nothing has started just before
            // it, and MainActivity starts once it is reached.
            ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
            assertNull(file, Launcher.next(splash));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertStartsMain(splash);
        }
    }

    @Test
    public void newerVersionWaitsForTheDialogAndNotNowOrBackGoesOn() throws Exception {
        Activity splash = launchWithUpdate(false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nueva versión disponible", shadowOf(dialog).getTitle());
        // The message is the changelog, a blank line, then Versión with the versionName.
        assertEquals("Arreglos\n\nVersión: 2.0", shadowOf(dialog).getMessage());
        assertNull(Launcher.next(splash));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertStartsMain(splash);

        splash = launchWithUpdate(false);
        // Cancelling the dialog, as back does, goes on just like the negative button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertStartsMain(splash);
    }

    @Test
    public void mandatoryUpdateOnlyOffersTheDownload() throws Exception {
        Activity splash = launchWithUpdate(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A mandatory dialog cannot be cancelled and hides the negative button, so the download
        // button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertNull(Launcher.next(splash));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent download = Launcher.next(splash);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/app.apk", download.getDataString());
        // Download opens update_url in a VIEW intent and the splash stays open, so MainActivity is
        // not started.
        assertFalse(splash.isFinishing());
    }
}
