package com.alvonor.alvonor;

import com.alvonor.alvonor.server.RestServer;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs the REST stand-in for tests: one port for the whole run (the app reads its base URL once),
 * fresh seed data for each test that starts it.
 */
public final class TestServer {
    private static RestServer server;

    public static RestServer start() {
        if (server == null) {
            server = RestServer.start(0);
            System.setProperty("alvonor.api", server.baseUrl());
        } else {
            int port = server.port();
            server.stop();
            server = RestServer.start(port);
        }
        return server;
    }

    /** Lets the main looper run posted work (server answers, timers) until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
