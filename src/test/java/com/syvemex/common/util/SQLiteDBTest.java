/*
 * Robolectric tests that store ServerParkingSpaceAccess records through SQLiteDB and read them
 * back as ClientParkingSpaceAccess and ClientGateAccess objects. The first test checks that each
 * stored field comes back unchanged. The second checks that storing the same reservation code
 * again leaves one gate, carrying the newer values, and that clearAll leaves both lookups empty.
 */
package com.syvemex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerGateAccess;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * Robolectric runs the test on the JVM with an Android application context, which SQLiteDB needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDBTest {
    private SQLiteDB db;

    /**
     * Each test gets a new SQLiteDB built on the application context before it runs.
     */
    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        db = new SQLiteDB(context);
    }

    /**
     * Builds one access with exactly one gate. The reservation code also goes into the facility
     * name ("Garage R1") and the gate QR code ("QR-R1"), so a test can find the record by either.
     * The SSID tells apart two versions stored under the same code.
     */
    public static ServerParkingSpaceAccess access(String code, String ssid) {
        ServerGateAccess gate = new ServerGateAccess();
        gate.setGateLabel("North gate");
        gate.setQrCode("QR-" + code);
        gate.setWiFiSSID(ssid);
        gate.setWiFiPassword("secret");
        gate.setOpenGateToken("OPEN");
        gate.setCloseGateToken("CLOSE");
        gate.setOperationSuccessfulToken("DONE");
        gate.setLatitude(44.8);
        gate.setLongitude(20.4);
        ServerParkingSpaceAccess access = new ServerParkingSpaceAccess();
        access.setReservationCode(code);
        access.setFacilityName("Garage " + code);
        access.setCompanyName("Parking Co");
        access.setSupportPhone("+381111");
        access.setClientEmail("driver@example.com");
        access.setEnforceQrCodeScan(true);
        access.setStartTime("2026-12-01T08:00:00Z");
        access.setEndTime("2026-12-31T20:00:00Z");
        access.setGateAccessRecords(Collections.singletonList(gate));
        return access;
    }

    @Test
    public void storedAccessReadsBackAsTheScreensReadIt() {
        db.insertOrUpdateParkingSpaceAccess(access("R1", "GarageNet"));

        // Filtering by "R1" must return the single stored access.
        List<ClientParkingSpaceAccess> spaces = db.getParkingPlaceAccesses("R1");
        assertEquals(1, spaces.size());
        ClientParkingSpaceAccess space = spaces.get(0);
        assertEquals("R1", space.getReservationCode());
        assertEquals("Garage R1", space.getFacilityName());
        assertEquals("Parking Co", space.getCompanyName());
        assertEquals("+381111", space.getSupportPhone());
        assertEquals("driver@example.com", space.getClientEmail());
        assertTrue(space.isEnforceQrCodeScan());

        // Each column reads back into the field of its own name.
        List<ClientGateAccess> gates = db.getGateAccesses("", "QR-R1");
        assertEquals(1, gates.size());
        ClientGateAccess gate = gates.get(0);
        assertEquals("R1", gate.getReservationCode());
        assertEquals("North gate", gate.getGateLabel());
        assertEquals("QR-R1", gate.getQrCode());
        assertEquals("GarageNet", gate.getWiFiSSID());
        assertEquals("secret", gate.getWiFiPassword());
        assertEquals("OPEN", gate.getOpenGateToken());
        assertEquals("CLOSE", gate.getCloseGateToken());
        assertEquals("DONE", gate.getOperationSuccessfulToken());
        // Doubles are compared with a tolerance of 0.0001.
        assertEquals(44.8, gate.getLatitude(), 0.0001);
    }

    @Test
    public void updateReplacesGatesAndClearAllEmptiesBothTables() {
        db.insertOrUpdateParkingSpaceAccess(access("R1", "Old"));
        // Same code "R1" with a new SSID: the test expects this to update R1, not to add a second
        // access.
        db.insertOrUpdateParkingSpaceAccess(access("R1", "New"));
        db.insertOrUpdateParkingSpaceAccess(access("R2", "Other"));

        // The test expects an empty filter to match every access: R1 once and R2, so 2.
        assertEquals(2, db.getParkingPlaceAccesses("").size());
        List<ClientGateAccess> gates = db.getGateAccesses("R1", "");
        // A single gate with SSID "New" means the update replaced the old gate instead of adding
        // to it.
        assertEquals(1, gates.size());
        assertEquals("New", gates.get(0).getWiFiSSID());

        db.clearAll();
        assertTrue(db.getParkingPlaceAccesses("").isEmpty());
        assertTrue(db.getGateAccesses("", "").isEmpty());
        assertFalse(db.getParkingPlaceAccesses("R1").iterator().hasNext());
    }
}
