/*
 * Activates parking-space access from an identifier and a user value, taken from the launch link's
 * query, the clipboard or typing. onCreate fills both fields and submits at once when both end up
 * non-empty; otherwise the activate button submits. Submitting clears the shared database, runs
 * the server call on one background thread and posts the result back to the UI thread.
 * handleAccessResult then picks the next screen: gate access, gate choice, main, login or password
 * setup.
 */
package com.syvemex.common.account;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.ui.ChooseGateActivity;
import com.syvemex.common.ui.GateAccessActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.common.ui.PasswordActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivationActivity extends AppCompatActivity {

    private EditText identifierInput;
    private EditText userInput;
    private Button activateButton;
    ExecutorService executor;
    AuthStateManager authStateManager;
    ParkingSpaceAccessRepository accessRepository;

    /**
     * Checks only for empty text, flags the first empty field in red with a toast, and sends
     * nothing in that case.
     */
    private void submitActivation() {
        if (this.identifierInput.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.i0), Toast.LENGTH_SHORT).show();
            this.identifierInput.setTextColor(Color.parseColor("#ef5350"));
            return;
        } else if (this.userInput.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.i0), Toast.LENGTH_SHORT).show();
            this.userInput.setTextColor(Color.parseColor("#ef5350"));
            return;
        }
        // Stays disabled until handleAccessResult re-enables it, so repeated taps cannot queue
        // extra requests.
        activateButton.setEnabled(false);
        Helper.database.clearAll();
        executor.submit(this::fetchAccess);
    }

    private void onAccessFetched(ServerParkingSpaceAccess access) {
        handleAccessResult(access);
    }

    /**
     * Runs on the executor thread so the blocking server call stays off the UI thread; the result
     * goes back through runOnUiThread because handleAccessResult touches views and starts
     * activities.
     */
    private void fetchAccess() {
        ServerParkingSpaceAccess access = accessRepository.activateAccess(this.identifierInput.getText().toString(), this.userInput.getText().toString(), Helper.getUniqueId(getApplicationContext()));
        runOnUiThread(() -> onAccessFetched(access));
    }

    private void onActivateClicked(View v) {
        submitActivation();
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Reads the first clipboard item as ampersand-separated key=value pairs, with keys matched
     * case-insensitively; identifier=AB12&user=u1 sets the identifier field to AB12 and the user
     * field to u1. Any exception, such as from a pair without '=' or an empty clip, is swallowed,
     * and fields already set are kept.
     */
    private void fillFromClipboard() {
        try {
            String[] stringsIn;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return;
            }

            stringsIn = clip.getItemAt(0).getText().toString().split("&");
            for (String s : stringsIn) {
                String key = s.split("=")[0];
                if (key.toLowerCase(Locale.ROOT).equals("identifier")) {
                    this.identifierInput.setText(s.split("=")[1]);
                } else if (key.toLowerCase(Locale.ROOT).equals("user")) {
                    this.userInput.setText(s.split("=")[1]);
                }
            }
            // Once both fields hold values, the clipboard is overwritten with plain marker text so
            // the same pair is not read again on a later launch.
            if (!this.userInput.getText().toString().equals("") && !this.identifierInput.getText().toString().equals("")) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Gatekeeper", "Activated"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same key=value parsing on the query of the launching intent's data; a launch
     * without data makes requireNonNull throw, which the catch ignores.
     */
    private void fillFromIntent() {
        try {
            for (String s : Objects.requireNonNull(getIntent().getData()).getQuery().split("&")) {
                String key = s.split("=")[0];
                if (key.toLowerCase(Locale.ROOT).equals("identifier")) {
                    this.identifierInput.setText(s.split("=")[1]);
                } else if (key.toLowerCase(Locale.ROOT).equals("user")) {
                    this.userInput.setText(s.split("=")[1]);
                }
            }
        } catch (Exception e) {
        }
    }

    private void setupListeners() {
        this.activateButton.setOnClickListener(this::onActivateClicked);
        findViewById(R.id.j).setOnClickListener(this::onCloseClick);
    }

    private void bindViews() {
        this.userInput = findViewById(R.id.o0);
        this.identifierInput = findViewById(R.id.s0);
        this.activateButton = findViewById(R.id.B);
        this.identifierInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    /**
     * Runs on the UI thread after each request and re-enables the button first, whatever the
     * outcome.
     */
    private void handleAccessResult(ServerParkingSpaceAccess result) {
        this.activateButton.setEnabled(true);

        // A null or cancelled result only shows a toast, and the user stays here to retry.
        if (result == null || result.isCancelled()) {
            Toast.makeText(getApplicationContext(), getString(R.string.T1), Toast.LENGTH_SHORT).show();
        } else if (result.isSingleAccess()) {
            Toast.makeText(getApplicationContext(), getString(R.string.e), Toast.LENGTH_SHORT).show();
            // With one stored gate access, the gate screen opens directly with its QR code and
            // openGate set to false; zero or several open the chooser; a null list leaves this
            // screen open.
            List<ClientGateAccess> gateAccesses = Helper.database.getGateAccesses("", "");
            if (gateAccesses != null) {
                Intent intent;
                if (gateAccesses.size() == 1) {
                    intent = new Intent(this, GateAccessActivity.class)
                            .putExtra("qrCode", gateAccesses.get(0).getQrCode())
                            .putExtra("openGate", false);
                } else {
                    intent = new Intent(this, ChooseGateActivity.class);
                }
                // NEW_TASK with CLEAR_TASK removes this screen and any earlier ones from the back
                // stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else if (result.isPasswordSet()) {
            if (authStateManager.getState().isAuthorized()) {
                Helper.database.insertOrUpdateParkingSpaceAccess(result);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                Helper.database.clearAll();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("shouldShowIntroduction", true);
                startActivity(intent);
                finish();
            }
        } else {
            // No password yet: the password screen gets the user value and the server's password
            // token, with the back button hidden and the task cleared.
            Helper.database.clearAll();
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("email", this.userInput.getText().toString());
            intent.putExtra("passwordToken", result.passwordToken);
            intent.putExtra("shouldShowIntroduction", true);
            intent.putExtra("shouldHideBackButton", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b);
        // An invitation link may open this screen first in the process, so the shared database is
        // set up here as LandingActivity does.
        Helper.database = new SQLiteDB(this);

        // One thread runs fetches one at a time, in submission order.
        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        accessRepository = new ParkingSpaceAccessRepository(authStateManager, configuration.getApiUri(), configuration.getBackupApiUri());

        bindViews();
        // The clipboard is read after the intent, so a key found in both takes the clipboard
        // value.
        fillFromIntent();
        fillFromClipboard();
        setupListeners();
        if (!this.userInput.getText().toString().equals("") && !this.identifierInput.getText().toString().equals("")) {
            this.submitActivation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null) {
            // Interrupts a running fetch and drops any queued one when the screen is destroyed.
            executor.shutdownNow();
        }
    }
}
