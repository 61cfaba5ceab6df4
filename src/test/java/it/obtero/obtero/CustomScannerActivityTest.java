/*
 * Checks that the scanner's flashlight button is hidden when the device reports no camera flash.
 * With a flash it is shown and flips its text between the on and off strings on each tap.
 */
package it.obtero.obtero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomScannerActivityTest extends AppTestBase {

    private static Button flashButton() {
        // Camera permission is granted before each launch, and every call opens a new scanner
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return launch(CustomScannerActivity.class).findViewById(R.id.switch_flashlight);
    }

    @Test
    public void flashButtonIsGoneWithoutFlashAndTogglesTheTorchWithIt() {
        assertEquals(View.GONE, flashButton().getVisibility());

        // The flash is set after the first launch, so only the second activity sees it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Button button = flashButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        String on = button.getContext().getString(R.string.turn_on_flashlight);
        String off = button.getContext().getString(R.string.turn_off_flashlight);
        assertEquals(on, button.getText().toString());

        button.performClick();
        assertEquals(off, button.getText().toString());
        button.performClick();
        assertEquals(on, button.getText().toString());
    }
}
