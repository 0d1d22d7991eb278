/*
 * An entry screen that activates a single parking access from a reservation code and an email, or
 * routes the user to the right screen. onCreate forwards an authorized user to the main screen
 * and, through bindViews, a user with stored accesses to gate selection. Otherwise it prefills the
 * two fields from the launching link's query and then from the clipboard, and activates at once if
 * both are filled. Activation clears stored accesses, calls the repository on a background thread,
 * and handleActivationResult chooses the next screen from the returned access. Web pages open in
 * WebViewActivity through a result launcher, and a successful result there leads to the login
 * page.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.model.ClientGateAccess;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingSpaceAccessRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.ui.account.LoginActivity;
import teltano.lakoparkiraj.com.teltano.util.Helper;
import teltano.lakoparkiraj.com.teltano.util.SQLiteDB;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleAccessActivity extends AppCompatActivity {
    private Button activateButton;
    private Button loginButton;
    private EditText emailField;
    private EditText reservationCodeField;
    private LinearLayout signInLayout;
    /**
     * Registered in setupListeners, and openWebPage depends on it. Registration has to happen
     * during creation, before the activity is started, as AndroidX requires.
     */
    private ActivityResultLauncher<Intent> registrationLauncher;
    protected ImageView intesaImage;
    protected ImageView visaSecureImage;
    protected ImageView masterSecureImage;
    /**
     * Created only when the user is not already authorized, because the authorized path returns
     * before this point.
     */
    ParkingSpaceAccessRepository repository;
    AuthStateManager authStateManager;
    ExecutorService executor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_access);
        setTitle(R.string.app_name);

        executor = Executors.newSingleThreadExecutor();

        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        // An authorized user goes straight to MainActivity. The return skips view binding, so none
        // of the fields are set on this path.
        if (authStateManager.getCurrent().isAuthorized()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        repository = new ParkingSpaceAccessRepository(authStateManager, configuration);

        bindViews();
        // bindViews has already sent the user on when accesses are stored.
        if (isFinishing()) return;
        // The link is read before the clipboard, so a clipboard key overrides the same key from
        // the link.
        fillFromIntent();
        fillFromClipboard();
        setupListeners();

        // When both fields were prefilled, activation starts without a tap.
        if (!emailField.getText().toString().equals("") && !reservationCodeField.getText().toString().equals(""))
            activate();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (executor != null)
            executor.shutdownNow();
    }

    /**
     * Checks the code first, then the email, so each call flags only the first empty field. It
     * recolors that field and sends nothing.
     */
    private void activate(){
        if (reservationCodeField.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
            reservationCodeField.setTextColor(Color.parseColor("#ef5350"));
            return;
        }

        if (emailField.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
            emailField.setTextColor(Color.parseColor("#ef5350"));
            return;
        }

        // The button stays disabled until handleActivationResult re-enables it, so a second tap
        // cannot queue another request.
        activateButton.setEnabled(false);
        // Stored accesses are deleted before the request is sent, whatever its outcome.
        Helper.database.deleteAllAccesses();
        String reservationCode = reservationCodeField.getText().toString();
        String email = emailField.getText().toString();
        executor.submit(() -> requestActivation(reservationCode, email));
    }

    private void onActivationResult(ServerParkingSpaceAccess access){
        handleActivationResult(access);
    }

    /**
     * Runs on the executor thread, with the device id from Helper sent along with the code and
     * email.
     */
    private void requestActivation(String reservationCode, String email) {
        // The field text is read on the UI thread before the request is submitted.
        ServerParkingSpaceAccess access = repository.grantSingleAccess(reservationCode, email, Helper.getDeviceId(getApplicationContext()));
        runOnUiThread(() -> onActivationResult(access));
    }


    /**
     * These three handlers open fixed informational pages for their images. Like other pages, they
     * open through registrationLauncher.
     */
    private void openIntesaLink(View v){
        openWebPage("https://www.bancaintesa.rs/stanovnistvo.html");
    }

    private void openMastercardLink(View v){
        openWebPage("https://www.mastercard.rs/sr-rs/korisnici/pronadite-karticu.html");
    }

    private void openVisaSecureLink(View v){
        openWebPage("https://rs.visa.com/pay-with-visa/security-and-assistance/protected-everywhere.html");
    }

    /**
     * Builds the registration address from the configured base URL, the device language and a
     * mobile view flag. For example, with language "en" the suffix is
     * "register-user?language=en&view=mobile".
     */
    private void openRegisterPage(View v){
        Configuration configuration = Configuration.getInstance(this);
        String language = Locale.getDefault().getLanguage();
        openWebPage(configuration.getBaseUrl() + "register-user?language=" + language + "&view=mobile");
    }

    private void onActivateClicked(View v){
        activate();
    }

    private void onLoginClicked(View v){
        openLoginPage();
    }

    private void fillFromClipboard(){
        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null)
                return;
            String[] split = clipData.getItemAt(0).getText().toString().split("&");
            for (String s: split){
                // A pair with no "=" value throws here, ending parsing at that pair. The catch
                // below absorbs it, as it does a clip with no text.
                if (s.split("=")[0].toLowerCase().equals("identifier"))
                    reservationCodeField.setText(s.split("=")[1]);
                else if (s.split("=")[0].toLowerCase().equals("user"))
                    emailField.setText(s.split("=")[1]);
            }
            // Checks the fields whether they were filled from the link or the clipboard. When both
            // are set, the clipboard is overwritten so the same data is not picked up again.
            if (!emailField.getText().toString().equals("") && !reservationCodeField.getText().toString().equals(""))
                clipboard.setPrimaryClip(ClipData.newPlainText("Cosy Access", "Activated"));
        }
        catch (Exception ex){
            // Unusable clipboard content is ignored
        }
    }

    /**
     * Parses the data URI's query in the same format as the clipboard. A missing URI or query
     * throws from requireNonNull, is caught, and leaves the fields as they were.
     */
    private void fillFromIntent(){
        try {
            Uri data = getIntent().getData();
            String query = Objects.requireNonNull(data).getQuery();
            String[] split = Objects.requireNonNull(query).split("&");
            for (String s: split){
                if (s.split("=")[0].toLowerCase().equals("identifier")) {
                    // A link carrying a code also hides the sign-in section.
                    signInLayout.setVisibility(View.GONE);
                    reservationCodeField.setText(s.split("=")[1]);
                }
                else if (s.split("=")[0].toLowerCase().equals("user"))
                    emailField.setText(s.split("=")[1]);
            }
        }
        catch (Exception ex){
            // Missing or malformed link data is ignored
        }
    }

    private void setupListeners(){
        intesaImage.setOnClickListener(this::openIntesaLink);
        masterSecureImage.setOnClickListener(this::openMastercardLink);
        visaSecureImage.setOnClickListener(this::openVisaSecureLink);
        findViewById(R.id.buttonCreateAccount).setOnClickListener(this::openRegisterPage);
        activateButton.setOnClickListener(this::onActivateClicked);
        loginButton.setOnClickListener(this::onLoginClicked);
        // Only a RESULT_OK that carries OperationSuccessful set to true shows the success toast
        // and opens login. Any other result leaves this screen as it is.
        registrationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null)
                            if (data.getBooleanExtra("OperationSuccessful", false)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.user_successfully_registered), Toast.LENGTH_SHORT).show();
                                openLoginPage();
                            }
                        }
                    }
                });
    }

    /**
     * Besides binding views, this initializes Helper and assigns the shared static Helper.database
     * that the rest of this class uses. It may also finish the activity.
     */
    private void bindViews(){
        emailField = findViewById(R.id.editTextEmail);
        reservationCodeField = findViewById(R.id.editTextReservationCode);
        activateButton = findViewById(R.id.buttonActivate);
        loginButton = findViewById(R.id.buttonLoginPage);
        signInLayout = findViewById(R.id.linearLayoutSignIn);
        intesaImage = findViewById(R.id.imageViewIntesa);
        visaSecureImage = findViewById(R.id.imageViewVisaSecure);
        masterSecureImage = findViewById(R.id.imageViewMasterSecure);
        ((TextView)findViewById(R.id.textViewVersion)).setText("Ver. " + Helper.getVersionName(this));
        // The AllCaps filter upper-cases codes whether they are typed or set by fillFromIntent and
        // fillFromClipboard.
        reservationCodeField.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        Helper.initialize(getApplicationContext());
        Helper.database = new SQLiteDB(this);
        List<ClientParkingSpaceAccess> parkingSpaceAccessList = Helper.database.getParkingSpaceAccesses("");
        // Existing stored accesses send the user straight to gate selection; onCreate stops after
        // this.
        if (parkingSpaceAccessList != null && parkingSpaceAccessList.size() > 0) {
            startActivity(new Intent(this, ChooseGateActivity.class));
            finish();
        }
    }

    private void openLoginPage(){
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Runs on the UI thread and re-enables the button first on every outcome. A null or cancelled
     * access shows a wrong-data toast and stays on this screen.
     */
    private void handleActivationResult(ServerParkingSpaceAccess parkingSpaceAccess){
        activateButton.setEnabled(true);
        if (parkingSpaceAccess == null || parkingSpaceAccess.isCancelled())  {
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_data), Toast.LENGTH_SHORT).show();
            return;
        }
        if (parkingSpaceAccess.isSingleAccess()) {
            Toast.makeText(getApplicationContext(), getString(R.string.activation_successful), Toast.LENGTH_SHORT).show();

            // Exactly one stored gate access opens GateAccessActivity with that gate's token as
            // "qrCode" and openGate false. Any other count opens the chooser, and a null list
            // keeps this screen open.
            List<ClientGateAccess> gateAccessList = Helper.database.getGateAccesses("", "");
            if (gateAccessList != null) {
                if (gateAccessList.size() == 1) {
                    Intent intent = new Intent(this, GateAccessActivity.class);
                    intent.putExtra("qrCode", gateAccessList.get(0).getOpenGateToken());
                    intent.putExtra("openGate", false);
                    startActivity(intent);
                }
                else
                    startActivity(new Intent(this, ChooseGateActivity.class));
                finish();
            }
            return;
        }
        // With no password set, accesses are cleared and PasswordActivity opens in its token-based
        // reset flow, with the typed email.
        if (!parkingSpaceAccess.isPasswordSet()) {

            Helper.database.deleteAllAccesses();
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("email", this.emailField.getText().toString());
            intent.putExtra("passwordToken", parkingSpaceAccess.passwordToken);
            startActivity(intent);
            finish();
        }
        else {
            // With a password set, an unauthorized user is sent to login with accesses cleared. An
            // authorized user has the access stored and opens the main screen.
            if (!authStateManager.getCurrent().isAuthorized()) {
                Helper.database.deleteAllAccesses();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                Helper.database.insertOrUpdateParkingSpaceAccess(parkingSpaceAccess);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Uses the "url" key that WebViewActivity reads. Launching through registrationLauncher routes
     * its result to the callback in setupListeners.
     */
    private void openWebPage(String url){
        Intent webIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webIntent.putExtras(bundle);
        registrationLauncher.launch(webIntent);
    }
}
