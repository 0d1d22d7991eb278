// Stand-in for the gate controller that dialog/ToggleGate reaches over the car park's Wi-Fi when
// the server cannot open a gate: a TCP server on 127.0.0.1, port 4444 (the port ToggleGate always
// sets on util/tcp/TCPClient). TCPClient opens a connection, writes the Base64-decoded open (or
// close) token once and reads a single reply; ToggleGate counts the gate as opened when the Base64
// text of that reply equals the access's getOperationSuccessfulToken() plus a line separator. So a registered
// gate answers its own token with the bytes of its reply token, and any other bytes with "401".
package com.syvemex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GateController {

    /** What the controller did with one token it received. */
    public static class Event {
        public final Date time = new Date();
        /** The registered gate's name, or null for a token no gate knows. */
        public final String gate;
        /** "OPEN", "CLOSE" or "REFUSED". */
        public final String action;

        Event(String gate, String action) {
            this.gate = gate;
            this.action = action;
        }

        @Override
        public String toString() {
            return action + " " + gate;
        }
    }

    private static class Registered {
        String name;
        byte[] open;
        byte[] close;
        byte[] reply;
        boolean isOpen;
    }

    /** A pause this long after the last bytes ends the token. */
    private static final int QUIET_MILLIS = 300;
    private static final byte[] REFUSED = "401".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, Registered> gates = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /**
     * Registers a gate by the Base64 tokens the app holds for it: receiving the decoded open or
     * close token moves the gate and answers with the decoded reply token.
     */
    public synchronized void registerGate(String name, String openTokenBase64, String closeTokenBase64,
                                          String replyTokenBase64) {
        Registered r = new Registered();
        r.name = name;
        r.open = decode(openTokenBase64);
        r.close = decode(closeTokenBase64);
        r.reply = decode(replyTokenBase64);
        gates.put(name, r);
    }

    public synchronized boolean isOpen(String name) {
        Registered r = gates.get(name);
        return r != null && r.isOpen;
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized void reset() {
        gates.clear();
        events.clear();
    }

    /** Starts on 127.0.0.1:4444, the port ToggleGate always uses. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) return;
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 4444));
        serverSocket = socket;
        acceptThread = new Thread(() -> acceptLoop(socket), "stub-gate-controller");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        acceptThread = null;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "stub-gate-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(QUIET_MILLIS);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            long giveUpAt = System.currentTimeMillis() + 10_000L;
            while (System.currentTimeMillis() < giveUpAt) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException quiet) {
                    if (received.size() > 0) {
                        answer(received.toByteArray(), true, out);
                        received.reset();
                    }
                    continue;
                }
                if (n < 0) break;
                received.write(buffer, 0, n);
                if (answer(received.toByteArray(), false, out)) received.reset();
            }
        } catch (IOException ignored) {
        }
    }

    /** Answers a complete token; an unknown one only once the sender has paused. */
    private boolean answer(byte[] token, boolean senderPaused, OutputStream out) throws IOException {
        byte[] reply = null;
        synchronized (this) {
            for (Registered r : gates.values()) {
                if (Arrays.equals(token, r.open)) {
                    r.isOpen = true;
                    events.add(new Event(r.name, "OPEN"));
                    reply = r.reply;
                    break;
                }
                if (Arrays.equals(token, r.close)) {
                    r.isOpen = false;
                    events.add(new Event(r.name, "CLOSE"));
                    reply = r.reply;
                    break;
                }
            }
            if (reply == null && senderPaused) {
                events.add(new Event(null, "REFUSED"));
                reply = REFUSED;
            }
        }
        if (reply == null) return false;
        out.write(reply);
        out.flush();
        return true;
    }

    private static byte[] decode(String base64) {
        return base64 == null ? new byte[0] : Base64.getMimeDecoder().decode(base64);
    }
}
