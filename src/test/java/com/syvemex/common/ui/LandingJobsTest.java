/*
 * Covers two landing features. First, an info page opens in WebViewActivity, and its mobile-close
 * link returns success to landing. Second, a hidden view switches the app configuration between
 * prod and staging after twenty taps. Page navigation is driven by calling the WebView client's
 * shouldOverrideUrlLoading with URLs built from Configuration's app URI. The switch also clears
 * the stored AuthState's service configuration, so a later sign-in uses the staging provider.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.LoginActivity;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Landing's info pages and its hidden prod/staging switch. */
@RunWith(RobolectricTestRunner.class)
public class LandingJobsTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /**
     * Returns the class name of the next started activity, and throws if none was started.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void infoPageOpensAndItsMobileCloseReturnsSuccessToLanding() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.H0).performClick();
        // H0 starts the page for a result, so that result can be handed back to landing below.
        ShadowActivity.IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
        String bank = "https://www.bank.example/stanovnistvo.html";
        assertEquals(bank, started.intent.getStringExtra("url"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.T3);
        assertEquals(bank, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String app = Configuration.getInstance(page).getAppUri().toString();
        // A link made of the app URI plus mobile-close?status=ok makes the page finish with
        // RESULT_OK.
        client.shouldOverrideUrlLoading(web, app + "mobile-close?status=ok");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Hands the page's result intent back to landing as if the page had returned. Landing then
        // shows the R1 toast and starts LoginActivity.
        shadowOf(landing).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        TestSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(landing.getString(R.string.R1), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(landing));

        // a terms link opens over the page
        assertTrue(client.shouldOverrideUrlLoading(web, app + "terms-and-conditions?language=en"));
        Intent terms = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(app + "terms-and-conditions?language=en", terms.getStringExtra("url"));
    }

    @Test
    public void twentyTapsSwitchProdAndStagingAndResetTheAuthState() {
        Context context = ApplicationProvider.getApplicationContext();
        AuthStateManager auth = AuthStateManager.getInstance(context);
        // An AuthState with a local service configuration is stored first, so the switch can be
        // seen clearing it.
        auth.updateState(new AuthState(new AuthorizationServiceConfiguration(
                Uri.parse("http://127.0.0.1/connect/authorize"), Uri.parse("http://127.0.0.1/connect/token"))));
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        View hidden = landing.findViewById(R.id.e);
        Configuration configuration = Configuration.getInstance(landing);

        // Worked count: taps 1 to 19 show no toast and leave prod_config, and only the 20th tap
        // switches.
        for (int i = 0; i < 19; i++) {
            hidden.performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("prod_config", configuration.getConfigName());
        hidden.performClick();
        assertEquals("Changed app config to: staging_config", ShadowToast.getTextOfLatestToast());
        assertTrue(configuration.getApiUri().endsWith("/staging/api/"));
        assertFalse(configuration.hasConfigChanged());
        // After the switch, hasConfigChanged is false and the auth state no longer holds a service
        // configuration.
        assertNull(auth.getState().getAuthorizationServiceConfiguration());

        // signing in now goes to the staging provider
        landing.findViewById(R.id.H).performClick();
        // LoginActivity is built from the intent landing started after H. Its browser intent must
        // carry an authIntent whose path starts with /staging/connect/.
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        Intent browser = shadowOf(login).getNextStartedActivityForResult().intent;
        assertTrue(((Intent) browser.getParcelableExtra("authIntent")).getData().getPath().startsWith("/staging/connect/"));

        // Another full run of twenty taps switches back to prod.
        for (int i = 0; i < 20; i++) {
            hidden.performClick();
        }
        assertEquals("Changed app config to: prod_config", ShadowToast.getTextOfLatestToast());
        assertFalse(configuration.getApiUri().contains("staging"));
    }
}
