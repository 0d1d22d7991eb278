/*
 * Runs the sign-in as a chain of callbacks. onCreate checks the configuration and builds the
 * AuthorizationService, then startSignIn resolves the endpoints, either by discovery or from the
 * configuration. onServiceConfiguration picks a client id, registering the app first if it needs
 * to, and launchAuthorization opens the provider's page. The launcher's result is handled by
 * onAuthorizationResult, which goes on to exchangeAuthorizationCode, then onTokenResponse and
 * finally openNextScreen. Each provider response, success or failure, is written to the shared
 * AuthStateManager before it is acted on. Any failure stops the chain with a message and an
 * enabled button, so the user can retry.
 */
package com.syvemex.common.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.common.ui.WelcomeActivity;

import java.util.Collections;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

/**
 * Signs the user in with the authorization-code flow (PKCE) against the configured OpenID
 * provider: the provider's page opens in the browser, its redirect comes back as this screen's
 * activity result, and the code is exchanged for tokens. The new auth state is saved through
 * AuthStateManager, then MainActivity opens, or the introduction first when the
 * "shouldShowIntroduction" extra is set.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Shared auth state for the app. The registration, the authorization response and the token
     * response are all recorded here, and the stored registration and client authentication are
     * read back from it.
     */
    private AuthStateManager authStateManager;
    private Configuration configuration;
    /**
     * This stays null when the configuration is invalid. startSignIn, showError and onDestroy all
     * check it before using it.
     */
    private AuthorizationService authService;
    private ActivityResultLauncher<Intent> authorizationLauncher;
    /**
     * Read once from the launching intent; it chooses the screen that opens after a successful
     * sign-in.
     */
    private boolean shouldShowIntroduction;

    private Button signInButton;
    private ProgressBar progressBar;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        authStateManager = AuthStateManager.getInstance(this);
        configuration = Configuration.getInstance(this);
        shouldShowIntroduction = getIntent().getBooleanExtra("shouldShowIntroduction", false);

        // Registering is only allowed while the activity is being created.
        authorizationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onAuthorizationResult);

        signInButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.login_progress);
        messageText = findViewById(R.id.login_message);
        signInButton.setOnClickListener(this::onSignInClicked);

        // Returning here leaves authService null, so showError disables the button and no sign-in
        // can be started on this screen.
        if (!configuration.isValid()) {
            showError(getString(R.string.login_error_configuration, configuration.getInitError()));
            return;
        }

        // The configuration's connection builder is used for this service's requests and also for
        // the discovery fetch in startSignIn.
        authService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(configuration.getConnectionBuilder())
                // Test and local providers run over plain HTTP, so their issuer is not HTTPS
                // either.
                .setSkipIssuerHttpsCheck(!configuration.isHttpsRequired())
                .build());

        // The user asked to sign in on the previous screen, so the provider opens at once. A
        // recreated screen is already waiting for its result.
        if (savedInstanceState == null) {
            startSignIn();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            authService.dispose();
        }
    }

    private void onSignInClicked(View view) {
        startSignIn();
    }

    private void startSignIn() {
        if (authService == null) {
            return;
        }
        // Disabling the button here keeps a second tap from starting a parallel flow while one is
        // running.
        showBusy();

        // With a discovery document the endpoints come from the provider; otherwise they are
        // taken from the configuration file.
        Uri discoveryUri = configuration.getDiscoveryUri();
        if (discoveryUri != null) {
            AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri,
                    this::onServiceConfigurationFetched, configuration.getConnectionBuilder());
        } else {
            onServiceConfiguration(new AuthorizationServiceConfiguration(
                    configuration.getAuthorizationEndpoint(),
                    configuration.getTokenEndpoint(),
                    configuration.getRegistrationEndpoint()));
        }
    }

    private void onServiceConfigurationFetched(AuthorizationServiceConfiguration serviceConfiguration,
                                               AuthorizationException ex) {
        // A null configuration means the discovery fetch failed, and ex carries the reason.
        if (serviceConfiguration == null) {
            showError(getString(R.string.login_error_failed, describe(ex)));
            return;
        }
        onServiceConfiguration(serviceConfiguration);
    }

    /**
     * Without a configured client id the app registers itself once with the provider and reuses
     * that registration afterwards.
     */
    private void onServiceConfiguration(AuthorizationServiceConfiguration serviceConfiguration) {
        // Precedence: a configured client id comes first, then the stored registration's id, and
        // the app registers only when neither exists.
        String clientId = configuration.getClientId();
        if (clientId == null) {
            RegistrationResponse registration = authStateManager.getState().getLastRegistrationResponse();
            if (registration == null) {
                registerClient(serviceConfiguration);
                return;
            }
            clientId = registration.clientId;
        }
        launchAuthorization(serviceConfiguration, clientId);
    }

    private void registerClient(AuthorizationServiceConfiguration serviceConfiguration) {
        // Without a registration endpoint there is no way to get a client id, so the message names
        // client_id as the missing setting.
        if (serviceConfiguration.registrationEndpoint == null) {
            showError(getString(R.string.login_error_configuration, "client_id"));
            return;
        }
        RegistrationRequest request = new RegistrationRequest.Builder(serviceConfiguration,
                Collections.singletonList(configuration.getRedirectUri()))
                .setTokenEndpointAuthenticationMethod(ClientSecretBasic.NAME)
                .build();
        // The registration result is stored before it is checked, so a failed registration is
        // recorded as well. On success, authorization goes ahead at once with the new client id.
        authService.performRegistrationRequest(request, (response, ex) -> {
            authStateManager.updateFromRegistration(response, ex);
            if (response == null) {
                showError(getString(R.string.login_error_failed, describe(ex)));
            } else {
                launchAuthorization(serviceConfiguration, response.clientId);
            }
        });
    }

    /**
     * The request carries a PKCE code verifier, a state and a nonce, all generated by AppAuth.
     */
    private void launchAuthorization(AuthorizationServiceConfiguration serviceConfiguration, String clientId) {
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                serviceConfiguration,
                clientId,
                ResponseTypeValues.CODE,
                configuration.getRedirectUri())
                .setScope(configuration.getAuthorizationScope())
                .build();

        // The provider's redirect comes back through authorizationLauncher, which registered
        // onAuthorizationResult as its callback.
        authorizationLauncher.launch(authService.getAuthorizationRequestIntent(request));
    }

    /**
     * Takes AppAuth's result: the response or the exception in the extras.
     */
    private void onAuthorizationResult(ActivityResult result) {
        Intent data = result.getData();
        AuthorizationResponse response = null;
        AuthorizationException ex = null;
        if (data != null) {
            response = AuthorizationResponse.fromIntent(data);
            ex = AuthorizationException.fromIntent(data);
        }

        // With no response and no exception, for example when the screen returned with no data,
        // the attempt is treated as cancelled.
        if (response == null && ex == null) {
            showError(getString(R.string.login_error_cancelled));
            return;
        }
        // The state is updated before branching, so a failed authorization is recorded too.
        authStateManager.updateFromAuthorization(response, ex);

        if (response == null) {
            // A cancellation by the user is recognised by AppAuth's general-error type together
            // with the user-cancelled code. It gets the plain cancelled message instead of the
            // error details.
            if (ex.type == AuthorizationException.TYPE_GENERAL_ERROR
                    && ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                showError(getString(R.string.login_error_cancelled));
            } else {
                showError(getString(R.string.login_error_failed, describe(ex)));
            }
            return;
        }
        exchangeAuthorizationCode(response);
    }

    private void exchangeAuthorizationCode(AuthorizationResponse response) {
        showBusy();
        ClientAuthentication clientAuthentication;
        try {
            // The client authentication comes from the stored state, for example a secret from
            // dynamic registration. An unsupported method ends the flow with its message.
            clientAuthentication = authStateManager.getState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod e) {
            showError(getString(R.string.login_error_failed, e.getMessage()));
            return;
        }
        authService.performTokenRequest(response.createTokenExchangeRequest(), clientAuthentication,
                this::onTokenResponse);
    }

    private void onTokenResponse(TokenResponse tokenResponse, AuthorizationException ex) {
        AuthState state = authStateManager.updateFromToken(tokenResponse, ex);
        // Success needs both a token response and an authorized state once the token has been
        // stored. Otherwise the error is shown, and ex may be null here.
        if (tokenResponse == null || !state.isAuthorized()) {
            showError(getString(R.string.login_error_failed, describe(ex)));
            return;
        }
        openNextScreen();
    }

    /**
     * The signed-in user starts a new task, so back does not return to the signed-out screens.
     */
    private void openNextScreen() {
        Intent intent = new Intent(this, shouldShowIntroduction ? WelcomeActivity.class : MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task before the
        // next screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Uses the most specific text available, in this order: errorDescription, then the error code,
     * then the exception message, then a generic string. For example, an exception with error
     * "invalid_grant" and no description yields "invalid_grant".
     */
    private String describe(AuthorizationException ex) {
        if (ex == null) {
            return getString(R.string.login_error_unknown);
        }
        if (ex.errorDescription != null) {
            return ex.errorDescription;
        }
        if (ex.error != null) {
            return ex.error;
        }
        return ex.getMessage() != null ? ex.getMessage() : getString(R.string.login_error_unknown);
    }

    private void showBusy() {
        progressBar.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        messageText.setVisibility(View.GONE);
    }

    private void showIdle() {
        progressBar.setVisibility(View.INVISIBLE);
        signInButton.setEnabled(true);
    }

    private void showError(String message) {
        showIdle();
        // showIdle always enables the button, so this line disables it again when there is no
        // service to sign in with.
        signInButton.setEnabled(authService != null);
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }
}
