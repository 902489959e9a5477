/*
 * Hosts a full-screen WebView that loads a start page with a key header, watches pages for media
 * URLs and, when one is found, shows a Unity interstitial or rewarded ad before starting
 * PlayerActivity with that URL. URLs arrive two ways, from the WebViewClient's onLoadResource and
 * from the injected script calling VideoDetectorBridge, and both feed detectedVideos,
 * pendingVideoUrl and showAd. The flags adShowing, isPlayerActive, mainAdLoaded, backupAdLoaded
 * and playerPreloaded gate each step, and every ad path ends in openPlayer, which clears the
 * pending URL. Connectivity callbacks switch between the start page and an offline page, and all
 * retries are posted through one Handler.
 */
package com.java.homerosoftware;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to UnityAds.initialize; the two placement ids below are loaded separately, and showAd
     * prefers the first when both are loaded.
     */
    private static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    private static final String UNITY_MAIN_AD_ID = "Interstitial_Android";
    private static final String UNITY_BACKUP_AD_ID = "Rewarded_Android";
    /**
     * False asks the Unity SDK for live ads rather than test ads.
     */
    private static final boolean TEST_MODE = false;

    private WebView webView;
    /**
     * Created while the activity is constructed on the main thread, so every posted retry runs on
     * the UI thread; package-visible because NetworkMonitorTask posts to it, and onPause drops
     * everything queued on it.
     */
    final Handler handler = new Handler();

    /**
     * Sent as the X-App-Key header only on loads started by loadInitialUrlWithKey; links followed
     * inside the page do not carry it.
     */
    private static final String APP_SECRET = "YOUR_APP_KEY";
    /**
     * Indexed by currentUrlIndex, which nothing here changes, so the first entry is the page
     * loaded.
     */
    private final String[] initialUrls = {
            "https://app-server.example/"
    };
    private int currentUrlIndex = 0;

    /**
     * True from the start of showAd until the ad completes, fails or throws; it keeps a second
     * detection from starting another ad on top.
     */
    private boolean adShowing = false;
    /**
     * The URL the next openPlayer call uses; only the first detection after a launch sets it,
     * later ones only join detectedVideos until openPlayer clears it.
     */
    private String pendingVideoUrl = null;
    /**
     * Set when PlayerActivity starts and cleared in onActivityResult for request 1001; while true,
     * both detection paths ignore new URLs.
     */
    private boolean isPlayerActive = false;
    /**
     * Every URL reported by either path; as a set it drops repeats, which the bridge relies on to
     * act once per URL, and a snapshot goes to the player as allVideos. Nothing here clears it, so
     * it accumulates across playbacks.
     */
    private final Set<String> detectedVideos = Collections.synchronizedSet(new HashSet<>());

    /**
     * Set by the load listeners and cleared when that placement is shown; showAd checks the main
     * flag first.
     */
    private boolean mainAdLoaded = false;
    private boolean backupAdLoaded = false;
    /**
     * Package-visible so NetworkMonitorTask can read it.
     */
    boolean unityInitialized = false;

    /**
     * Counts initialize calls; reset to 0 on success, but after three failures
     * initUnityAdsWithRetry returns at once for the rest of the activity's life, including calls
     * from onResume and showAd.
     */
    private int initializationAttempts = 0;
    private static final int MAX_INIT_ATTEMPTS = 3;
    /**
     * Set when PlayerManager.getPlayer succeeds or when a preload intent is built; openPlayer
     * resets it so the next video preloads again.
     */
    boolean playerPreloaded = false;
    /**
     * Built ahead by preloadPlayerWithUrl and reused, then dropped, by openPlayer.
     */
    private Intent preloadedPlayerIntent = null;
    /**
     * Kept so onDestroy can unregister the callback that monitorNetworkChanges registers.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is built in code and is the whole content view; the view and the window both
        // get the same black as the offline page's body.
        webView = new WebView(this);
        setContentView(webView);
        webView.setBackgroundColor(Color.BLACK);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Refuse to run while a VPN is active on Wi-Fi
        if (isVpnActive() && isWifiConnected()) {
            Toast.makeText(this, "Desconecta tu VPN para acceder al contenido", Toast.LENGTH_LONG).show();
            // Returning right after finish skips WebView setup, ad init and network registration;
            // onDestroy still runs and finds networkCallback null.
            finish();
            return;
        }

        // Settings, bridge and client go in before any load so the first page already gets
        // onPageFinished injection and URL interception.
        setupWebView();
        initUnityAdsWithRetry();

        // First preload attempt; onPageFinished and onResume try again if it has not succeeded.
        preloadPlayer();

        // Chooses the start page or the offline page once; later switches come from the network
        // callback.
        if (isInternetAvailable()) {
            loadInitialUrlWithKey();
        } else {
            showOfflinePage();
        }

        monitorNetworkChanges();
    }

    private void setupWebView() {
        // JavaScript and DOM storage are what the injected scanner needs; the other settings let
        // media play without a tap, let HTTP resources load inside HTTPS pages and let the page
        // read file and content URLs.
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setLoadsImagesAutomatically(true);

        // Exposes VideoDetectorBridge to page scripts as window.AndroidBridge, the exact name the
        // injected script calls.
        webView.addJavascriptInterface(new VideoDetectorBridge(), "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {

            // Both overloads share one check, the String form serving older Android versions;
            // returning true stops the WebView from navigating, false lets it load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleSpecialUrls(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleSpecialUrls(url);
            }

            private boolean handleSpecialUrls(String url) {
                if (url == null) return false;

                // Hand these links to external apps instead of the WebView
                Uri uri = Uri.parse(url);
                if (url.startsWith("wvc-x-callback://open?url=") ||
                        url.startsWith("tg://") ||
                        isWebLinkToDomain(uri, "mediafire.com") ||
                        isWebLinkToDomain(uri, "github.com")) {

                    // When no app can take the intent the exception is swallowed, yet true is
                    // still returned, so the WebView stays on the current page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception ignored) {}

                    return true;
                }

                return false;
            }

            private boolean isWebLinkToDomain(Uri uri, String domain) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme == null || host == null) return false;
                // Locale.ROOT keeps lower-casing the same on every device locale, such as Turkish,
                // where the default changes how "I" lowers.
                scheme = scheme.toLowerCase(Locale.ROOT);
                if (!scheme.equals("http") && !scheme.equals("https")) return false;
                host = host.toLowerCase(Locale.ROOT);
                // The leading dot requires a label boundary, so subdomains match while hosts that
                // merely end in the same letters do not.
                return host.equals(domain) || host.endsWith("." + domain);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Runs for every subresource the WebView fetches, not only page navigations; while
                // the player is open matches are not even recorded.
                if (isVideoUrl(url) && !isPlayerActive) {
                    triggerVideo(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page gets its own scanner and MutationObserver, since a new
                // document loses what the previous one had.
                injectVideoDetectionJS();

                // Covers a failed onCreate attempt and the reset openPlayer makes after each
                // launch.
                if (!playerPreloaded) {
                    preloadPlayer();
                }
            }
        });
    }

    private void loadInitialUrlWithKey() {
        // Guard for calls arriving from the network callback.
        if (webView == null) return;

        Map<String, String> headers = new HashMap<>();

        headers.put("X-App-Key", APP_SECRET);

        webView.setVisibility(View.VISIBLE);
        // Cancels any load in progress, such as the offline HTML, before requesting the start
        // page.
        webView.stopLoading();
        webView.loadUrl(initialUrls[currentUrlIndex], headers);
    }

    private void injectVideoDetectionJS() {
        // send() forwards any URL whose lower-cased text contains a listed extension to
        // AndroidBridge.onVideoDetected; scanNode reads src and href of VIDEO, SOURCE and A
        // elements and their descendants and regex-matches URLs in SCRIPT, DIV and SPAN text.
        // After one full scan, a MutationObserver checks added nodes and changed src, href and
        // data attributes, and deepScan repeats document, iframe, link and body-text scans every
        // 300 ms for 50 rounds, about 15 seconds. Iframes from other origins throw on
        // contentDocument and are skipped by the catch; all errors are swallowed.
        String jsCode =
                "(function(){" +
                        "var exts=['.m3u8','.mp4','.mpd','.mkv','.txt','.avi','.mov','.wmv','.flv','.webm'];" +
                        "function hasExt(u){try{return exts.some(e=>u.toLowerCase().includes(e));}catch(e){return false;}}" +
                        "function send(u){try{if(u&&hasExt(u))window.AndroidBridge.onVideoDetected(u);}catch(e){}}" +
                        "function scanNode(n){" +
                        "try{" +
                        "if(n.tagName==='VIDEO'||n.tagName==='SOURCE'){" +
                        "var s=n.src||n.getAttribute('src');" +
                        "if(s)send(s);" +
                        "}" +
                        "if(n.tagName==='A'){" +
                        "var href=n.href||n.getAttribute('href');" +
                        "if(href)send(href);" +
                        "}" +
                        "if(n.querySelectorAll){" +
                        "n.querySelectorAll('video,source,a').forEach(v=>{" +
                        "var s=v.href||v.src||v.getAttribute('src')||v.getAttribute('href');" +
                        "if(s)send(s);" +
                        "});" +
                        "}" +
                        "if(n.tagName==='SCRIPT'){" +
                        "var m=(n.innerHTML||n.textContent||'').match(/https?:\\/\\/[^'\"\\s]+\\.(m3u8|mp4|mkv|mpd|avi|mov|wmv|flv|webm)/gi);" +
                        "if(m)m.forEach(u=>send(u));" +
                        "}" +
                        "if(n.tagName==='DIV'||n.tagName==='SPAN'){" +
                        "var text=n.textContent||n.innerText;" +
                        "if(text){" +
                        "var m=text.match(/https?:\\/\\/[^'\"\\s]+\\.(m3u8|mp4|mkv|mpd|avi|mov|wmv|flv|webm)/gi);" +
                        "if(m)m.forEach(u=>send(u));" +
                        "}" +
                        "}" +
                        "}catch(e){}" +
                        "}" +
                        "function scan(d){" +
                        "try{d.querySelectorAll('*').forEach(scanNode);}catch(e){}" +
                        "}" +
                        "scan(document);" +
                        "var obs=new MutationObserver(m=>{" +
                        "m.forEach(x=>{" +
                        "x.addedNodes.forEach(scanNode);" +
                        "if(x.type==='attributes'&&x.target){" +
                        "var attr=x.attributeName;" +
                        "if(attr==='href'||attr==='src'||attr==='data-src'){" +
                        "var val=x.target.getAttribute(attr);" +
                        "if(val)send(val);" +
                        "}" +
                        "scanNode(x.target);" +
                        "}" +
                        "});" +
                        "});" +
                        "obs.observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','data-src','data-href','data-file','data-url']});" +
                        "var scanCount=0;" +
                        "function deepScan(){" +
                        "scan(document);" +
                        "scanIframes();" +
                        "scanAllLinks();" +
                        "scanPageText();" +
                        "if(++scanCount<50){" +
                        "setTimeout(deepScan,300);" +
                        "}" +
                        "}" +
                        "deepScan();" +
                        "function scanAllLinks(){" +
                        "try{" +
                        "var links=document.querySelectorAll('a[href]');" +
                        "links.forEach(function(link){" +
                        "var href=link.href||link.getAttribute('href');" +
                        "if(href){send(href);}" +
                        "});" +
                        "}catch(e){}" +
                        "}" +
                        "function scanPageText(){" +
                        "try{" +
                        "var bodyText=document.body.innerText||document.body.textContent||'';" +
                        "var urlMatch=bodyText.match(/https?:\\/\\/[^\\s]+\\.(m3u8|mp4|mkv|mpd|avi|mov|wmv|flv|webm)/gi);" +
                        "if(urlMatch)urlMatch.forEach(u=>send(u));" +
                        "}catch(e){}" +
                        "}" +
                        "function scanIframes(){" +
                        "try{" +
                        "var iframes=document.querySelectorAll('iframe');" +
                        "iframes.forEach(function(f){" +
                        "try{" +
                        "var doc=f.contentDocument||f.contentWindow.document;" +
                        "if(doc)scan(doc);" +
                        "}catch(e){}" +
                        "});" +
                        "}catch(e){}" +
                        "}" +
                        "})();";

        // The null callback discards the script's return value; results come back only through the
        // bridge.
        webView.evaluateJavascript(jsCode, null);
    }

    private boolean isVideoUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase(Locale.ROOT);

        return lowerUrl.contains(".m3u8") ||
                lowerUrl.contains(".mp4") ||
                lowerUrl.contains(".mpd") ||
                lowerUrl.contains(".txt");
    }

    /**
     * Unlike the bridge, this path acts even for a URL already in detectedVideos, so a resource
     * fetched again calls showAd again; showAd returns early while adShowing is true.
     */
    private void triggerVideo(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) return;

        detectedVideos.add(videoUrl);

        // The first URL wins; later ones only wait in detectedVideos and reach the player inside
        // allVideos.
        if (pendingVideoUrl == null) {
            pendingVideoUrl = videoUrl;
        }

        if (!adShowing) {
            showAd();
        }

        // showAd may already have opened the player at this point, in which case the intent built
        // here is left for the next launch.
        if (!playerPreloaded) {
            preloadPlayerWithUrl(videoUrl);
        }
    }

    final void preloadPlayer() {
        // Package-visible so NetworkMonitorTask can call it.
        if (playerPreloaded) return;

        Log.d("PlayerPreload", "Precargando Player...");

        // Posted so getPlayer runs on the UI thread after the current callback; the flag is set
        // only on success, and a failure reposts this method after 3 seconds.
        handler.post(() -> {
            try {
                PlayerManager.getPlayer(this);
                playerPreloaded = true;
                Log.d("PlayerPreload", "Player precargado exitosamente");
            } catch (Exception e) {
                Log.e("PlayerPreload", "Error precargando Player: " + e.getMessage());
                handler.postDelayed(() -> preloadPlayer(), 3000);
            }
        });
    }

    private void preloadPlayerWithUrl(String videoUrl) {
        if (videoUrl == null) return;

        Log.d("PlayerPreload", "Precargando Player con URL: " + videoUrl);

        if (preloadedPlayerIntent == null) {
            preloadedPlayerIntent = new Intent(this, PlayerActivity.class);
        }

        preloadedPlayerIntent.putExtra("videoUrl", videoUrl);
        preloadedPlayerIntent.putExtra("allVideos", detectedVideos.toArray(new String[0]));
        preloadedPlayerIntent.putExtra("isDrm", videoUrl.toLowerCase().contains(".mpd"));

        // Setting the flag here also makes preloadPlayer return early, so getPlayer is not called
        // on this path.
        playerPreloaded = true;

        preloadPlayerResources(videoUrl);
    }

    /**
     * The branches only log; every path then calls PlayerManager.getTrackSelector. They use
     * endsWith for .mpd and .txt, so "a.mpd?token=1" logs no DRM line even though isDrm is true;
     * failures are logged and not retried.
     */
    private void preloadPlayerResources(String videoUrl) {
        if (videoUrl == null) return;

        handler.post(() -> {
            try {
                if (videoUrl.toLowerCase().endsWith(".mpd")) {
                    Log.d("PlayerPreload", "Precargando recursos DRM...");
                } else if (videoUrl.toLowerCase().contains(".m3u8") ||
                        videoUrl.toLowerCase().contains("hls")) {
                    Log.d("PlayerPreload", "Precargando recursos HLS...");
                } else if (videoUrl.toLowerCase().endsWith(".txt")) {
                    Log.d("PlayerPreload", "Precargando recursos para archivo TXT...");
                }

                PlayerManager.getTrackSelector(this);

            } catch (Exception e) {
                Log.e("PlayerPreload", "Error precargando recursos del Player: " + e.getMessage());
            }
        });
    }

    /**
     * Trace: attempt 1 fails, the counter is 1 and below 3, so a retry is posted for 3 seconds
     * later; when attempt 3 fails the counter is 3, nothing is posted, and every later call logs
     * and returns.
     */
    final void initUnityAdsWithRetry() {
        if (initializationAttempts >= MAX_INIT_ATTEMPTS) {
            Log.w("UnityAds", "Máximo de intentos de inicialización alcanzado");
            return;
        }

        initializationAttempts++;
        Log.d("UnityAds", "Intentando inicializar UnityAds (intento " + initializationAttempts + ")");

        UnityAds.initialize(this, UNITY_GAME_ID, TEST_MODE, new IUnityAdsInitializationListener() {

            @Override
            public void onInitializationComplete() {
                // Success sets the flag that the ad loaders check, then requests both placements.
                unityInitialized = true;
                initializationAttempts = 0;
                Log.d("UnityAds", "UnityAds inicializado correctamente");
                loadAllAds();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                unityInitialized = false;
                Log.e("UnityAds", "Inicialización fallida: " + message + " (Error: " + error + ")");

                if (initializationAttempts < MAX_INIT_ATTEMPTS) {
                    handler.postDelayed(MainActivity.this::initUnityAdsWithRetry, 3000);
                } else {
                    Log.w("UnityAds", "No se pudo inicializar UnityAds después de " + MAX_INIT_ATTEMPTS + " intentos");
                }
            }
        });
    }

    /**
     * Both placements are requested together; a main failure schedules a backup load after 2
     * seconds rather than another main load, so main is next requested only by a later loadAllAds
     * from onResume, showAd or an ad completion.
     */
    private void loadAllAds() {
        if (!unityInitialized) return;

        loadAd(UNITY_MAIN_AD_ID, new IUnityAdsLoadListener() {

            @Override
            public void onUnityAdsAdLoaded(String id) {
                mainAdLoaded = true;
                Log.d("UnityAds", "Anuncio principal cargado: " + id);
            }

            @Override
            public void onUnityAdsFailedToLoad(String id, UnityAds.UnityAdsLoadError error, String message) {
                mainAdLoaded = false;
                Log.e("UnityAds", "Error cargando anuncio principal: " + message);
                handler.postDelayed(MainActivity.this::loadBackupAd, 2000);
            }
        });

        loadBackupAd();
    }

    /**
     * A failing backup load retries itself every 5 seconds for as long as unityInitialized holds;
     * onPause cancels the pending retry.
     */
    private void loadBackupAd() {
        if (!unityInitialized) return;

        loadAd(UNITY_BACKUP_AD_ID, new IUnityAdsLoadListener() {

            @Override
            public void onUnityAdsAdLoaded(String id) {
                backupAdLoaded = true;
                Log.d("UnityAds", "Anuncio de respaldo cargado: " + id);
            }

            @Override
            public void onUnityAdsFailedToLoad(String id, UnityAds.UnityAdsLoadError error, String message) {
                backupAdLoaded = false;
                Log.e("UnityAds", "Error cargando anuncio de respaldo: " + message);
                handler.postDelayed(MainActivity.this::loadBackupAd, 5000);
            }
        });
    }

    /**
     * The catch sees only exceptions thrown at once by UnityAds.load; load failures that come
     * later go to the listener instead. The retry reuses the same listener after 3 seconds.
     */
    private void loadAd(String adId, IUnityAdsLoadListener listener) {
        try {
            UnityAds.load(adId, listener);
        } catch (Exception e) {
            Log.e("UnityAds", "Excepción al cargar anuncio: " + e.getMessage());
            handler.postDelayed(() -> loadAd(adId, listener), 3000);
        }
    }

    /**
     * Needs a pending URL; every branch ends in openPlayer with it, with an ad or without one.
     * adShowing is set first so calls made while an ad is up return here.
     */
    private void showAd() {
        if (adShowing || pendingVideoUrl == null) return;

        adShowing = true;

        // Without initialization the player opens with no ad, and one more init attempt is made,
        // which does nothing after three failures.
        if (!unityInitialized) {
            Log.w("UnityAds", "UnityAds no inicializado, abriendo reproductor directamente");
            openPlayer(pendingVideoUrl);
            adShowing = false;
            initUnityAdsWithRetry();
            return;
        }

        String adToShow = null;

        if (mainAdLoaded) {
            adToShow = UNITY_MAIN_AD_ID;
        } else if (backupAdLoaded) {
            adToShow = UNITY_BACKUP_AD_ID;
        }

        // Nothing loaded: the player opens at once and both placements are requested for next
        // time.
        if (adToShow == null) {
            Log.w("UnityAds", "No hay anuncios cargados, abriendo reproductor directamente");
            openPlayer(pendingVideoUrl);
            adShowing = false;
            loadAllAds();
            return;
        }

        Log.d("UnityAds", "Mostrando anuncio: " + adToShow);

        try {
            // The player starts only from the failure and completion callbacks or the catch below,
            // so it opens after the ad ends or fails, never at show start.
            UnityAds.show(this, adToShow, new UnityAdsShowOptions(), new IUnityAdsShowListener() {

                @Override
                public void onUnityAdsShowFailure(String id, UnityAds.UnityAdsShowError error, String message) {
                    Log.e("UnityAds", "Error mostrando anuncio: " + message);
                    adShowing = false;
                    openPlayer(pendingVideoUrl);

                    if (id.equals(UNITY_MAIN_AD_ID)) {
                        mainAdLoaded = false;
                        loadAd(UNITY_MAIN_AD_ID, null);
                    } else {
                        backupAdLoaded = false;
                        loadBackupAd();
                    }
                }

                @Override
                public void onUnityAdsShowStart(String id) {
                    Log.d("UnityAds", "Anuncio empezó: " + id);
                }

                @Override
                public void onUnityAdsShowClick(String id) {
                }

                @Override
                public void onUnityAdsShowComplete(String id, UnityAds.UnityAdsShowCompletionState state) {
                    // The completion state is only logged: a skipped ad and a completed one both
                    // open the player.
                    Log.d("UnityAds", "Anuncio completado: " + id + " - Estado: " + state);
                    adShowing = false;

                    // The shown placement is marked used because a Unity ad must be loaded again
                    // before it can show again; loadAllAds then requests both before the player
                    // opens.
                    if (id.equals(UNITY_MAIN_AD_ID)) {
                        mainAdLoaded = false;
                    } else {
                        backupAdLoaded = false;
                    }

                    loadAllAds();
                    openPlayer(pendingVideoUrl);
                }
            });
        } catch (Exception e) {
            Log.e("UnityAds", "Excepción al mostrar anuncio: " + e.getMessage());
            adShowing = false;
            // Same fallback as having no ad: open the player and request both placements.
            openPlayer(pendingVideoUrl);
            loadAllAds();
        }
    }

    /**
     * isPlayerActive is set before launch so detections stop until onActivityResult.
     */
    private void openPlayer(String videoUrl) {
        if (videoUrl == null) return;

        isPlayerActive = true;

        Intent playerIntent;

        // The preloaded intent is used only when it exists and the flag is set; its extras are
        // overwritten with the current URL and a fresh snapshot, so a preload built for another
        // URL still opens the requested one.
        if (preloadedPlayerIntent != null && playerPreloaded) {
            playerIntent = preloadedPlayerIntent;
            playerIntent.putExtra("videoUrl", videoUrl);
            playerIntent.putExtra("allVideos", detectedVideos.toArray(new String[0]));
            playerIntent.putExtra("isDrm", videoUrl.toLowerCase().contains(".mpd"));
            Log.d("PlayerPreload", "Usando Player precargado");
        } else {
            playerIntent = new Intent(this, PlayerActivity.class);
            playerIntent.putExtra("videoUrl", videoUrl);
            playerIntent.putExtra("allVideos", detectedVideos.toArray(new String[0]));
            playerIntent.putExtra("isDrm", videoUrl.toLowerCase().contains(".mpd"));
            Log.d("PlayerPreload", "Creando nuevo Player (sin precarga)");
        }

        // 1001 is the request code onActivityResult matches.
        startActivityForResult(playerIntent, 1001);

        // Cleared after launch so the next detection becomes the new pending URL and preloading
        // starts over.
        pendingVideoUrl = null;
        playerPreloaded = false;
        preloadedPlayerIntent = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from the player, whatever resultCode, re-enables detection, and the player is
        // preloaded again after 1 second.
        if (requestCode == 1001) {
            isPlayerActive = false;

            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            handler.postDelayed(() -> preloadPlayer(), 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If initialization has not completed yet, including on first start right after onCreate,
        // this makes another attempt and uses up one of the three.
        if (unityInitialized) {
            handler.postDelayed(MainActivity.this::loadAllAds, 1000);
        } else {
            initUnityAdsWithRetry();
        }

        if (!playerPreloaded) {
            handler.postDelayed(MainActivity.this::preloadPlayer, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every pending post on the shared handler: init, ad-load and preload retries, and a
        // NetworkMonitorTask poll loop, which onResume does not restart.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early on the VPN check or found no ConnectivityManager.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    private void monitorNetworkChanges() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        // Callback events arrive on a system thread, so each is posted to the handler before
        // touching the WebView or shared flags.
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {

            // Seeded at registration, so the onAvailable that registration delivers for an
            // already-connected network does nothing; only an offline-to-online change reloads the
            // start page.
            private boolean wasConnected = isInternetAvailable();

            @Override
            public void onAvailable(Network network) {
                handler.post(() -> {
                    if (!wasConnected) {
                        wasConnected = true;
                        loadInitialUrl();

                        if (!unityInitialized) {
                            initUnityAdsWithRetry();
                        }

                        if (!playerPreloaded) {
                            preloadPlayer();
                        }
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                handler.post(() -> {
                    // Shows the offline page only when the previous state was online, so repeated
                    // losses do not reload it.
                    if (wasConnected) {
                        wasConnected = false;
                        showOfflinePage();
                    }
                });
            }
        });
    }

    /**
     * Package-visible for NetworkMonitorTask; stopLoading first so a page still loading cannot
     * replace the message.
     */
    final void showOfflinePage() {
        if (webView != null) {
            webView.stopLoading();

            String html =
                    "<html><body style='background-color:black;color:white;display:flex;flex-direction:column;justify-content:center;align-items:center;height:100vh;'>" +
                            "<h2>⚠ Sin Conexión ⚠</h2>" +
                            "</body></html>";

            // A null base URL gives the page an about:blank origin; it also becomes a history
            // entry, so back returns to the previous page.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Package-visible entry point for NetworkMonitorTask and the network callback.
     */
    final void loadInitialUrl() {
        loadInitialUrlWithKey();
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first; only at its start does the activity handle back and
        // close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looks at the active network only and returns false when there is none.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Scans every network, not just the active one, so any network with a VPN transport counts;
     * any exception, including a null manager, yields false.
     */
    private boolean isVpnActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Counts only Wi-Fi or cellular transports, so Ethernet reads as offline, and a connected
     * network that cannot reach the internet still reads as online.
     */
    final boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);

        return caps != null &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    private class VideoDetectorBridge {

        @JavascriptInterface
        public void onVideoDetected(String url) {
            // The WebView calls this on a thread of its own: the ad and player state is the UI thread's.
            runOnUiThread(() -> {
                if (url == null || url.isEmpty() || isPlayerActive) return;

                // add returns false for a URL already seen, so the scanner's repeated passes reach
                // showAd once per URL; one first seen by onLoadResource is ignored here.
                if (detectedVideos.add(url)) {
                    Log.d("VideoDetect", "Detectado: " + url);

                    if (pendingVideoUrl == null) {
                        pendingVideoUrl = url;
                    }

                    if (!adShowing) {
                        showAd();
                    }

                    if (!playerPreloaded) {
                        preloadPlayerWithUrl(url);
                    }
                }
            });
        }
    }
}
