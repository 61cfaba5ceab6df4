/*
 * Each pass builds the intent's activity, then sleeps and advances the main looper in 100 ms steps
 * until the activity starts another one, giving background threads real time to answer. It prints
 * visible web pages and non-empty texts, any showing dialog and the latest toast. The started
 * intent becomes the next screen.
 */
package it.obtero.obtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not part of the test run: Robolectric stands in for the device and its launcher. It
 * starts the operator stand-in, opens the manifest's MAIN/LAUNCHER activity, runs the app's looper
 * until the screen moves on (5 s at most), prints what the user sees, and follows each activity the
 * app opens. -Dmaggiorenne=true starts as a user who already answered SI on the age screen.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        OperatorServer operator = new OperatorServer("stubs/tickets.json");
        operator.start();
        Application app = RuntimeEnvironment.getApplication();
        new AgeVerificationStore().setOfAge(app, Boolean.getBoolean("maggiorenne"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            while (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("== opens " + screen.getSimpleName());
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                show(activity.getWindow().getDecorView());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("   dialog:");
                    show(dialog.getWindow().getDecorView());
                }
                if (ShadowToast.getLatestToast() != null) {
                    System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                }
                ShadowToast.reset();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            operator.stop();
        }
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
