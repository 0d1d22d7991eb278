/*
 * Drives AccountActivationActivity against the stub servers and checks where each answer leads.
 * activateFromLanding follows the user's path from Landing's link to a pressed Activate, then
 * waits for that button to be enabled again. openLink enters through a VIEW Intent instead, as an
 * invitation link does. Each test resets the process statics and starts from emptied servers. It
 * then checks the next started activity, its extras, the latest toast and the local database.
 */
package com.syvemex.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.ChooseGateActivity;
import com.syvemex.common.ui.GateAccessActivity;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.common.ui.PasswordActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountActivationActivityTest {

    /**
     * Statics outlive a test under Robolectric, so each test starts as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /** Landing's link Y, the identifier and user typed, Activate: the screen once it has answered. */
    public static AccountActivationActivity activateFromLanding(String identifier, String user) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.Y).performClick();
        AccountActivationActivity activity = Robolectric.buildActivity(AccountActivationActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.s0)).setText(identifier);
        ((EditText) activity.findViewById(R.id.o0)).setText(user);
        activity.findViewById(R.id.B).performClick();
        // Returns once Activate is enabled again, running the main looper between checks and
        // failing after ten seconds.
        TestSession.waitFor(() -> activity.findViewById(R.id.B).isEnabled());
        return activity;
    }

    private static String next(AccountActivationActivity activity) {
        // Throws NullPointerException when no activity was started, so it is used only where one
        // is expected.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void activateTypedAccessOpensItsGate() throws Exception {
        StubServers servers = TestSession.servers();
        BackendStore.Access access = servers.store().addAccess("AB12", "guest@app.example");
        access.addGate(7, "North gate");

        // The identifier is typed in lower case while the gate screen later shows AB12, so
        // matching must not depend on case.
        AccountActivationActivity activity = activateFromLanding("ab12", "guest@app.example");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GateAccessActivity.class.getName(), next.getComponent().getClassName());
        GateAccessActivity gate = Robolectric.buildActivity(GateAccessActivity.class, next).setup().get();
        assertEquals("North gate", ((TextView) gate.findViewById(R.id.U2)).getText().toString());
        assertEquals("AB12", ((TextView) gate.findViewById(R.id.i3)).getText().toString());
        assertEquals(activity.getString(R.string.e), ShadowToast.getTextOfLatestToast());
        // Exactly one device id means the activation registered this device once.
        assertEquals(1, access.deviceIds.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerRoutesToTheScreenItNeeds() throws Exception {
        StubServers servers = TestSession.servers();
        BackendStore store = servers.store();
        BackendStore.Access two = store.addAccess("TWO", "guest@app.example");
        two.addGate(1, "North");
        two.addGate(2, "South");
        // FULL is a non-single access of a user who already has an account, so sign-in is
        // expected. NEW is a non-single access of an unknown user, so a password has to be set.
        store.addAccess("FULL", TestSession.EMAIL).isSingleAccess = false;
        store.addUser(TestSession.EMAIL, "Secret123");
        BackendStore.Access fresh = store.addAccess("NEW", "new@app.example");
        fresh.isSingleAccess = false;

        AccountActivationActivity full = activateFromLanding("FULL", TestSession.EMAIL);
        Intent login = shadowOf(full).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("shouldShowIntroduction", false));
        // Nothing is stored locally before that user signs in.
        assertTrue(Helper.database.getParkingPlaceAccesses("").isEmpty());

        Intent password = shadowOf(activateFromLanding("NEW", "new@app.example")).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("new@app.example", password.getStringExtra("email"));
        // The token the backend issued for NEW is passed on to the password screen.
        assertEquals(fresh.passwordToken, password.getStringExtra("passwordToken"));
        assertTrue(password.getBooleanExtra("shouldHideBackButton", false));

        // An unknown identifier shows an error toast and starts no other screen.
        AccountActivationActivity wrong = activateFromLanding("NOPE", "guest@app.example");
        assertEquals(wrong.getString(R.string.T1), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Clears toasts so the next check cannot match one left over from the previous case.
        ShadowToast.reset();
        AccountActivationActivity empty = activateFromLanding("", "guest@app.example");
        assertEquals(empty.getString(R.string.i0), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // An access with two gates leads to the gate list rather than to a single gate screen.
        assertEquals(ChooseGateActivity.class.getName(), next(activateFromLanding("TWO", "guest@app.example")));
    }

    @Test
    public void invitationLinkOpeningTheAppStoresTheAccess() throws Exception {
        StubServers servers = TestSession.servers();
        servers.store().addAccess("LINK7", "guest@app.example").addGate(7, "North gate");
        servers.store().addAccess("FULL8", TestSession.EMAIL).isSingleAccess = false;
        Context context = ApplicationProvider.getApplicationContext();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app.example/activate?identifier=link7&user=guest@app.example"));
        // Confirms that the manifest resolves such a link to this activity.
        assertEquals(AccountActivationActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // the first screen of a new process, nobody signed in
        AccountActivationActivity activity = openLink(link);
        assertEquals(GateAccessActivity.class.getName(), next(activity));
        assertEquals("LINK7", Helper.database.getParkingPlaceAccesses("").get(0).getReservationCode());

        // a signed-in user's link adds a full access and opens the main screen
        TestSession.signIn(servers);
        AccountActivationActivity signedIn = openLink(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app.example/activate?identifier=full8&user=" + TestSession.EMAIL)));
        assertEquals(MainActivity.class.getName(), next(signedIn));
        assertEquals("FULL8", Helper.database.getParkingPlaceAccesses("").get(0).getReservationCode());
    }

    private static AccountActivationActivity openLink(Intent link) {
        // Pinning the class keeps the link's action and data while building exactly this activity.
        link.setClassName(ApplicationProvider.getApplicationContext(), AccountActivationActivity.class.getName());
        AccountActivationActivity activity = Robolectric.buildActivity(AccountActivationActivity.class, link).setup().get();
        // peek leaves the started Intent in place, so next() can still read it afterwards.
        TestSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }
}
