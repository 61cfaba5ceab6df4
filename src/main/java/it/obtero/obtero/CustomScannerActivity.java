/*
 * Full-screen QR capture screen that MainActivity.startQrScan names as its capture activity, built
 * around a DecoratedBarcodeView with a torch toggle. onCreate wires the view, hides the toggle on
 * devices without a camera flash, and hands the launching intent to a CaptureManager, which runs
 * the decode and returns the result to the caller. The pause, resume, save and destroy callbacks
 * forward to that manager after the framework's own call.
 */
package it.obtero.obtero;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The button text doubles as torch state: onTorchOff() and onTorchOn() set it, and switchFlashlight
 * reads it back to choose which call to make.
 */
public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {
    private Button flashlightButton;
    /**
     * Created in onCreate; the lifecycle methods below call it without a null check, so they rely
     * on onCreate having run.
     */
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;


   private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOff() {
        flashlightButton.setText(R.string.turn_on_flashlight);
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        flashlightButton = findViewById(R.id.switch_flashlight);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options the IntentIntegrator put in the intent, such as prompt, format
        // and timeout; decode() then starts looking for one code.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the barcode view consumes stop here; others go to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * Its single View parameter is the form a layout onClick handler takes.
     */
    public void switchFlashlight(View view) {
        if (getString(R.string.turn_on_flashlight).equals(flashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }
}
