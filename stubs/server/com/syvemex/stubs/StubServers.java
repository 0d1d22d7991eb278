// Starts the stand-ins together for tests and for the start command: the HTTP server
// (REST backend + OpenID provider, see StubServer) and the gate controller (see GateController),
// both on loopback only. One shared instance per JVM: start() is idempotent, reset() empties the
// data between tests.
package com.syvemex.stubs;

import java.io.IOException;

public final class StubServers {

    private static StubServers instance;

    private final StubServer http = new StubServer();
    private final GateController gateController = new GateController();

    private StubServers() {
    }

    /** The shared instance, started on stub.port and port 4444 if it was not running. */
    public static synchronized StubServers start() throws IOException {
        if (instance == null) instance = new StubServers();
        if (!instance.http.isRunning()) instance.http.start();
        if (!instance.gateController.isRunning()) instance.gateController.start();
        return instance;
    }

    public StubServer http() {
        return http;
    }

    public BackendStore store() {
        return http.getStore();
    }

    public OpenIdProvider openId() {
        return http.getOpenId();
    }

    public GateController gateController() {
        return gateController;
    }

    /** Empties the backend, the provider and the gate controller. */
    public void reset() {
        http.reset();
        gateController.reset();
    }
}
