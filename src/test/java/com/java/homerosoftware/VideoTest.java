/*
 * Tests how MainActivity hands found videos to PlayerActivity. One path is the page's JavaScript
 * bridge onVideoDetected, the other is the WebView client seeing a video resource load. Both must
 * start PlayerActivity with the videoUrl extra, the bridge only after the interstitial has shown.
 * PlayerManager's shared player is released before each test, then checked across PlayerActivity's
 * destroy and the return to MainActivity.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The player is shared: one left by another test is not this test's. */
    @Before
    public void releasePlayer() {
        PlayerManager.releasePlayer();
    }

    /** MainActivity with its ads initialised and loaded. */
    private static MainActivity startMain() throws Exception {
        MainActivity main = Launcher.startMain();
        // UnityAds posts its initialise and load answers to the main looper; this idle runs them
        // before any video is reported.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void assertPlayerStartedWith(String videoUrl, Intent started) {
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(videoUrl, started.getStringExtra("videoUrl"));
    }

    @Test
    public void reportedVideoShowsTheMainAdThenThePlayerOnce() throws Exception {
        MainActivity main = startMain();
        Object bridge = shadowOf(Launcher.webView(main)).getJavascriptInterface("AndroidBridge");
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        Method onVideoDetected = bridge.getClass().getMethod("onVideoDetected", String.class);
        onVideoDetected.setAccessible(true);
        String video = "https://cdn.example/serie/1.m3u8";

        // An empty URL is ignored: nothing is started.
        onVideoDetected.invoke(bridge, "");
        assertNull(Launcher.next(main));
        fromThePage(onVideoDetected, bridge, video);
        assertTrue(ShadowLog.getLogsForTag("VideoDetect").isEmpty());
        // Read without idling, so nothing has started yet from the bridge's thread; the start
        // waits for work on the main looper.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Idling runs UnityAds' show answers, and the player is started after them.
        Intent player = Launcher.next(main);
        assertTrue(ShadowLog.getLogsForTag("UnityAds").stream()
                .anyMatch(log -> log.msg.equals("Mostrando anuncio: Interstitial_Android")));
        assertPlayerStartedWith(video, player);

        // Handing back RESULT_CANCELED plays the player's return; reporting the same video through
        // the bridge then starts nothing.
        shadowOf(main).receiveResult(player, Activity.RESULT_CANCELED, null);
        onVideoDetected.invoke(bridge, video);
        assertNull(Launcher.next(main));
    }

    /** Calls the bridge on a thread of its own, as the WebView does, and waits for the call to return. */
    private static void fromThePage(Method method, Object bridge, String url) throws Exception {
        Thread page = new Thread(() -> {
            try {
                method.invoke(bridge, url);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        page.join();
    }

    @Test
    public void videoResourceOpensThePlayerWhichRequestsItAndReturns() throws Exception {
        TestServer.start();
        // 4096 zero bytes are enough for the player to request the file; the test only checks that
        // /movie.mp4 was asked for, not that it plays.
        TestServer.files.put("/movie.mp4", new byte[4096]);
        String video = TestServer.url("/movie.mp4");
        MainActivity main = startMain();
        WebView webView = Launcher.webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // onPageFinished runs the script that reports videos through window.AndroidBridge; only
        // that call is checked.
        client.onPageFinished(webView, "https://app-server.example/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.AndroidBridge.onVideoDetected(u)"));
        // A stylesheet load starts nothing, while the mp4 URL starts the player with that URL.
        client.onLoadResource(webView, "https://app-server.example/style.css");
        assertNull(Launcher.next(main));
        client.onLoadResource(webView, video);
        Intent play = Launcher.next(main);
        assertPlayerStartedWith(video, play);

        // Building PlayerActivity with the sent intent runs its onCreate, and the player fetches
        // on threads of its own, hence the wall-clock wait of up to 10 s.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        for (long end = System.currentTimeMillis() + 10_000;
                !TestServer.requests.contains("/movie.mp4") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(TestServer.requests.contains("/movie.mp4"));
        // Destroying the activity releases the shared player, so isPlayerActive becomes false.
        player.pause().stop().destroy();
        assertFalse(PlayerManager.isPlayerActive());

        shadowOf(main).receiveResult(play, Activity.RESULT_CANCELED, null);
        // After the result and one second of main-looper time the player is active again, and the
        // same video URL starts the player once more.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(PlayerManager.isPlayerActive());
        client.onLoadResource(webView, video);
        assertPlayerStartedWith(video, Launcher.next(main));
    }
}
