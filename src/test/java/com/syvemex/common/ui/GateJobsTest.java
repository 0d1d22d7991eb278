/*
 * Drives the gate screens through choosing a gate from a list, opening it after location or QR
 * checks, showing access status, navigating and calling, and leaving or losing the access. Each
 * test activates an access in the servers' store through GateTestSupport.activate and builds
 * ChooseGateActivity and GateAccessActivity with Robolectric. Results are then read from shadows
 * (started intents, toasts and the latest dialog) and from gate events recorded in the store. A
 * gate counts as opened only when a ToggleGate dialog with the p0 text appears, its p view is
 * clicked and J shows drawable d. After an access ends, the tests check that Helper's database no
 * longer holds stored accesses.
 */
package com.syvemex.common.ui;

import static com.syvemex.common.GateTestSupport.activate;
import static com.syvemex.common.GateTestSupport.chooseGate;
import static com.syvemex.common.GateTestSupport.gateFromList;
import static com.syvemex.common.GateTestSupport.gateIntent;
import static com.syvemex.common.GateTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.GateTestSupport;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.dialog.InfoDialog;
import com.syvemex.common.dialog.ToggleGate;
import com.syvemex.common.util.Helper;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6-J10 from their start screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateJobsTest {
    /**
     * Application context used to grant or deny permissions and to resolve expected strings.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private StubServers servers;

    @Before
    public void newProcess() throws Exception {
        GateTestSupport.newProcess();
        // Taken after newProcess so that the servers belong to the fresh session.
        servers = TestSession.servers();
    }

    private static void waitForOpened(Activity screen) {
        // Polls because the gate request finishes asynchronously. Both the dialog type and its W2
        // text must match, so a ToggleGate showing another message does not count.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ToggleGate
                && text(ShadowDialog.getLatestDialog(), R.id.W2).equals(screen.getString(R.string.p0)));
        // After dismissing with p, this checks that J's image was created from drawable d, so the
        // screen itself reflects the opened state.
        ShadowDialog.getLatestDialog().findViewById(R.id.p).performClick();
        assertEquals(R.drawable.d, shadowOf(((ImageView) screen.findViewById(R.id.J)).getDrawable()).getCreatedFromResId());
    }

    private static Intent scan(Activity screen, String code) {
        ShadowActivity shadow = shadowOf(screen);
        // Expects the previous click to have started FullScannerActivity. The code is fed back
        // under the "QRCode" extra, and whatever the screen starts in response is returned, or
        // null if it starts nothing.
        Intent scanner = shadow.getNextStartedActivity();
        assertEquals(FullScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("QRCode", code));
        return shadow.getNextStartedActivity();
    }

    /** The user allows location at the screen's prompt. */
    private static LocationManager allowLocation(Activity screen) {
        // Answers the screen's last permission request both in the shadow application and through
        // the callback. Two GRANTED entries are passed, matching a request for two permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The screen registers itself as a location listener once permission is granted. The
        // returned manager lets tests feed locations and later check that the listener was
        // removed.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(screen));
        return locations;
    }

    @Test
    public void j6OpensTheGateChosenFromTheListAndWarnsOfTheDistance() {
        activate(servers, false);
        ActivityController<ChooseGateActivity> chooser = Robolectric.buildActivity(ChooseGateActivity.class).setup();
        ChooseGateActivity choose = chooser.get();
        LocationManager chooserLocations = allowLocation(choose);
        ListView list = choose.findViewById(R.id.h1);
        // Builds the first row straight from the adapter, so its three text fields are checked
        // without layout or scrolling.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Garage One", ((TextView) row.findViewById(R.id.gate_access_facility)).getText().toString());
        assertEquals("North", ((TextView) row.findViewById(R.id.gate_access_gate_label)).getText().toString());
        assertEquals("1 Main Street", ((TextView) row.findViewById(R.id.gate_access_address)).getText().toString());

        // With location denied again, the gate screen has to request it, and allowLocation below
        // answers that new request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<GateAccessActivity> gate = Robolectric.buildActivity(GateAccessActivity.class, gateIntent(choose)).setup();
        GateAccessActivity screen = gate.get();
        assertEquals("North", text(screen, R.id.U2));
        // Worked number: this point is 0.001 degrees of latitude north of the gate at 44.8, 20.4
        // seen in j9's maps link. That is about 111 m, the distance the toast reports.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.801);
        here.setLongitude(20.4);
        LocationManager locations = allowLocation(screen);
        shadowOf(locations).simulateLocation(here);
        // Idling the main looper delivers the simulated location before the click.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.J).performClick();
        // At 111 m the screen only warns with a toast, and the gate still opens next.
        assertEquals(screen.getString(R.string.Y) + " 111m", ShadowToast.getTextOfLatestToast());
        waitForOpened(screen);
        BackendStore.GateEvent event = servers.store().getGateEvents().get(0);
        // The store records one event per opening, here reservation R1, gate 7 and answer OK.
        assertEquals("R1 7 OK", event.reservationCode + " " + event.gateId + " " + event.answer);

        // closed screens stop listening
        gate.destroy();
        chooser.destroy();
        // Both listeners must be gone after destroy, which is checked with the managers obtained
        // earlier.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(screen));
        assertFalse(shadowOf(chooserLocations).getLocationUpdateListeners().contains(choose));
    }

    @Test
    public void j7ScanningTheGatesQrCodeOpensIt() {
        BackendStore.Gate gate = activate(servers, true).gates.get(0);
        // Granted before scanning, since scan expects the scanner activity to be the next one
        // started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ChooseGateActivity choose = chooseGate();

        // single access: the gate screen asks for the gate's code before it opens
        GateAccessActivity screen = gateFromList(choose);
        screen.findViewById(R.id.J).performClick();
        // An unknown code gives the V1 toast and no ToggleGate, so the gate is not opened.
        scan(screen, "GATE-UNKNOWN");
        assertEquals(app.getString(R.string.V1), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ToggleGate);
        screen.findViewById(R.id.J).performClick();
        // The retry uses the gate's own qrCode and must reach the opened state.
        scan(screen, gate.qrCode);
        waitForOpened(screen);

        // from the list: an unknown code is refused, the gate's code opens its screen and the gate
        choose.findViewById(R.id.L).performClick();
        scan(choose, "GATE-UNKNOWN");
        assertEquals(app.getString(R.string.V1), ShadowToast.getTextOfLatestToast());
        choose.findViewById(R.id.L).performClick();
        // From the list, a matching code starts GateAccessActivity with openGate true and finishes
        // the chooser. Building that intent then opens the gate without another click.
        Intent next = scan(choose, gate.qrCode);
        assertTrue(next.getBooleanExtra("openGate", false));
        assertTrue(choose.isFinishing());
        waitForOpened(Robolectric.buildActivity(GateAccessActivity.class, next).setup().get());
        // Two events are expected, one from each successful scan, because the unknown codes add
        // none.
        assertEquals(2, servers.store().getGateEvents().size());
    }

    @Test
    public void j8ShowsTheAccessStatusOrThatTheRequestFailed() {
        BackendStore.Access access = activate(servers, false);
        // The info dialog's available-spaces text is formatted from this group's capacity of 5, so
        // the access is moved into group 9.
        servers.store().addAccessGroup(9, "Level -1").capacity = 5;
        access.accessGroupId = 9;
        ChooseGateActivity choose = chooseGate();
        choose.findViewById(R.id.A).performClick();
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_available_spaces, 5), text(info, R.id.info_available_spaces));
        // info_not_entered is expected because no entry has been recorded for this access.
        assertEquals(app.getString(R.string.info_not_entered), text(info, R.id.info_entered));

        // Switching to a reservation code not set up in the store makes the next status request
        // fail, which shows the g0 toast.
        access.reservationCode = "R-GONE";
        choose.findViewById(R.id.A).performClick();
        TestSession.waitFor(() -> app.getString(R.string.g0).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j9NavigatesToTheGateAndCallsTheFacility() {
        activate(servers, false);
        GateAccessActivity screen = gateFromList(chooseGate());
        screen.findViewById(R.id.I).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The source is 0.0,0.0 because no location has been delivered in this test, and the
        // destination is the gate's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=0.0,0.0&daddr=44.8,20.4", maps.getDataString());
        screen.findViewById(R.id.C).performClick();
        assertEquals("tel:+15550100001", shadowOf(screen).getNextStartedActivity().getDataString());

        // no dialer: the number is shown
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.C).performClick();
        assertEquals(app.getString(R.string.B1) + ": +15550100001", text(ShadowDialog.getLatestDialog(), R.id.W2));
    }

    @Test
    public void j10LeavingSingleAccessClearsTheDeviceAndReturnsToLanding() {
        activate(servers, false);
        ChooseGateActivity choose = chooseGate();
        GateAccessActivity screen = gateFromList(choose);
        // Leaving is tried from the gate screen first, while the chooser is still open, and then
        // from the chooser.
        for (Activity leaving : new Activity[]{screen, choose}) {
            leaving.findViewById(R.id.M).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.p), text(confirm, R.id.W2));
            // Confirming with r must clear the stored parking and gate accesses, start
            // LandingActivity and finish the screen.
            confirm.findViewById(R.id.r).performClick();
            assertEquals(LandingActivity.class.getName(), shadowOf(leaving).getNextStartedActivity().getComponent().getClassName());
            assertTrue(leaving.isFinishing());
            assertTrue(Helper.database.getParkingPlaceAccesses("").isEmpty());
            assertTrue(Helper.database.getGateAccesses("", "").isEmpty());
            // Re-activates so the next screen in the loop still has an access to leave.
            activate(servers, false);
        }
    }

    @Test
    public void resumingAfterTheAccessWasCancelledReturnsToLanding() {
        BackendStore.Access access = activate(servers, false);
        ActivityController<ChooseGateActivity> choose = Robolectric.buildActivity(ChooseGateActivity.class).setup();
        ActivityController<GateAccessActivity> screen = Robolectric.buildActivity(GateAccessActivity.class,
                gateIntent(choose.get())).setup();
        // The access is cancelled only in the store, so each screen must notice it when paused and
        // resumed.
        access.cancelled = true;
        for (ActivityController<? extends Activity> controller : new ActivityController<?>[]{screen, choose}) {
            controller.pause().resume();
            ShadowActivity shadow = shadowOf(controller.get());
            TestSession.waitFor(() -> controller.get().isFinishing());
            boolean landing = false;
            // Drains every started intent, since a screen may start others besides landing. Only
            // one of them needs to be LandingActivity.
            for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
                landing |= next.getComponent() != null
                        && LandingActivity.class.getName().equals(next.getComponent().getClassName());
            }
            assertTrue(landing);
            assertTrue(Helper.database.getParkingPlaceAccesses("").isEmpty());
        }
    }
}
