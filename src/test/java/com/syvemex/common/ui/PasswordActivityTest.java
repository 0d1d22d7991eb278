/*
 * Robolectric tests for PasswordActivity in three flows. The first sets a first password through
 * account activation, logs in and walks the welcome slides to MainActivity. The second changes the
 * password from the profile tab. The third checks the live rule indicators, the terms requirement,
 * a refused server answer and the terms page link. The helpers type into an EditText by id and
 * submit the form, returning the next intent the activity starts. Each test checks the
 * BackendStore state that follows.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.account.AccountActivationActivityTest;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.account.LoginActivityTest;
import com.syvemex.common.ui.profile.ProfileFragment;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /**
     * Sets text directly, which triggers the activity's text watchers just as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the intent started by pressing N, and waits for it because the request completes
     * asynchronously. It fails by timeout if nothing is started.
     */
    private static Intent submit(PasswordActivity activity) {
        // Drains every intent already queued so that the one returned afterwards can only come
        // from this press.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens started before, e.g. the dashboard's permission request
        }
        activity.findViewById(R.id.N).performClick();
        TestSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setFirstPasswordWithTheServersTokenThenLogInThroughTheIntroduction() throws Exception {
        StubServers servers = TestSession.servers();
        // The access record carries token NEW1 for the new email. isSingleAccess is cleared before
        // activation reads it.
        BackendStore.Access access = servers.store().addAccess("NEW1", "new@app.example");
        access.isSingleAccess = false;
        // activateFromLanding leaves the PasswordActivity intent as the activation screen's next
        // started activity, which is passed on unchanged.
        Activity activation = AccountActivationActivityTest.activateFromLanding("NEW1", "new@app.example");
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class,
                shadowOf(activation).getNextStartedActivity()).setup().get();
        // n0 is the field the change flow fills with the old password. On a first password it is
        // expected to be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.n0).getVisibility());

        type(activity, R.id.q0, "Newpass12");
        type(activity, R.id.m0, "Newpass12");
        ((CheckBox) activity.findViewById(R.id.U)).setChecked(true);
        Intent login = submit(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // After success the store holds the new password and the one-time password token is
        // cleared.
        assertEquals("Newpass12", servers.store().getUser("new@app.example").password);
        assertNull(access.passwordToken);

        Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // signInAtProvider performs the login and returns the next intent, which the test expects
        // to be the welcome screen.
        Intent welcome = LoginActivityTest.signInAtProvider(loginScreen, "new@app.example", "Newpass12");
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity slides = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Each pass asserts nothing was started before tapping next. So the first two taps start
        // nothing, and the third is expected to start MainActivity.
        for (int i = 0; i < 3; i++) {
            assertNull(shadowOf(slides).getNextStartedActivity());
            slides.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(MainActivity.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        StubServers servers = TestSession.servers();
        // signIn gives TestSession.EMAIL an account, so LandingActivity forwards straight to
        // MainActivity.
        TestSession.signIn(servers);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().get();
        MainTestSupport.select(main, R.id.E1, ProfileFragment.class);
        // Drains intents already queued so the next one read is the one from tapping T.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the dashboard's permission request
        }
        main.findViewById(R.id.T).performClick();
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), change.getComponent().getClassName());
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, change).setup().get();

        // n0 takes the existing password. The last assertion shows the store then holds Changed12
        // for the same email.
        type(activity, R.id.n0, "Secret123");
        type(activity, R.id.q0, "Changed12");
        type(activity, R.id.m0, "Changed12");
        assertEquals(LoginActivity.class.getName(), submit(activity).getComponent().getClassName());
        assertEquals("Changed12", servers.store().getUser(TestSession.EMAIL).password);
    }

    @Test
    public void rulesAndTermsHoldBackTheRequestAndAFailedAnswerIsShown() throws Exception {
        StubServers servers = TestSession.servers();
        // The user exists with a null password, and the token passed below is one the store never
        // issued, so the server is expected to refuse.
        servers.store().addUser("new@app.example", null);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PasswordActivity.class)
                .putExtra("email", "new@app.example").putExtra("passwordToken", "not-issued");
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // met is the colour a rule label takes once its rule is satisfied. Each assertion compares
        // a label against it.
        int met = activity.getResources().getColor(R.color.d);
        TextView length = activity.findViewById(R.id.Z2);
        TextView upper = activity.findViewById(R.id.u3);
        TextView lower = activity.findViewById(R.id.X2);
        TextView match = activity.findViewById(R.id.f3);

        // "abc" meets only the lowercase rule. Its three characters are too short, and it has no
        // capital.
        type(activity, R.id.q0, "abc");
        assertEquals(met, lower.getCurrentTextColor());
        assertNotEquals(met, length.getCurrentTextColor());
        assertNotEquals(met, upper.getCurrentTextColor());
        // The confirmation is typed first and differs from the password only in its last digit.
        // Length, digit and capital rules are met at eight characters, but the match label is not.
        type(activity, R.id.m0, "Abcdefg2");
        type(activity, R.id.q0, "Abcdefg1");
        assertEquals(met, length.getCurrentTextColor());
        assertEquals(met, ((TextView) activity.findViewById(R.id.d3)).getCurrentTextColor());
        assertEquals(met, upper.getCurrentTextColor());
        assertNotEquals(met, match.getCurrentTextColor());

        // With U unchecked, pressing N only colours n3 with a fixed colour. Tapping n3 then checks
        // U.
        activity.findViewById(R.id.N).performClick();
        assertEquals(Color.parseColor("#D21404"), ((TextView) activity.findViewById(R.id.n3)).getCurrentTextColor());
        activity.findViewById(R.id.n3).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.U)).isChecked());
        // Even with U checked, the passwords still differ, so the i0 toast shows and the HTTP log
        // stays empty: no request was sent.
        activity.findViewById(R.id.N).performClick();
        assertEquals(activity.getString(R.string.i0), ShadowToast.getTextOfLatestToast());
        assertTrue(servers.http().getRequestLog().isEmpty());

        // Once both fields match, the request is sent. The unissued token makes it fail with the
        // g0 toast, no screen is started and the stored password stays null.
        type(activity, R.id.m0, "Abcdefg1");
        assertEquals(met, match.getCurrentTextColor());
        activity.findViewById(R.id.N).performClick();
        TestSession.waitFor(() -> activity.getString(R.string.g0).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(servers.store().getUser("new@app.example").password);

        // e3 opens WebViewActivity with a url extra that points at the terms and conditions.
        activity.findViewById(R.id.e3).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("terms-and-conditions"));
    }
}
