/*
 * Tests the gate dialog of GateAccessActivity. The setup activates an access, opens the gate
 * screen from the list and prepares the gate's Wi-Fi network through GateTestSupport. Each tap on
 * J opens a dialog whose request is answered by the stub backend. Refusals show their text in j3.
 * Error answers for an offline gate make the phone use the gate's network and a TCP exchange with
 * the stub gate controller. Between retries the tests change fields of the store's access and gate
 * objects, and the recorded answers change with them.
 */
package com.syvemex.common.dialog;

import static com.syvemex.common.GateTestSupport.activate;
import static com.syvemex.common.GateTestSupport.chooseGate;
import static com.syvemex.common.GateTestSupport.gateFromList;
import static com.syvemex.common.GateTestSupport.gateNetwork;
import static com.syvemex.common.GateTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;

import com.syvemex.common.GateTestSupport;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.GateAccessActivity;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** ToggleGate's handling of the server's answers and of the TCP exchange with the gate controller. */
@RunWith(RobolectricTestRunner.class)
public class ToggleGateTest {
    private StubServers servers;
    /**
     * access and gate are the store's own objects, so assigning their fields changes how the next
     * request is answered.
     */
    private BackendStore.Access access;
    private BackendStore.Gate gate;
    private GateAccessActivity screen;
    private WifiManager wifi;

    @Before
    public void openTheGateScreen() throws Exception {
        GateTestSupport.newProcess();
        servers = TestSession.servers();
        access = activate(servers, false);
        gate = access.gates.get(0);
        screen = gateFromList(chooseGate());
        // The returned WifiManager is the one the tests later check: the gate's network must be
        // forgotten, and Wi-Fi switched off when the dialog closes.
        wifi = gateNetwork(screen, gate.wiFiSSID);
    }

    private Dialog tapGate() {
        screen.findViewById(R.id.J).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void waitForDetail(Dialog dialog, int text) {
        // The dialog is reused across retries. Visibility of j3 alone would match the previous
        // answer, so its text must also equal the expected string.
        TestSession.waitFor(() -> dialog.findViewById(R.id.j3).getVisibility() == View.VISIBLE
                && text(dialog, R.id.j3).equals(screen.getString(text)));
    }

    /** Queues one more connection on a server that never accepts; false once the queue is full. */
    private static boolean connects(ServerSocket server, List<Socket> queued) throws IOException {
        // The socket is recorded before connecting, so a socket whose connect timed out is still
        // closed by the caller's finally block.
        Socket socket = new Socket();
        queued.add(socket);
        try {
            // The server never calls accept, so connects succeed only while the listen backlog has
            // room. Once it is full, the 300 ms timeout ends the loop.
            socket.connect(server.getLocalSocketAddress(), 300);
            return true;
        } catch (SocketTimeoutException queueFull) {
            return false;
        }
    }

    @Test
    public void refusalsShowTheirTextAndAnyOtherAnswerOpensOverWifiAndTcp() {
        // A start one hour in the future gives the first recorded answer, TimeNotValid, shown as
        // G1.
        access.startTime = new Date(System.currentTimeMillis() + 3600_000L);
        Dialog dialog = tapGate();
        waitForDetail(dialog, R.string.G1);

        // Start moved back to the epoch and a 50 m geofence give GeoFenceNotValid, shown as r0.
        access.startTime = new Date(0);
        gate.geofenceMeters = 50;
        dialog.findViewById(R.id.u).performClick();
        waitForDetail(dialog, R.string.r0);

        gate.geofenceMeters = 0;
        // Group 9 with capacity 0 gives AccessGroupFull, shown as b.
        servers.store().addAccessGroup(9, "Level -1").capacity = 0;
        access.accessGroupId = 9;
        dialog.findViewById(R.id.u).performClick();
        waitForDetail(dialog, R.string.b);

        // the server cannot reach the gate: asked twice, then the phone joins the gate's network
        access.accessGroupId = 0;
        gate.online = false;
        // The gate's three tokens are registered under the name North, so the controller's event
        // list records one OPEN North.
        servers.gateController().registerGate("North", gate.openGateToken, gate.closeGateToken, gate.operationSuccessfulToken);
        dialog.findViewById(R.id.u).performClick();
        TestSession.waitFor(() -> text(dialog, R.id.W2).equals(screen.getString(R.string.p0)));
        assertTrue(servers.gateController().isOpen("North"));
        assertEquals("[OPEN North]", servers.gateController().getEvents().toString());
        List<String> answers = new ArrayList<>();
        for (BackendStore.GateEvent e : servers.store().getGateEvents()) answers.add(e.answer);
        // Five answers in order: three refusals from the three earlier taps, then two Error
        // answers for the offline gate.
        assertEquals("[TimeNotValid, GeoFenceNotValid, AccessGroupFull, Error, Error]", answers.toString());
        // the gate's network is forgotten once it has answered
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // Configured SSIDs are stored in double quotes, so the bare name is wrapped before
            // comparing.
            assertFalse(network.SSID.equals('"' + gate.wiFiSSID + '"'));
        }
        assertTrue(wifi.isWifiEnabled());

        // Clicking p switches Wi-Fi off, dismisses the dialog and leaves drawable d on J.
        dialog.findViewById(R.id.p).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.d, shadowOf(((ImageView) screen.findViewById(R.id.J)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void tcpExchangeOutcomes() throws Exception {
        // With the gate offline and nothing registered at the controller, the exchange is recorded
        // as REFUSED null, and the dialog shows U1.
        gate.online = false;
        // a reply other than the gate's success token
        Dialog dialog = tapGate();
        waitForDetail(dialog, R.string.U1);
        assertEquals("[REFUSED null]", servers.gateController().getEvents().toString());
        dialog.findViewById(R.id.p).performClick();

        // nothing listens: the user is asked to join the network by hand, its password copied
        servers.gateController().stop();
        try {
            Dialog manual = tapGate();
            TestSession.waitFor(() -> manual.findViewById(R.id.s).getVisibility() == View.VISIBLE);
            assertEquals(gate.wiFiSSID, text(manual, R.id.z3));
            // The clipboard's first item must equal the gate's Wi-Fi password exactly.
            ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(gate.wiFiPassword, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            manual.findViewById(R.id.p).performClick();

            // the controller takes the connection but never answers: the read gives up
            try (ServerSocket silent = new ServerSocket()) {
                // setReuseAddress before bind lets port 4444 on loopback be bound again right
                // after the stub controller and each test socket release it.
                silent.setReuseAddress(true);
                silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 4444));
                Dialog unanswered = tapGate();
                // Only the visibility of s is checked here, not any detail text.
                TestSession.waitFor(() -> unanswered.findViewById(R.id.s).getVisibility() == View.VISIBLE);
                unanswered.findViewById(R.id.p).performClick();
            }

            // the controller takes no connection: the connection times out
            List<Socket> queued = new ArrayList<>();
            try (ServerSocket full = new ServerSocket()) {
                full.setReuseAddress(true);
                // A backlog of 1 keeps the number of queued connections small before connects
                // start timing out.
                full.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 4444), 1);
                while (connects(full, queued)) assertTrue(queued.size() < 10);
                Dialog timeout = tapGate();
                // A connect that times out shows D0 in j3, and s is visible as in the case where
                // nothing listens.
                waitForDetail(timeout, R.string.D0);
                assertEquals(View.VISIBLE, timeout.findViewById(R.id.s).getVisibility());
            } finally {
                // Every queued client socket is closed whether or not the assertions passed.
                for (Socket s : queued) s.close();
            }
        } finally {
            // StubServers.start runs in finally, so the stop above does not outlast this test even
            // when an assertion fails.
            StubServers.start();
        }
    }
}
