/*
 * Lets a user activate parking access with a reservation code and an email. onCreate sends an
 * authorized user to MainActivity and, inside bindViews, a user with stored accesses to
 * ChooseGateActivity. Otherwise it fills both fields from the launch link's query and then from
 * the clipboard, and activates at once if both end up filled. activate clears the local database
 * and queries the repository on a single background thread, and the answer returns on the UI
 * thread to handleAccess, which picks the next screen. Web pages, registration included, open
 * through a result launcher whose success result leads to the login screen.
 */
package teltano.lakoparkiraj.com.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.ui.ChooseGateActivity;
import com.syvemex.common.ui.GateAccessActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.common.ui.PasswordActivity;
import com.syvemex.common.ui.WebViewActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;

import teltano.lakoparkiraj.com.Configuration;
import teltano.lakoparkiraj.com.teltano.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleAccessActivity extends AppCompatActivity {
    ParkingSpaceAccessRepository accessRepository;
    /**
     * One background thread, so access requests run one at a time off the UI thread; onDestroy
     * shuts it down.
     */
    ExecutorService executor;
    private Button loginPageButton;
    private EditText reservationCodeInput;
    private EditText emailInput;
    private Button activateButton;
    private LinearLayout signInLayout;
    protected ImageView intesaImage;
    protected ImageView visaImage;
    protected ImageView mastercardImage;

    AuthStateManager authStateManager;
    /**
     * Registered in setupListeners during onCreate, which the result API requires to happen before
     * the activity starts.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_access);
        setTitle(R.string.app_name);

        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);

        Configuration configuration = Configuration.getInstance(this);

        // An authorized user skips this screen entirely, and nothing below it runs.
        if (authStateManager.getAuthState().isAuthorized()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The repository is built only on the path that can reach activate.
        accessRepository = new ParkingSpaceAccessRepository(authStateManager, configuration.getApiUrl(),
                configuration.getApiKey());

        bindViews();
        // bindViews has already sent the user on when accesses are stored.
        if (isFinishing()) return;
        readIntentParameters();
        pasteFromClipboard();
        setupListeners();

        // A link or clip carrying both identifier and user activates without a button press.
        if (!emailInput.getText().toString().equals("") && !reservationCodeInput.getText().toString().equals(""))
            activate();
    }

    /**
     * Besides binding views, sets Helper's application context and shared database, which activate
     * and handleAccess use later.
     */
    private void bindViews() {
        emailInput = findViewById(R.id.editTextEmail);
        reservationCodeInput = findViewById(R.id.editTextReservationCode);
        activateButton = findViewById(R.id.buttonActivate);
        loginPageButton = findViewById(R.id.buttonLoginPage);
        signInLayout = findViewById(R.id.linearLayoutSignIn);
        intesaImage = findViewById(R.id.imageViewIntesa);
        visaImage = findViewById(R.id.imageViewVisaSecure);
        mastercardImage = findViewById(R.id.imageViewMasterSecure);

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText("Ver. " + Helper.getAppVersion(this));

        // Letters entered into the reservation code field are turned to upper case.
        reservationCodeInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        Helper.setAppContext(getApplicationContext());
        // Helper.database is a shared static field, so it is replaced on every creation of this
        // screen.
        Helper.database = new SQLiteDB(this);

        List<ClientParkingSpaceAccess> currentAccess = Helper.database.getParkingPlaceAccesses("");
        // Stored accesses send the user straight on, and onCreate stops after this.
        if (currentAccess != null && currentAccess.size() > 0) {
            Intent intent = new Intent(this, ChooseGateActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void setupListeners() {
        intesaImage.setOnClickListener(this::openIntesaPage);
        mastercardImage.setOnClickListener(this::openMastercardPage);
        visaImage.setOnClickListener(this::openVisaPage);

        Button buttonCreateAccount = findViewById(R.id.buttonCreateAccount);
        buttonCreateAccount.setOnClickListener(this::openRegistration);

        activateButton.setOnClickListener(this::onActivateClick);
        loginPageButton.setOnClickListener(this::onLoginClick);

        // Only a RESULT_OK result whose data carries OperationSuccessful set to true shows the
        // registration toast and opens the login screen; any other result leaves this screen as it
        // is.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK){
                            Intent intent = result.getData();
                            if(intent != null) {
                                if(intent.getBooleanExtra("OperationSuccessful", false)) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.user_successfully_registered), Toast.LENGTH_SHORT).show();
                                    openLoginScreen();
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Runs on the UI thread, posted there by requestAccess.
     */
    private void onAccessFetched(ServerParkingSpaceAccess parkingAccess) {
        handleAccess(parkingAccess);
    }

    private void openLoginScreen() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }


    /**
     * Runs on the executor thread because the repository call blocks. The field values are read
     * by the caller on the UI thread, and the result is handed back to it before any view is
     * touched.
     */
    private void requestAccess(String reservationCode, String email) {
        // Blocks until the server answers; the device's unique id is sent along with the code and
        // email.
        ServerParkingSpaceAccess result = accessRepository.getParkingSpaceAccess(reservationCode, email, Helper.getUniqueId(getApplicationContext()));
        runOnUiThread(() -> onAccessFetched(result));
    }

    /**
     * Re-enables the button first so every path leaves it usable. The answer is checked in order:
     * null or cancelled shows an error; single access goes to gate screens; no password set goes
     * to password setup; otherwise an authorized user has the access stored and a signed-out user
     * goes to login.
     */
    private void handleAccess(ServerParkingSpaceAccess parkingAccess) {
        activateButton.setEnabled(true);

        if (parkingAccess == null || parkingAccess.isCancelled()) {
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_data), Toast.LENGTH_SHORT).show();
            return;
        }

        if (parkingAccess.isSingleAccess()) {
            Toast.makeText(getApplicationContext(), getString(R.string.activation_successful), Toast.LENGTH_SHORT).show();

            // If this returns null, only the success toast appears and the activity stays open.
            List<ClientGateAccess> gateAccesses = Helper.database.getGateAccesses("", "");
            if (gateAccesses != null) {
                // With exactly one gate its QR screen opens directly, with openGate false; zero or
                // several gates go to the chooser.
                if (gateAccesses.size() == 1) {
                    Intent accessIntent = new Intent(this, GateAccessActivity.class);
                    accessIntent.putExtra("qrCode", gateAccesses.get(0).getOperationSuccessfulToken());
                    accessIntent.putExtra("openGate", false);
                    startActivity(accessIntent);
                } else {
                    Intent chooseGateIntent = new Intent(this, ChooseGateActivity.class);
                    startActivity(chooseGateIntent);
                }
                finish();
            }
            return;
        }

        // The local data is cleared, and the password screen gets the entered email and the
        // server's password token.
        if (!parkingAccess.isPasswordSet()) {
            Helper.database.clearAll();
            Intent passwordScreen = new Intent(this, PasswordActivity.class);
            passwordScreen.putExtra("email", emailInput.getText().toString());
            passwordScreen.putExtra("passwordToken", parkingAccess.passwordToken);
            startActivity(passwordScreen);
            finish();
            return;
        }

        // The access is written to the database only for an authorized user; otherwise local data
        // is cleared before login.
        if (authStateManager.getAuthState().isAuthorized()) {
            Helper.database.insertOrUpdateParkingSpaceAccess(parkingAccess);

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Helper.database.clearAll();

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Checks the code first and then the email; an empty field turns its text a fixed error color
     * and stops. The button stays disabled until handleAccess runs, which blocks repeat
     * submissions.
     */
    private void activate() {
        if (reservationCodeInput.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
            reservationCodeInput.setTextColor(Color.parseColor("#ef5350"));
            return;
        }

        if (emailInput.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
            emailInput.setTextColor(Color.parseColor("#ef5350"));
            return;
        }

        activateButton.setEnabled(false);
        Helper.database.clearAll();

        // Field values are read here on the UI thread, so the background task never touches views.
        String reservationCode = reservationCodeInput.getText().toString();
        String email = emailInput.getText().toString();
        executor.submit(() -> requestAccess(reservationCode, email));
    }

    /**
     * Passes the address under "url" and launches through activityLauncher, so results reach the
     * callback set in setupListeners.
     */
    private void openWebPage(String url) {
        Intent webIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webIntent.putExtras(bundle);
        activityLauncher.launch(webIntent);
    }

    private void openIntesaPage(View view) {
        openWebPage("https://www.bancaintesa.rs/stanovnistvo.html");
    }

    private void openMastercardPage(View view) {
        openWebPage("https://www.mastercard.rs/sr-rs/korisnici/pronadite-karticu.html");
    }

    private void openVisaPage(View view) {
        openWebPage("https://rs.visa.com/pay-with-visa/security-and-assistance/protected-everywhere.html");
    }

    /**
     * Joins the configured base URL with the device language; a language of "sr" gives base +
     * "register-user?language=sr&view=mobile".
     */
    private void openRegistration(View view) {
        Configuration configuration = Configuration.getInstance(this);
        String code = Locale.getDefault().getLanguage();
        String url = configuration.getBaseUrl() + "register-user?language=" + code + "&view=mobile";
        openWebPage(url);
    }

    private void onActivateClick(View view) {
        activate();
    }

    private void onLoginClick(View view) {
        openLoginScreen();
    }

    private void pasteFromClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null) {
                return;
            }

            String userInfo = clipData.getItemAt(0).getText().toString();
            for (String item : userInfo.split("&")) {
                if (item.split("=")[0].toLowerCase().equals("identifier")) {
                    reservationCodeInput.setText(item.split("=")[1]);
                    continue;
                }

                if (item.split("=")[0].toLowerCase().equals("user")) {
                    emailInput.setText(item.split("=")[1]);
                }
            }

            // Once both fields are filled the clip is replaced with plain text that has no key
            // pairs, so a later launch finds nothing to paste.
            if (!emailInput.getText().toString().equals("")
                    && !reservationCodeInput.getText().toString().equals("")) {
                ClipData clip = ClipData.newPlainText("Gate Access", "Activated");
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the launch link's query the same way, and an identifier also hides the sign-in
     * layout. It runs before pasteFromClipboard, so clipboard values override link values for the
     * same key. A launch without data or query ends in a caught exception, leaving the fields
     * untouched.
     */
    private void readIntentParameters() {
        try {
            Uri uri = getIntent().getData();
            String query = uri.getQuery();
            assert query != null;
            for (String item : query.split("&")) {
                if (item.split("=")[0].toLowerCase().equals("identifier")) {
                    signInLayout.setVisibility(View.GONE);
                    reservationCodeInput.setText(item.split("=")[1]);
                    continue;
                }

                if (item.split("=")[0].toLowerCase().equals("user")) {
                    emailInput.setText(item.split("=")[1]);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdownNow stops the background thread and drops any request still waiting in the
        // queue.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
