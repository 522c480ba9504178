package com.syronor.knowction;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syronor.knowction.stubserver.StubServer;

import java.util.concurrent.Callable;

/**
 * One stub server per Robolectric sandbox (each loads its own copy of this class), and a wait that
 * runs the main looper while network replies arrive. ApiClient keeps the base URL it was built with,
 * so each test's app starts by pointing it at this sandbox's server (TestMainApplication). ApiClient
 * also keeps its cookies across tests, so each test starts with every session dropped: the app signs
 * in again with the user it stores.
 */
public class TestServer {

    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            server = new StubServer(0).start();
        }
        System.setProperty("knowction.api", server.baseUrl());
        server.expireSessions();
        return server;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
