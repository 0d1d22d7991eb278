/*
 * Hosts the bottom-navigation screens and keeps the sign-in token fresh. onCreate saves any
 * deep-link URI for later screens, builds the AppAuth service and creates the shared
 * Helper.database. On each onResume the access token is refreshed when the device is online.
 * Navigation is set up once the refresh answers, or at once when the device is offline. If the
 * client authentication method is unsupported, the auth state is reset and the user is sent to
 * SingleAccessActivity.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;
import teltano.lakoparkiraj.com.teltano.util.SQLiteDB;

import java.util.Objects;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class MainActivity extends AppCompatActivity {


    private AuthorizationService authorizationService;
    private AuthStateManager authStateManager;

    /**
     * Runs for success and for failure alike: the auth state manager receives both, and navigation
     * is set up either way.
     */
    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        authStateManager.updateAfterTokenResponse(response, ex);
        setupNavigation();
    }

    /**
     * Saves the launching URI under QR_CODE in the DEEP_LINKING preferences. When there is no URI,
     * requireNonNull throws and the catch keeps any earlier saved value; an empty string is not
     * saved either.
     */
    private void handleDeepLink() {
        try {
            Uri data = getIntent().getData();
            Objects.requireNonNull(data);
            String uri = data.toString();
            Objects.requireNonNull(uri);

            SharedPreferences sharedPreferences = getSharedPreferences("DEEP_LINKING", MODE_PRIVATE);

            if (!TextUtils.isEmpty(uri)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("QR_CODE", uri);
                editor.apply();
            }
        } catch (Exception ex) {
            // started without a deep link
        }

    }

    private void setupNavigation() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_dashboard, R.id.navigation_access_grants, R.id.navigation_tickets, R.id.navigation_profile)
                .build();

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
    }

    /**
     * When the stored client authentication cannot be built, the auth state is reset and no
     * request is sent, so the callback is never called.
     */
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            resetAuthState();
            return;
        }
        authorizationService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    private void checkConnectionAndRefresh() {
        if (Helper.isOnline(this)) {
            // refresh the access token
            performTokenRequest(this.authStateManager.getCurrent().createTokenRefreshRequest(),
                    (response, ex) -> MainActivity.this.onTokenResponse(response, ex));

        } else {
            setupNavigation();
            Toast.makeText(getApplicationContext(), getString(R.string.device_offline),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes all local accesses and installs a new auth state that keeps only the service
     * configuration and the last registration response, so tokens are dropped but the registration
     * is kept. CLEAR_TOP brings back an existing SingleAccessActivity in the stack if there is
     * one.
     */
    private void resetAuthState() {
        Helper.database.deleteAllAccesses();
        AuthState currentState = authStateManager.getCurrent();
        // Throws if the current state holds no service configuration.
        AuthorizationServiceConfiguration config = Objects.requireNonNull(currentState.getAuthorizationServiceConfiguration());

        AuthState clearedState = new AuthState(config);
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        authStateManager.replace(clearedState);
        Intent intent = new Intent(MainActivity.this, SingleAccessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handleDeepLink();
        Configuration configuration = Configuration.getInstance(this);
        authStateManager = AuthStateManager.getInstance(this);

        authorizationService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(configuration.getConnectionBuilder())
                        .build());
        // Helper.database is shared with other screens, which rely on it being set here.
        Helper.database = new SQLiteDB(MainActivity.this);

        ActionBar actionbar = getSupportActionBar();
        Objects.requireNonNull(actionbar).hide();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (authorizationService != null) {
            // Releases the resources of the AuthorizationService that was built in onCreate.
            authorizationService.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the token refresh and the navigation setup are both repeated
        // each time the screen comes back.
        checkConnectionAndRefresh();
    }

}
