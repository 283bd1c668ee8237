package com.prirelia.chat;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * One WebSocket connection to the chat server, a thin wrapper around Java-WebSocket's client so it
 * runs on Android and on a plain JVM alike. Callbacks arrive on the socket's own thread; Session
 * moves them to the main thread. A Ws is used once: after a close make a new one.
 */
public final class Ws {

    public interface Listener {
        void onOpen();
        void onText(String text);
        /** Called once, after the connection closed or could not be opened. */
        void onClose(String reason);
    }

    private final String url;
    private final Listener listener;
    private WebSocketClient client;
    /**
     * Set by close(): the caller has let go of this socket, so no callbacks follow; otherwise a
     * late close of a replaced socket would report a newer one as down.
     */
    private volatile boolean closed = false;
    private boolean reported = false;
    /** The last error, used as the close reason when the library gives none. */
    private volatile String lastError = "";

    public Ws(String url, Listener l) {
        this.url = url;
        this.listener = l;
    }

    /** Starts connecting on a background thread and returns at once. */
    public synchronized void connect() {
        if (client != null) return;
        try {
            // 15 s connect timeout, as for media downloads.
            client = new WebSocketClient(new URI(url), new Draft_6455(), null, 15000) {
                @Override public void onOpen(ServerHandshake h) {
                    // close() came before the handshake finished: drop the late connection.
                    if (closed) { close(); return; }
                    listener.onOpen();
                }

                @Override public void onMessage(String text) {
                    if (!closed) listener.onText(text);
                }

                @Override public void onClose(int code, String reason, boolean remote) {
                    // Without a reason from the peer: the last error, else the close code.
                    if (reason == null || reason.isEmpty()) reason = lastError.isEmpty() ? "code " + code : lastError;
                    report(reason);
                }

                // A failure that ends the connection is followed by onClose.
                @Override public void onError(Exception e) {
                    lastError = String.valueOf(e.getMessage());
                }
            };
            // Daemon threads, so a plain JVM program can exit with the socket still up.
            client.setDaemon(true);
            client.connect();
        } catch (Exception e) {
            report(String.valueOf(e.getMessage()));
        }
    }

    public boolean isOpen() {
        WebSocketClient c = client;
        return c != null && !closed && c.isOpen();
    }

    /** Frames sent while not open are dropped. */
    public void send(String text) {
        WebSocketClient c = client;
        if (c == null || closed) return;
        try { c.send(text); } catch (Exception ignored) {}
    }

    public void close() {
        closed = true;
        WebSocketClient c = client;
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    private void report(String reason) {
        synchronized (this) {
            if (reported || closed) return;
            reported = true;
        }
        listener.onClose(reason == null ? "" : reason);
    }
}
