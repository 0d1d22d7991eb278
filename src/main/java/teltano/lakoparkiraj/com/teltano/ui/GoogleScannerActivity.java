/*
 * Reads a code with the Google Play services code scanner and returns it to the caller as the
 * QRCode extra with RESULT_OK. The scan starts as soon as the screen is created and can be
 * restarted from a button. A success returns the raw value. A cancel returns a cancel message in
 * the same extra. A failure hands over to FullScannerActivity, whose code is passed on.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import teltano.lakoparkiraj.com.teltano.R;

public class GoogleScannerActivity extends AppCompatActivity {
    /**
     * Saved and restored when the activity is recreated; when true, the scanner also offers manual
     * entry.
     */
    private boolean manualInputAllowed;

    private void onBackClicked(View view) {
        finish();
    }

    private void onBarcodeScanned(Barcode barcode) {
        returnScannedResult(barcode.getRawValue());
    }

    private void onScanFailed(Exception e) {
        startFullScanner();
    }

    private void onScanCancelled() {
        // Still reported as RESULT_OK, so the caller gets the message text in place of a code and
        // must reject it by comparing values.
        returnScannedResult(getString(R.string.error_scanner_cancelled));
    }

    private void startFullScanner() {
        Intent intent = new Intent(this, FullScannerActivity.class);
        startActivityForResult(intent, 1);
    }

    void returnScannedResult(String qrCode) {
        Intent intent = new Intent();
        intent.putExtra("QRCode", qrCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            returnScannedResult(data.getStringExtra("QRCode"));
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_scanner);

        scan(getWindow().getDecorView().getRootView());
        TextView barcodeResultView = findViewById(R.id.barcode_result_view);

        findViewById(R.id.textViewBack).setOnClickListener(view -> onBackClicked(view));
        findViewById(R.id.scan_barcode_button).setOnClickListener(this::scan);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        manualInputAllowed = savedInstanceState.getBoolean("allow_manual_input");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("allow_manual_input", manualInputAllowed);
        super.onSaveInstanceState(outState);
    }

    public void scan(View view) {
        GmsBarcodeScannerOptions.Builder builder = new GmsBarcodeScannerOptions.Builder();
        if (manualInputAllowed) {
            builder.allowManualInput();
        }
        GmsBarcodeScannerOptions options = builder.build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
        scanner
                .startScan()
                .addOnSuccessListener(barcode -> onBarcodeScanned(barcode))
                .addOnFailureListener(e -> onScanFailed(e))
                .addOnCanceledListener(() -> onScanCancelled());
    }
}
