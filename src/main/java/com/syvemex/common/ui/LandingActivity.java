/*
 * Entry screen for users who are not signed in. onCreate sends an authorized user straight to
 * MainActivity. Otherwise bindViews finds the views, sets up the shared Helper database and jumps
 * to ChooseGateActivity in a fresh task when stored parking accesses exist, and bindListeners
 * wires the controls. Logo taps open fixed pages in WebViewActivity through an activity-result
 * launcher. A hidden button switches the app between two configurations after 20 taps.
 */
package com.syvemex.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.account.AccountActivationActivity;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.CreateAccountActivity;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;

import java.util.List;
import java.util.Objects;

import net.openid.appauth.AuthState;

public class LandingActivity extends AppCompatActivity {

    AuthStateManager authStateManager;
    protected ImageView bankLogo;
    protected ImageView visaLogo;
    protected ImageView mastercardLogo;
    private Button loginButton;
    private Button configToggleButton;
    private TextView activationLink;
    private Configuration configuration;
    private ActivityResultLauncher<Intent> webViewLauncher;
    /**
     * Counts taps on the hidden config button. It resets to 0 on the 20th tap, so every 20 taps
     * flip the configuration exactly once.
     */
    private Integer tapCount = 0;

    private void openBankSite(View view) {
        openWebPage("https://www.bank.example/stanovnistvo.html");
    }

    private void openMastercardSite(View view) {
        openWebPage("https://www.mastercard.rs/sr-rs/korisnici/pronadite-karticu.html");
    }

    private void openVisaSite(View view) {
        openWebPage("https://rs.visa.com/pay-with-visa/security-and-assistance/protected-everywhere.html");
    }

    private void openCreateAccount(View view) {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }

    private void onLoginButtonClicked(View view) {
        openLogin();
    }

    /**
     * Acts only on an RESULT_OK result with data whose OperationSuccessful extra is true; it then
     * shows a message and opens login. Any other result is ignored.
     */
    private void handleActivationResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (data.getBooleanExtra("OperationSuccessful", false)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.R1),
                            Toast.LENGTH_SHORT).show();
                    openLogin();
                }
            }
        }
    }

    /**
     * Example: with prod_config active, the 20th tap selects staging_config, and any other name,
     * staging included, becomes prod_config. The configuration is reloaded, the auth state is
     * replaced with an empty AuthState, which drops any sign-in, and the last hash is saved.
     */
    private void toggleConfigOnTap(View view) {
        this.tapCount++;
        if (this.tapCount == 20) {
            this.tapCount = 0;
            this.configuration.setConfigName(
                    Objects.equals(this.configuration.getConfigName(), "prod_config")
                    ? "staging_config" : "prod_config");
            this.configuration.reload();
            authStateManager.updateState(new AuthState());
            this.configuration.saveLastHash();
            Toast.makeText(this, "Changed app config to: " + this.configuration.getConfigName(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void openAccountActivation(View view) {
        startActivity(new Intent(this, AccountActivationActivity.class));
    }

    private void bindListeners() {
        bankLogo.setOnClickListener((View view) -> {
            openBankSite(view);
        });
        mastercardLogo.setOnClickListener((View view) -> {
            openMastercardSite(view);
        });
        visaLogo.setOnClickListener((View view) -> {
            openVisaSite(view);
        });
        findViewById(R.id.F).setOnClickListener((View view) -> {
            openCreateAccount(view);
        });
        loginButton.setOnClickListener((View view) -> {
            onLoginButtonClicked(view);
        });
        // The launcher is registered from onCreate, before the activity starts, as
        // registerForActivityResult requires. Its results go to handleActivationResult.
        webViewLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                    handleActivationResult(result);
                });
        configToggleButton.setOnClickListener((View view) -> {
            toggleConfigOnTap(view);
        });
    }
    private void bindViews() {
        activationLink = findViewById(R.id.Y);
        loginButton = findViewById(R.id.H);
        bankLogo = findViewById(R.id.H0);
        visaLogo = findViewById(R.id.M0);
        mastercardLogo = findViewById(R.id.I0);
        configToggleButton = findViewById(R.id.e);

        activationLink.setOnClickListener(
                (View view) -> openAccountActivation(view));

        // Helper.database is a static field shared with other screens such as GateAccessActivity.
        // It is created here before the query below reads it.
        Helper.setAppContext(getApplicationContext());
        Helper.database = new SQLiteDB(this);

        List<ClientParkingSpaceAccess> parkingSpaceAccesses =
                Helper.database.getParkingPlaceAccesses("");
        if (parkingSpaceAccesses != null && parkingSpaceAccesses.size() > 0) {
            // we already logged in and have a list of garages so take it to the list
            Intent returnIntent = new Intent(this, ChooseGateActivity.class);
            // NEW_TASK with CLEAR_TASK starts the gate list in a fresh task, so landing is not
            // left behind it.
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(returnIntent);
            finish();
        }
        
        // This still runs after the redirect above, because bindViews does not return after
        // finish().
        TextView versionView = findViewById(R.id.y3);
        versionView.setText("Ver. " + Helper.getAppVersion(this));
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * The page goes in the url extra. Launching through webViewLauncher sends the page's result to
     * handleActivationResult.
     */
    private void openWebPage(String page) {
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", page);
        intent.putExtras(bundle);
        webViewLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.k);
        this.setTitle(R.string.l);
        
        //Configuration
        this.configuration = Configuration.getInstance(this);
        this.authStateManager = AuthStateManager.getInstance(this);
        if (this.authStateManager.getState().isAuthorized()) {
            //User is already authorized, so go to main instead of landing
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // The order matters: bindListeners uses the view fields that bindViews assigns.
        bindViews();
        bindListeners();
    }
}
