/*
 * Test helpers that turn intents into running activities. launch reads the package's launcher
 * intent, and start loads the intent's component class by name and drives it through Robolectric.
 * next idles the main looper before reading the activity's next started intent, so tests see
 * starts that were posted rather than made at once. webView and network give tests the content
 * view's first child and a faked active network.
 */
package com.java.homerosoftware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app's activities the way Android would, which Robolectric leaves to the test. */
final class Launcher {

    private Launcher() {
    }

    /** Starts the launcher activity from the manifest's launcher intent. */
    static Activity launch() throws ClassNotFoundException {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // A component naming a class that is not on the test classpath throws
        // ClassNotFoundException, and an intent without a component fails with
        // NullPointerException.
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts MainActivity as the splash does. */
    static MainActivity startMain() throws ClassNotFoundException {
        return start(new Intent().setClassName("com.java.homerosoftware", MainActivity.class.getName()));
    }

    /** Runs what is due on the main thread, then gives the intent the activity started, if any. */
    static Intent next(Activity activity) {
        // Idling first lets work already posted to the main looper, such as a delayed start of the
        // next screen, run before the check; without it a start still queued would read as null.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    static WebView webView(Activity main) {
        // This assumes the WebView is the content frame's only view set directly as content; any
        // other layout makes the cast fail.
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Gives the active network these transports only. */
    static void network(int... transports) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A new capabilities object has no transports, so network() with no arguments gives an
        // active network with none, which the app treats as offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }
}
