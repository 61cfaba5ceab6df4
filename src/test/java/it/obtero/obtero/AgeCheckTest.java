/*
 * Robolectric tests of the age screen: SI records the user as of age and opens MainActivity when
 * online, but only toasts when offline; NO records the opposite and closes the screen without
 * opening another.
 */
package it.obtero.obtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AgeCheckTest extends AppTestBase {

    /**
     * The tests read this store through the application context and expect it to see what the
     * screen stored.
     */
    private final AgeVerificationStore store = new AgeVerificationStore();

    @Test
    public void yesIsStoredAndOpensTheHomePageOnlineOrToastsOffline() {
        ActivityChech18Years age = launch(ActivityChech18Years.class);
        age.findViewById(R.id.button_SI).performClick();
        assertTrue(store.isOfAge(RuntimeEnvironment.getApplication()));
        assertEquals(MainActivity.class.getName(), startedActivity(age));

        // startedActivity already took the first started intent, so a null peek here means the
        // offline tap started nothing.
        setOnline(false);
        age.findViewById(R.id.button_SI).performClick();
        assertEquals("Non sei connesso ad internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(age).peekNextStartedActivity());
    }

    @Test
    public void noIsStoredAndCloses() {
        // The value is stored as true first, so the false read after NO shows that the tap changed
        // it.
        store.setOfAge(RuntimeEnvironment.getApplication(), true);
        ActivityChech18Years age = launch(ActivityChech18Years.class);
        age.findViewById(R.id.button_NO).performClick();
        assertFalse(store.isOfAge(RuntimeEnvironment.getApplication()));
        assertTrue(age.isFinishing());
        assertNull(shadowOf(age).peekNextStartedActivity());
    }
}
