// Starts and stops the stand-ins together for tests and for the start command: the HTTP server
// (REST backend + OpenID provider, see StubServer) and the gate controller (see GateController),
// both on loopback only. One shared instance per JVM: start() is idempotent, reset() empties the
// data between tests. main() runs them until the process is stopped.
package com.syvemex.stubs;

import java.io.IOException;

public final class StubServers {

    private static StubServers instance;

    private final StubServer http = new StubServer();
    private final GateController gateController = new GateController();

    private StubServers() {
    }

    /** The shared instance, started on stub.port and stub.gate.port if it was not running. */
    public static synchronized StubServers start() throws IOException {
        if (instance == null) instance = new StubServers();
        if (!instance.http.isRunning()) instance.http.start();
        if (!instance.gateController.isRunning()) instance.gateController.start();
        return instance;
    }

    /** Stops the shared instance; its data is kept until reset(). */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.http.stop();
        instance.gateController.stop();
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

    public static void main(String[] args) throws Exception {
        StubServers servers = start();
        System.out.println("REST backend and OpenID provider on http://127.0.0.1:" + servers.http.getPort()
                + "/, gate controller on 127.0.0.1:" + servers.gateController.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        Thread.currentThread().join();
    }
}
