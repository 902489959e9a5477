/*
 * Drives MainActivity under Robolectric through Launcher: each test fakes the active network's
 * transports, starts the screen, then reads through ShadowWebView what the WebView was told, or
 * the toast and intents the activity left. The network must be set before startMain, because the
 * screen decides between site, offline page and refusal while it is created. request builds the
 * minimal main-frame GET that shouldOverrideUrlLoading needs.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These must equal what MainActivity loads and sends; the header map is compared whole, so one
     * extra header also fails the test.
     */
    private static final String INITIAL_URL = "https://app-server.example/";
    private static final Map<String, String> KEY_HEADER = Collections.singletonMap("X-App-Key", "YOUR_APP_KEY");

    private static String offlinePage(WebView webView) {
        // This is null when the WebView never got inline HTML, so null here means the offline page
        // was not shown.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        return page == null ? null : page.data;
    }

    @Test
    public void mainScreenLoadsTheSiteWithItsKeyOrTheOfflinePage() throws Exception {
        // A cellular-only network counts as online: the site loads with its key header and no
        // inline page.
        Launcher.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        WebView webView = Launcher.webView(Launcher.startMain());
        assertEquals(INITIAL_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(KEY_HEADER, shadowOf(webView).getLastAdditionalHttpHeaders());
        assertNull(offlinePage(webView));

        // With no transports no URL is loaded and the offline HTML is shown; a new MainActivity is
        // started because the choice is only made on create.
        Launcher.network();
        webView = Launcher.webView(Launcher.startMain());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(offlinePage(webView).contains("Sin Conexión"));
    }

    @Test
    public void vpnOnWifiShowsTheToastAndLeaves() throws Exception {
        // Wi-Fi together with VPN makes the screen refuse: it shows the toast and finishes during
        // its own creation.
        Launcher.network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        MainActivity main = Launcher.startMain();
        assertEquals("Desconecta tu VPN para acceder al contenido", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksForOtherAppsGoOutAndTheRestStay() throws Exception {
        MainActivity main = Launcher.startMain();
        WebView webView = Launcher.webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[] {"tg://resolve?domain=canal", "wvc-x-callback://open?url=https://a.example/v",
                "https://www.mediafire.com/file/a", "HTTP://GitHub.com/a/b"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
            Intent sent = Launcher.next(main);
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // These stay inside: the site's own page, a host that only ends in github.com, a non-http
        // scheme to github, and the callback scheme without the open path; each returns false and
        // starts nothing.
        for (String url : new String[] {INITIAL_URL + "serie", "https://notgithub.com/a", "ftp://github.com/a",
                "wvc-x-callback://other"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)));
            assertNull(url, Launcher.next(main));
        }
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() throws Exception {
        MainActivity main = Launcher.startMain();
        WebView webView = Launcher.webView(main);
        // The shadow's canGoBack picks the branch: true calls goBack once and keeps the activity,
        // false finishes it.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostNetworkShowsTheOfflinePageAndItsReturnLoadsTheSiteAgain() throws Exception {
        Launcher.network(NetworkCapabilities.TRANSPORT_WIFI);
        MainActivity main = Launcher.startMain();
        WebView webView = Launcher.webView(main);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The test takes the single callback MainActivity registered; iterator().next() throws if
        // there is none.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = cm.getActiveNetwork();

        callback.onLost(network);
        Launcher.next(main);
        assertTrue(offlinePage(webView).contains("Sin Conexión"));

        // Loading about:blank first means the next assertion can only pass if onAvailable really
        // reloads the site, since the last loaded URL would otherwise still be INITIAL_URL from
        // the start.
        webView.loadUrl("about:blank");
        callback.onAvailable(network);
        Launcher.next(main);
        assertEquals(INITIAL_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(KEY_HEADER, shadowOf(webView).getLastAdditionalHttpHeaders());

        // After recreate exactly one callback may remain, so the destroyed instance's callback has
        // to be gone by then, or the count would be two.
        main.recreate();
        Launcher.next(main);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl matters to the link tests; the other methods answer as for a user tap on a
        // main-frame GET with no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
