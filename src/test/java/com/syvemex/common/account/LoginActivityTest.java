/*
 * Tests OpenID sign-in end to end without a browser. signInAtProvider plays the browser: it posts
 * the credentials to the URL AppAuth opened, feeds the stub provider's redirect back through
 * AuthorizationManagementActivity, and hands AppAuth's result to the waiting LoginActivity. The
 * test signs in from LandingActivity and checks that MainActivity follows. It also checks that
 * AuthStateManager holds an access token the stub maps back to the user. Finally it calls
 * newProcess again and checks that LandingActivity then goes straight to MainActivity.
 * HttpClientTest reuses signInAtProvider.
 */
package com.syvemex.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.stubs.StubServers;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /**
     * Plays the browser for a started LoginActivity through AppAuth's own classes: starts
     * AuthorizationManagementActivity with the intent LoginActivity launched, sends the user's
     * e-mail and password to the provider's sign-in form of the page it opens, hands the redirect
     * back to AppAuth, gives AppAuth's result to LoginActivity and returns the screen it opens next.
     */
    public static Intent signInAtProvider(Activity login, String email, String password) throws IOException {
        ShadowActivity shadow = shadowOf(login);
        // LoginActivity started AppAuth for a result. That intent is kept because receiveResult
        // must be given the same intent to route the result back.
        Intent management = shadow.getNextStartedActivityForResult().intent;
        // The loop empties the queue of plain starts, so the last getNextStartedActivity returns
        // only what LoginActivity starts after the result.
        while (shadow.getNextStartedActivity() != null) {
            // LoginActivity's own start of it
        }
        ActivityController<AuthorizationManagementActivity> appAuth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, management).setup();
        // AuthorizationManagementActivity opens the authorization URL as an ACTION_VIEW intent,
        // and the test requests that URL itself.
        Intent browser = shadowOf(appAuth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection form = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // AppAuth.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The credentials are sent as a form-encoded body in UTF-8, with username and password
            // escaped by URLEncoder.
            out.write(("username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
                    + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        Uri redirect = Uri.parse(form.getHeaderField("Location"));
        // Pausing, delivering the response-handling intent as a new intent and resuming mirrors
        // the return from the browser. AppAuth then sets a result and finishes, which the next
        // assertion checks.
        appAuth.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(login, redirect)).resume();
        ShadowActivity appAuthShadow = shadowOf(appAuth.get());
        assertTrue(appAuth.get().isFinishing());
        // receiveResult with the original intent delivers AppAuth's result code and data to
        // LoginActivity's onActivityResult.
        shadow.receiveResult(management, appAuthShadow.getResultCode(), appAuthShadow.getResultIntent());
        // LoginActivity's next start is not expected at once, so the test waits until an intent is
        // queued before taking it.
        TestSession.waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void logInFromLandingOpensMainAndIsRemembered() throws Exception {
        StubServers servers = TestSession.servers();
        servers.store().addUser(TestSession.EMAIL, "Secret123");

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.H).performClick();
        Intent login = shadowOf(landing).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();

        Intent next = signInAtProvider(activity, TestSession.EMAIL, "Secret123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthStateManager.getInstance(activity).getState().isAuthorized());
        // The stub OpenID server resolves the stored access token back to the e-mail it was issued
        // for.
        assertEquals(TestSession.EMAIL, servers.openId().userForAccessToken(
                AuthStateManager.getInstance(activity).getState().getAccessToken()));

        // a later start finds the stored state
        TestSession.newProcess();
        // The sign-in stored before newProcess is found again. LandingActivity starts MainActivity
        // and finishes itself without any click.
        LandingActivity again = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertTrue(AuthStateManager.getInstance(ApplicationProvider.getApplicationContext()).getState().isAuthorized());
    }
}
