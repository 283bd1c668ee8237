/*
 * Runs Http against a local HttpServer whose /api/x handler answers with the status codes queued
 * in answers, or 200 when the queue is empty, and counts every request in hits. Before each test,
 * Http's private static BASES array is fetched by reflection and a copy is saved. Tests overwrite
 * its entries in place and call Http.resetBase. stop copies the saved routes back into the same
 * array, so later tests see the original list.
 */
package com.prirelia.chat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Http's route failover, its single retry of a 5xx, and its API errors, against a local fake. */
public class HttpTest {
    private HttpServer server;
    private final List<Integer> answers = new ArrayList<>();
    private int hits;
    private String[] bases, saved;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, and live() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/x", ex -> {
            int code;
            // The server handles requests on its own threads, so the queue and the counter are
            // updated under the test object's lock.
            synchronized (this) { hits++; code = answers.isEmpty() ? 200 : answers.remove(0); }
            byte[] body = (code == 200 ? "{\"ok\":true}" : "{\"detail\":\"坏了" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        Field f = Http.class.getDeclaredField("BASES");
        f.setAccessible(true);
        bases = (String[]) f.get(null);
        saved = bases.clone();
    }

    @After public void stop() {
        System.arraycopy(saved, 0, bases, 0, bases.length);
        Http.resetBase();
        server.stop(0);
    }

    private String live() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Test public void networkFailureMovesToTheNextRoute() throws Exception {
        bases[0] = "http://127.0.0.1:1"; bases[1] = live(); bases[2] = "http://127.0.0.1:1";
        Http.resetBase();
        assertEquals("{\"ok\":true}", Http.get("/api/x", ""));
        assertEquals(1, Http.baseIndex());
        assertEquals(live(), Http.BASE);
    }

    @Test public void allRoutesDownFails() {
        bases[0] = bases[1] = bases[2] = "http://127.0.0.1:1";
        Http.resetBase();
        // An ApiError would mean that some server replied, so only a different exception lets the
        // test pass.
        try { Http.get("/api/x", ""); fail(); } catch (Http.ApiError e) { fail("no server answered"); } catch (Exception expected) {}
    }

    @Test public void serverErrorIsRetriedOnceClientErrorIsNot() throws Exception {
        bases[0] = bases[1] = bases[2] = live();
        Http.resetBase();
        // Trace: 503 and then the default 200 make 2 hits. 500 then 502 fails after the single
        // retry with the second status, making 4 hits. 404 is not retried, making 5 hits.
        answers.add(503);
        assertEquals("{\"ok\":true}", Http.post("/api/x", "{}", "t"));
        assertEquals(2, hits);

        answers.add(500); answers.add(502);
        try { Http.get("/api/x", "t"); fail(); } catch (Http.ApiError e) { assertEquals(502, e.status); assertEquals("坏了502", e.detail); }
        assertEquals(4, hits);

        answers.add(404);
        try { Http.get("/api/x", "t"); fail(); } catch (Http.ApiError e) { assertEquals(404, e.status); }
        assertEquals(5, hits);
    }
}
