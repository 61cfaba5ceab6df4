/*
 * Robolectric tests of the splash screen. With a good status it shows the server's message and
 * toasts when a newer version is offered; after the splash time it opens the age screen or, once
 * SI was stored, MainActivity. When offline, unavailable or unreachable, it stays put with an
 * error text and a retry button.
 */
package it.obtero.obtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTestBase {

    private static void waitOutSplash() {
        // Advances 3.8 s of virtual time on the main looper, which these tests take as long enough
        // for the splash to move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
    }

    private static String error(Splash splash) {
        return ((TextView) splash.findViewById(R.id.txtError)).getText().toString();
    }

    @Test
    public void okStatusShowsMessageAndUpdateThenRoutesByTheStoredAnswer() {
        operator.status.put("version", "9.0");
        operator.status.put("message", "Buone feste");
        Splash splash = launch(Splash.class);

        assertEquals("Buone feste", ((TextView) splash.findViewById(R.id.txtMessage)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nuova versione"));
        // Nothing may be opened before the splash time has passed.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        waitOutSplash();
        assertTrue(splash.isFinishing());
        assertEquals(ActivityChech18Years.class.getName(), startedActivity(splash));

        // SI on the age screen is remembered: the next launch goes straight to the home page.
        launch(ActivityChech18Years.class).findViewById(R.id.button_SI).performClick();
        splash = launch(Splash.class);
        waitOutSplash();
        assertEquals(MainActivity.class.getName(), startedActivity(splash));
    }

    @Test
    public void versionsAreComparedPartByPart() {
        operator.status.put("version", "1.10");
        launch(Splash.class);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nuova versione"));

        ShadowToast.reset();
        operator.status.put("version", "1.8.5");
        launch(Splash.class);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void offlineUnavailableAndServerErrorKeepTheSplashWithRetry() {
        setOnline(false);
        Splash splash = launch(Splash.class);
        assertTrue(error(splash).startsWith("TRAFFICO DATI NON ATTIVO"));
        View retry = splash.findViewById(R.id.refresh);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals("Non sei connesso ad internet", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        operator.status.put("status", StatusResult.NOK_STATUS);
        // Retry sends a new status request, and the following idle delivers its answer.
        retry.performClick();
        idle();
        waitOutSplash();
        assertEquals("APPLICAZIONE NON DISPONIBILE !", error(splash));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // No server context matches this path, so the request fails with a 404; the next test's
        // setup resets the address.
        AppConfig.appUrl = operator.base + "/assente";
        splash = launch(Splash.class);
        assertEquals("Oops ! si è verificato un errore di rete.", error(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.refresh).getVisibility());
    }
}
