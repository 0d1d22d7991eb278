/*
 * Drives the two-step sign-up with Robolectric against the stub servers. vehicleStep walks from
 * LandingActivity through CreateAccountActivity to VehicleInfoActivity, building each screen from
 * the intent the one before it started. chooseCategory answers the popup menu by calling its click
 * listener directly. One test completes the form, then checks the account BackendStore recorded
 * and the move to LoginActivity. The other submits incomplete forms and checks that each shows its
 * own message and that no request reaches the HTTP stub.
 */
package com.syvemex.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.ui.VehicleInfoActivity;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    /**
     * Calls TestSession.newProcess before every test. LoginActivityTest uses the same call in the
     * middle of a test to stand for a later start of the app.
     */
    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /** Landing F, e-mail and password typed twice, Continue: the vehicle step of sign-up. */
    private static VehicleInfoActivity vehicleStep(String email, String password) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.F).performClick();
        // The intent LandingActivity started after the click on F becomes CreateAccountActivity's
        // launch intent. getNextStartedActivity also takes it off the shadow's queue.
        CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().get();
        ((EditText) account.findViewById(R.id.create_account_email)).setText(email);
        ((EditText) account.findViewById(R.id.create_account_password)).setText(password);
        ((EditText) account.findViewById(R.id.create_account_confirm_password)).setText(password);
        // The same password goes into both password fields, so the two always match when Continue
        // is clicked.
        account.findViewById(R.id.create_account_continue).performClick();
        return Robolectric.buildActivity(VehicleInfoActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
    }

    private static void chooseCategory(VehicleInfoActivity activity, int itemId) {
        activity.findViewById(R.id.P3).performClick();
        // The popup shown by the click on P3 is fetched from ShadowPopupMenu. Its listener is then
        // called with the item found by id, which is what a tap on that row would deliver.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void createAccountSendsItAndOpensLogin() throws Exception {
        StubServers servers = TestSession.servers();
        VehicleInfoActivity activity = vehicleStep("new.driver@app.example", "Driver123");

        // After choosing B2, label r2 must read string D1, and the stored account must carry
        // category 3, which is checked further down.
        chooseCategory(activity, R.id.B2);
        assertEquals(activity.getString(R.string.D1), ((TextView) activity.findViewById(R.id.r2)).getText().toString());
        ((EditText) activity.findViewById(R.id.S)).setText("BG123AB");
        ((CheckBox) activity.findViewById(R.id.V)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.Z0)).setChecked(true);
        activity.findViewById(R.id.d0).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still finds it.
        TestSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        BackendStore.User user = servers.store().getUser("new.driver@app.example");
        assertEquals("Driver123", user.password);
        assertEquals("BG123AB", user.primaryCarPlate);
        assertEquals(3, user.primaryCarCategory);
        assertTrue(user.autoPayment);
        // The first account request recorded by the store must carry a reCaptcha value beginning
        // with "stub.".
        assertTrue(((String) servers.store().getCreatedAccounts().get(0).get("reCaptcha")).startsWith("stub."));
    }

    @Test
    public void signUpChecksShowTheirMessageAndSendNothing() throws Exception {
        StubServers servers = TestSession.servers();
        VehicleInfoActivity activity = vehicleStep("new.driver@app.example", "Driver123");
        TextView terms = activity.findViewById(R.id.A3);

        // With no category chosen, d0 only shows toast u0.
        activity.findViewById(R.id.d0).performClick();
        assertEquals(activity.getString(R.string.u0), ShadowToast.getTextOfLatestToast());

        // With a category but no plate, d0 shows toast v0 instead.
        chooseCategory(activity, R.id.J3);
        activity.findViewById(R.id.d0).performClick();
        assertEquals(activity.getString(R.string.v0), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.S)).setText("BG123AB");
        // With a category and a plate but boxes V and Z0 unchecked, the text of A3 turns #D21404.
        activity.findViewById(R.id.d0).performClick();
        assertEquals(Color.parseColor("#D21404"), terms.getCurrentTextColor());

        // The condition is already true. The checks after it expect no started activity and an
        // empty HTTP request log, so none of the three clicks reached the server.
        TestSession.waitFor(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(servers.http().getRequestLog().isEmpty());
    }
}
