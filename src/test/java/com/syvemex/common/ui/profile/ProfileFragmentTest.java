/*
 * Exercises the profile tab and the vehicle screen it opens: editing name, surname and phone,
 * editing plate and category, the field checks that block a save, and a save that is interrupted
 * by a vehicle result. signedIn signs in and writes known values onto the BackendStore user. The
 * tests read that user's fields afterwards to see what a save stored, or that nothing changed.
 * profile() opens the tab and waits until the form shows the user, so every test starts from a
 * filled form.
 */
package com.syvemex.common.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.MainTestSupport;
import com.syvemex.common.ui.VehicleInfoActivity;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Set in signedIn; the tests use its store to reach the HTTP request log and, in one test, the
     * store's lock.
     */
    private StubServers servers;
    /**
     * Set in signedIn; tests assert on its fields after a save to check what was stored, and on
     * untouched fields to check what was kept.
     */
    private BackendStore.User user;

    @Before
    public void signedIn() throws Exception {
        // Sets every field the tests later compare, including plate BG123AA, category 2 and
        // autoPayment true, which the saves must leave unchanged.
        TestSession.newProcess();
        servers = TestSession.servers();
        TestSession.signIn(servers);
        user = servers.store().getUser(TestSession.EMAIL);
        user.firstName = "Ana";
        user.lastName = "Petrovic";
        user.phoneNumber = "0601234567";
        user.primaryCarPlate = "BG123AA";
        user.primaryCarCategory = 2;
        user.autoPayment = true;
    }

    /** The Profile tab, once it shows the user from the backend. */
    private static View profile() {
        // Waiting until p0 holds "Ana" means the form has been filled from the user set in
        // signedIn before a test types over it.
        View view = MainTestSupport.openTab(R.id.E1, ProfileFragment.class).requireView();
        TestSession.waitFor(() -> "Ana".equals(text(view, R.id.p0)));
        return view;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites p0, t0 and r0 with first name, last name and phone, in that order.
     */
    private static void type(View root, String first, String last, String phone) {
        ((EditText) root.findViewById(R.id.p0)).setText(first);
        ((EditText) root.findViewById(R.id.t0)).setText(last);
        ((EditText) root.findViewById(R.id.r0)).setText(phone);
    }

    /**
     * The S0 text is the toast the tests wait for after a successful save, both on the profile and
     * on the vehicle screen.
     */
    private static String saved(View view) {
        return view.getContext().getString(R.string.S0);
    }

    @Test
    public void editsNameSurnameAndPhone() {
        View view = profile();
        // O2 shows the first and last name joined by a space.
        assertEquals("Ana Petrovic", text(view, R.id.O2));
        assertEquals("0601234567", text(view, R.id.r0));

        type(view, "Jovana", "Jovic", "0659876543");
        view.findViewById(R.id.m2).performClick();
        // The save finishes later, so the toast is the signal that the store holds the new values.
        TestSession.waitFor(() -> ShadowToast.showedToast(saved(view)));
        assertEquals("Jovana Jovic", text(view, R.id.O2));
        assertEquals("Jovana", user.firstName);
        assertEquals("Jovic", user.lastName);
        assertEquals("0659876543", user.phoneNumber);
        // Saving name and phone must leave plate, category and autoPayment as signedIn set them.
        assertEquals("BG123AA", user.primaryCarPlate);
        assertEquals(2, user.primaryCarCategory);
        assertTrue(user.autoPayment);
    }

    @Test
    public void editsTheVehicleFromTheProfile() {
        View view = profile();
        Activity main = (Activity) view.getContext();
        view.findViewById(R.id.p1).performClick();
        // The intent is taken from the for-result list, which shows that p1 starts the vehicle
        // screen for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Building from request.intent gives the vehicle screen the extras the profile passed, so
        // it shows the current plate.
        VehicleInfoActivity vehicle = Robolectric.buildActivity(VehicleInfoActivity.class, request.intent).setup().get();
        assertEquals("BG123AA", text(vehicle.getWindow().getDecorView(), R.id.S));
        assertEquals(vehicle.getString(R.string.r1), text(vehicle.getWindow().getDecorView(), R.id.r2));
        assertEquals(View.GONE, vehicle.findViewById(R.id.E2).getVisibility());

        ((EditText) vehicle.findViewById(R.id.S)).setText("NS456BB");
        vehicle.findViewById(R.id.P3).performClick();
        // Choosing menu item B2 changes the label in r2 to D1, and after the save the store holds
        // category 3.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.B2, 0);
        assertEquals(vehicle.getString(R.string.D1), text(vehicle.getWindow().getDecorView(), R.id.r2));
        vehicle.findViewById(R.id.d0).performClick();
        TestSession.waitFor(() -> ShadowToast.showedToast(saved(view)));
        assertEquals("NS456BB", user.primaryCarPlate);
        assertEquals(3, user.primaryCarCategory);
        // The vehicle save keeps autoPayment and the first name as they were.
        assertTrue(user.autoPayment);
        assertEquals("Ana", user.firstName);

        // j finishes the vehicle screen with RESULT_OK, but Robolectric does not pass that result
        // to the main activity, so receiveResult delivers it by hand.
        vehicle.findViewById(R.id.j).performClick();
        assertTrue(vehicle.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vehicle).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The profile reloads after the result, so each poll clicks p1 again and checks the
        // freshly started intent; polls before the reload can still see BG123AA and category 2.
        TestSession.waitFor(() -> {
            view.findViewById(R.id.p1).performClick();
            Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
            return "NS456BB".equals(again.getStringExtra("carPlate")) && again.getIntExtra("carCategory", 0) == 3;
        });
    }

    @Test
    public void eachFailedCheckShowsItsMessageAndSendsNothing() {
        View view = profile();
        // Clearing the log leaves only requests sent during this test's attempts.
        servers.http().clearRequestLog();
        // Each case breaks one check: a one-letter first name, a blank surname, and the phone
        // 1234567; messages holds each case's toast at the same index.
        String[][] cases = {
                {"A", "Petrovic", "0601234567"},
                {"Ana", " ", "0601234567"},
                {"Ana", "Petrovic", "1234567"},
        };
        int[] messages = {R.string.k0, R.string.x0, R.string.Z0};
        for (int i = 0; i < cases.length; i++) {
            type(view, cases[i][0], cases[i][1], cases[i][2]);
            view.findViewById(R.id.m2).performClick();
            // The toast is read right after the click, with no wait, so each check must show its
            // message synchronously.
            assertEquals(view.getContext().getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // The vehicle screen is built with the extras a profile would pass, here with plate B#1 so
        // that the plate check fails.
        Intent vehicleIntent = new Intent(view.getContext(), VehicleInfoActivity.class)
                .putExtra("isProfile", true).putExtra("name", "Ana").putExtra("surname", "Petrovic")
                .putExtra("phoneNumber", "0601234567").putExtra("carPlate", "B#1").putExtra("carCategory", 2);
        VehicleInfoActivity vehicle = Robolectric.buildActivity(VehicleInfoActivity.class, vehicleIntent).setup().get();
        vehicle.findViewById(R.id.d0).performClick();
        assertEquals(vehicle.getString(R.string.D), ShadowToast.getTextOfLatestToast());
        // putExtra changes the same intent, so the second screen gets a valid plate and category
        // 0, which fails the category check instead.
        vehicle = Robolectric.buildActivity(VehicleInfoActivity.class,
                vehicleIntent.putExtra("carPlate", "BG123AA").putExtra("carCategory", 0)).setup().get();
        vehicle.findViewById(R.id.d0).performClick();
        assertEquals(vehicle.getString(R.string.u0), ShadowToast.getTextOfLatestToast());

        TestSession.waitFor(() -> true);
        // No UpdateUserInfo in the log and unchanged user fields show that none of the five failed
        // attempts reached the backend.
        assertFalse(servers.http().getRequestLog().toString().contains("UpdateUserInfo"));
        assertEquals("Ana", user.firstName);
        assertEquals("0601234567", user.phoneNumber);
    }

    @Test
    public void aSaveCutShortByTheVehicleReloadShowsNoFailure() {
        View view = profile();
        Activity main = (Activity) view.getContext();
        view.findViewById(R.id.p1).performClick();
        // The vehicle intent is kept so that its result can be delivered while the save is in
        // progress.
        Intent vehicle = shadowOf(main).getNextStartedActivityForResult().intent;
        type(view, "Jovana", "Jovic", "0659876543");
        // While the test holds the store's lock, it clicks save, waits until UpdateUserInfo is
        // logged, and delivers the vehicle result, so the reload starts before the block ends.
        synchronized (servers.store()) {
            view.findViewById(R.id.m2).performClick();
            TestSession.waitFor(() -> servers.http().getRequestLog().toString().contains("UpdateUserInfo"));
            shadowOf(main).receiveResult(vehicle, Activity.RESULT_OK, null);
        }
        // After the lock is released, the save must land with first name Jovana and c2 must not be
        // visible.
        TestSession.waitFor(() -> "Jovana".equals(user.firstName) && view.findViewById(R.id.c2).getVisibility() != View.VISIBLE);
        // The g0 toast must not have appeared, so the save cut short by the reload reports no
        // failure.
        assertFalse(ShadowToast.showedToast(view.getContext().getString(R.string.g0)));
    }
}
