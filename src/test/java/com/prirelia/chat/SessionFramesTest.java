/*
 * Tests Session's socket handling against a local Java-WebSocket server that plays the chat
 * server's side. startFake picks a free port, starts that server, points all three entries of
 * Http's private BASES array at it, and connects Session with token "tk" and uid 7. stopFake
 * undoes each of these steps. Frames the app sends collect in fromApp, and event types Session
 * reports to listeners collect in events, so each test sends frames through conn and waits on
 * those lists.
 */
package com.prirelia.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session's handling of the socket's frames, against a fake server that Http's route bases point at. */
public class SessionFramesTest extends AppTestBase {
    private WebSocketServer fake;
    /**
     * Set on the server's thread when the app connects and read by the test thread, hence
     * volatile.
     */
    private volatile WebSocket conn;
    private volatile boolean listening;
    private final List<String> fromApp = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();
    /**
     * Records only each event's type; its data is dropped.
     */
    private final Session.Ev ev = (t, d) -> events.add(t);
    private String[] bases, saved;

    @Before public void startFake() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, which is closed again so the fake server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        fake = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override public void onOpen(WebSocket c, ClientHandshake h) { conn = c; }
            @Override public void onClose(WebSocket c, int code, String r, boolean remote) {}
            @Override public void onMessage(WebSocket c, String m) { fromApp.add(m); }
            @Override public void onError(WebSocket c, Exception e) {}
            @Override public void onStart() { listening = true; }
        };
        fake.start();
        waitFor("the fake server", () -> listening);
        // BASES is changed in place through reflection after saving a copy, so stopFake can copy
        // the originals back; resetBase follows each change.
        Field f = Http.class.getDeclaredField("BASES");
        f.setAccessible(true);
        bases = (String[]) f.get(null);
        saved = bases.clone();
        bases[0] = bases[1] = bases[2] = "http://127.0.0.1:" + port;
        Http.resetBase();
        Session.token = "tk"; Session.uid = 7;
        Session.addListener(ev);
        Session.connect();
        // Setup completes only once the fake server holds a connection and Session reports itself
        // connected.
        waitFor("the app's socket", () -> conn != null && Session.connected());
    }

    @After public void stopFake() throws Exception {
        Session.removeListener(ev);
        // multiSwitching is static, so it is reset here to keep one test's setting out of the
        // next.
        Session.multiSwitching = false;
        Session.disconnect();
        System.arraycopy(saved, 0, bases, 0, bases.length);
        Http.resetBase();
        fake.stop(1000);
    }

    private Notification shown(long conv) {
        idle();
        // The notification is looked up by tag = conversation id and id = conv % 100000 + 1, so
        // conversation 5 gives tag "5", id 6. idle() first lets work posted to the main looper
        // run.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(String.valueOf(conv), (int) (conv % 100000) + 1);
    }

    /**
     * Builds a text msg frame for conversation 5 from the given sender; uid 7 is this session's
     * own user.
     */
    private static String msg(long sender, String nick) {
        return "{\"t\":\"msg\",\"message\":{\"id\":1,\"conv_id\":5,\"sender_id\":" + sender
                + ",\"sender\":{\"nickname\":\"" + nick + "\"},\"type\":\"text\",\"content\":\"你好\"}}";
    }

    @Test public void pingIsAnsweredAndNotPassedOn() {
        conn.send("{\"t\":\"ping\"}");
        conn.send("{\"t\":\"typing\",\"conv_id\":5}");
        // Ping must be answered with exactly this pong frame and not reported to listeners; the
        // typing frame sent after it shows the ping was already handled.
        waitFor("pong and the typing event", () -> fromApp.contains("{\"t\":\"pong\"}") && events.contains("typing"));
        assertFalse(events.contains("ping"));
    }

    @Test public void onlyMyOwnReadReceiptClearsTheBadge() {
        conn.send(msg(7, "我"));                           // my own message from another device: no alert
        conn.send(msg(9, "小王"));
        conn.send(msg(9, "小王"));
        // All three msg frames reach listeners, including the own one, but only the two from uid 9
        // count toward the notification, so its number is 2.
        waitFor("two messages", () -> events.stream().filter("msg"::equals).count() == 3);
        Notification n = shown(5);
        assertEquals("小王", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.number);

        conn.send("{\"t\":\"read\",\"conv_id\":5,\"user_id\":9}");   // the peer read it
        waitFor("the peer's receipt", () -> events.contains("read"));
        // A receipt from the peer leaves the notification in place, while one carrying the own uid
        // clears it; the next message restarts the count at 1.
        assertNotNull(shown(5));
        conn.send("{\"t\":\"read\",\"conv_id\":5,\"user_id\":7}");   // I read it on another device
        waitFor("my receipt", () -> events.stream().filter("read"::equals).count() == 2);
        assertNull(shown(5));
        conn.send(msg(9, "小王"));
        waitFor("a new message", () -> events.stream().filter("msg"::equals).count() == 4);
        assertEquals(1, shown(5).number);
    }

    @Test public void connectingTwiceLeavesOneSocket() throws Exception {
        Session.disconnect();
        Session.connect();
        // Two connect calls in a row must still leave one connection on the server, and a
        // broadcast typing frame must be reported once; the sleep gives a second socket time to
        // deliver a duplicate.
        Session.connect();                                 // the first one is still connecting
        waitFor("one socket", () -> Session.connected() && fake.getConnections().size() == 1);
        fake.broadcast("{\"t\":\"typing\",\"conv_id\":5}");
        waitFor("the frame", () -> events.contains("typing"));
        Thread.sleep(300);
        idle();
        assertEquals(1, events.stream().filter("typing"::equals).count());
    }

    @Test public void logoutFrameEndsTheSessionUnlessSwitchingDevices() {
        // While multiSwitching is set, a logout frame is ignored and the token stays; the typing
        // frame sent after it proves the logout had already been processed.
        Session.multiSwitching = true;
        conn.send("{\"t\":\"logout\"}");
        conn.send("{\"t\":\"typing\",\"conv_id\":5}");
        waitFor("the next frame", () -> events.contains("typing"));
        assertEquals("tk", Session.token);

        Session.multiSwitching = false;
        conn.send("{\"t\":\"logout\"}");
        // With the flag cleared, logout starts LoginActivity, clears the login state, uid and the
        // token in the "session" preferences, and is not passed to listeners.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(Session.loggedIn());
        assertEquals(0, Session.uid);
        assertTrue(app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        assertFalse(events.contains("logout"));
    }
}
