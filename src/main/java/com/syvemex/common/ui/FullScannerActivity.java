/*
 * Runs a full-screen, QR-only camera scanner and hands the first readable code back to the caller.
 * onCreate sets up the decoder and arms one decode; onResume starts the camera or asks once for
 * the camera permission, onPause stops it, and the permission answer either starts the camera or
 * cancels the screen. onBarcodeScanned re-arms on a read without text and otherwise calls
 * returnResult.
 */
package com.syvemex.common.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.syvemex.common.R;

import java.util.Collections;

/**
 * Full-screen camera scanner for QR codes. The first code read is returned with RESULT_OK in the
 * "QRCode" extra; closing the screen, or refusing the camera, returns RESULT_CANCELED.
 */
public class FullScannerActivity extends AppCompatActivity {

    /**
     * Pairs the request made in onResume with its answer in onRequestPermissionsResult; any other
     * request code is ignored there.
     */
    private static final int cameraPermissionRequestCode = 1;

    private DecoratedBarcodeView barcodeView;
    /**
     * The permission dialog pauses this screen and onResume runs again when it closes, so this
     * flag keeps the dialog from being shown again on that return.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_scanner);

        barcodeView = findViewById(R.id.full_scanner_view);
        // Limiting the decoder to QR_CODE keeps other barcode formats from being reported.
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        barcodeView.setStatusText(getString(R.string.scanner_hint));
        // decodeSingle delivers one result and then stops decoding, so onBarcodeScanned has to arm
        // it again to keep scanning.
        barcodeView.decodeSingle(this::onBarcodeScanned);

        findViewById(R.id.full_scanner_close).setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        } else if (!permissionRequested) {
            permissionRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the screen is not in front; onResume or the permission answer
        // starts it again.
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != cameraPermissionRequestCode) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            Toast.makeText(getApplicationContext(), R.string.scanner_camera_denied, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A read without text keeps the scanner waiting for the next code.
     */
    private void onBarcodeScanned(BarcodeResult result) {
        String text = result.getText();
        if (text == null) {
            barcodeView.decodeSingle(this::onBarcodeScanned);
            return;
        }
        returnResult(text);
    }

    void returnResult(String result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("QRCode", result);
        // setResult comes before finish so the caller receives the code.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void onCloseClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
