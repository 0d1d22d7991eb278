package com.syvemex.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/**
 * Thin wrapper around GMS Code Scanner API.
 * 
 * <p>It starts the system scanner UI automatically when activity starts.
 * If the scan succeeds it returns the barcode via intent result
 * and closes, if it fails it falls back to {@link FullScannerActivity}.
 */
public class GoogleScannerActivity extends AppCompatActivity {

    private TextView statusText;
    /**
     * Starts false, and only the saved state restores it. The shown code never sets it to true.
     */
    private boolean allowManualInput;

    private void onCancelClicked(View view) {
        finish();
    }

    private void onBarcodeScanned(Barcode barcode) {
        returnResult(barcode.getRawValue());
    }

    private void onScanFailed(Exception e) {
        //fallback to full scanner
        openFullScanner();
    }

    /**
     * A cancelled scan returns RESULT_CANCELED, so the caller gets no code.
     */
    private void returnDefaultResult() {
        finish();
    }

    private void openFullScanner() {
        startActivityForResult(new Intent(this, FullScannerActivity.class), 1);
    }

    void returnResult(String result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("QRCode",result);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check that it is the full scanner with an OK result
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("QRCode");
            returnResult(result);
        } else {
            //cancel button has been pressed or invalid code scanned
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j);

        // launch the system scanner as soon as we are started
        scan(getWindow().getDecorView().getRootView());
        
        this.statusText = findViewById(R.id.k);

        findViewById(R.id.I2).setOnClickListener((View v) -> {
            onCancelClicked(v);
        });

        findViewById(R.id.n2).setOnClickListener((View view) -> {
            scan(view);
        });
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the scan launched in onCreate has already used the default
        // value.
        allowManualInput = savedInstanceState.getBoolean("allow_manual_input");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("allow_manual_input", allowManualInput);
        super.onSaveInstanceState(outState);
    }

    public void scan(View view) {
        GmsBarcodeScannerOptions.Builder builder = new GmsBarcodeScannerOptions.Builder();

        if (allowManualInput) {
            builder.allowManualInput();
        }
        
        GmsBarcodeScanner scanner =
                GmsBarcodeScanning.getClient(this, builder.build());

        scanner.startScan()
                .addOnSuccessListener((barcode) -> {
                    onBarcodeScanned(barcode);
                })
                .addOnFailureListener((e) -> {
                    onScanFailed(e);
                })
                .addOnCanceledListener(() -> {
                    returnDefaultResult();
                });
    }
}
