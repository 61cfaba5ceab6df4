/*
 * Gives every test a fresh operator server read from stubs/tickets.json, started before the test
 * and stopped after it; its start repoints AppConfig's addresses. Helpers launch an activity
 * through its whole start-up and drain the main looper, switch connectivity, and read which URL a
 * WebView last loaded or which activity was started.
 */
package it.obtero.obtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the operator stand-in for each test and runs each AsyncTask's background work at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    OperatorServer operator;

    @Before
    public void startOperator() throws Exception {
        // The path is resolved against the working directory, so the tests must run from the
        // project root.
        operator = new OperatorServer("stubs/tickets.json");
        operator.start();
        // Background work runs on the calling thread, so its results are already posted to the
        // main looper when idle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopOperator() {
        operator.stop();
    }

    static <T extends Activity> T launch(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is how the app is made to see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static WebView page(MainActivity main) {
        return main.findViewById(R.id.webViewContainer);
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page's bridge asks for a scan, as app.verificaQrCode() does; returns the scanner's request. */
    static Intent startScan(MainActivity main) {
        ((MainActivity.JsBridge) shadowOf(page(main)).getJavascriptInterface("app")).verificaQrCode();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String startedActivity(Activity activity) {
        // This takes the intent off the started queue, so a later call sees the next one; with
        // none started, getComponent is called on null and throws a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
