/*
 * Sets up the state the gate-screen tests start from. newProcess clears statics as a fresh process
 * would. activate puts an access with one gate into the stub backend and activates it for this
 * device. chooseGate, gateIntent and gateFromList then walk from Landing to the gate list and into
 * the gate screen. gateNetwork fakes the Wi-Fi the gate screen connects to. Tests call newProcess,
 * then activate, then the screen helpers.
 */
package com.syvemex.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.ui.ChooseGateActivity;
import com.syvemex.common.ui.GateAccessActivity;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;
import com.syvemex.common.util.wifi.WiFiManagement;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;

/** Test support for the gate jobs (J6-J10): an activated access and the screens that show it. */
public final class GateTestSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private GateTestSupport() {
    }

    /** As a new process: also forgets the statics the gate screens keep. */
    public static void newProcess() throws ReflectiveOperationException {
        TestSession.newProcess();
        // Helper's fields are static, so values set by an earlier test remain unless they are
        // reset here.
        Helper.debugMode = false;
        Helper.latitude = 0;
        Helper.longitude = 0;
        // The field is private, so reflection is used; it is static, so set(null, ...) writes the
        // class's value.
        Field wifiWasEnabled = WiFiManagement.class.getDeclaredField("wifiWasEnabled");
        wifiWasEnabled.setAccessible(true);
        wifiWasEnabled.set(null, false);
    }

    /** A single access of {@link TestSession#EMAIL} to gate 7 "North", activated on this device. */
    public static BackendStore.Access activate(StubServers servers, boolean enforceQrCodeScan) {
        // An existing R1 access is reused, so a second call in one test adds no duplicate and
        // ignores its enforceQrCodeScan argument.
        BackendStore.Access access = servers.store().getAccess("R1");
        if (access == null) {
            access = servers.store().addAccess("R1", TestSession.EMAIL);
            access.facilityName = "Garage One";
            access.facilityAddress = "1 Main Street";
            access.supportPhone = "+15550100001";
            access.enforceQrCodeScan = enforceQrCodeScan;
            BackendStore.Gate gate = access.addGate(7, "North");
            gate.latitude = 44.8;
            gate.longitude = 20.4;
        }
        Context context = ApplicationProvider.getApplicationContext();
        // A new database on the current application context, since TestSession.newProcess sets
        // Helper.database to null.
        Helper.database = new SQLiteDB(context);
        Configuration conf = Configuration.getInstance(context);
        // Activation goes through the app's own repository against the stub API; a null result
        // fails here rather than in a later screen.
        assertNotNull(new ParkingSpaceAccessRepository(AuthStateManager.getInstance(context), conf.getApiUri(),
                conf.getClientId()).activateAccess("R1", TestSession.EMAIL, Helper.getUniqueId(context)));
        return access;
    }

    /** Landing with the stored access moves on to the gate list. */
    public static ChooseGateActivity chooseGate() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The gate list is built from the Intent that Landing started, so this fails if Landing
        // started nothing.
        return Robolectric.buildActivity(ChooseGateActivity.class, shadowOf(landing).getNextStartedActivity())
                .setup().get();
    }

    /** Taps the first gate row of the list: the gate screen it starts. */
    public static Intent gateIntent(ChooseGateActivity choose) {
        ListView list = choose.findViewById(R.id.h1);
        // Builds the first row view from the adapter and clicks position 0 with id 0, as a tap on
        // that row would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(choose).getNextStartedActivity();
    }

    public static GateAccessActivity gateFromList(ChooseGateActivity choose) {
        return Robolectric.buildActivity(GateAccessActivity.class, gateIntent(choose)).setup().get();
    }

    /** Wi-Fi off; once joined, the phone has 127.0.0.5 on the gate's network, so the gate is 127.0.0.1. */
    public static WifiManager gateNetwork(Activity activity, String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        WifiManager app = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The application's and the activity's WifiManager both get the same connection info, so
        // the result does not depend on which one the screen asks.
        for (WifiManager wifi : new WifiManager[]{app, (WifiManager) activity.getSystemService(Context.WIFI_SERVICE)}) {
            // Wi-Fi starts disabled while the connection info already names the requested network.
            wifi.setWifiEnabled(false);
            shadowOf(wifi).setConnectionInfo(info);
        }
        // Granted so that calls which change the Wi-Fi state pass the permission check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        return app;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not found.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
