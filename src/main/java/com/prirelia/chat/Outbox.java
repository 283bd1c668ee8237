package com.prirelia.chat;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side outbox: a text message is queued locally first and a
 * background flush uploads it, so a message survives a connection that
 * drops around the moment it was sent.
 */
final class Outbox {
    private static final int LIMIT = 50;       // backpressure (queue is for brief disconnect windows, not long offline storage)
    private static boolean flushing;

    private Outbox() {}

    /** Write to disk synchronously. */
    static synchronized void enqueue(Context ctx, long convId, String text, String meta, String clientId) {
        // Each call reads the stored queue, appends the new item, trims it and writes it back in
        // full.
        List<Object> box = Store.outbox(ctx);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("client_id", clientId);
        item.put("conv_id", convId);
        item.put("type", "text");
        item.put("content", text);
        // A null or blank meta is stored as an empty JSON object, so the flush always has an
        // object to write.
        item.put("meta", Json.parse(meta == null || meta.trim().isEmpty() ? "{}" : meta));
        // Stored in seconds, not milliseconds.
        item.put("created_at", System.currentTimeMillis() / 1000);
        box.add(item);
        while (box.size() > LIMIT) box.remove(0);
        Store.saveOutbox(ctx, box);
    }

    /** Drops every queued message of the given conversation. */
    static synchronized void removeConv(Context ctx, long convId) {
        List<Object> box = Store.outbox(ctx);
        boolean changed = false;
        for (Iterator<Object> it = box.iterator(); it.hasNext(); ) {
            if (Json.num(Json.obj(it.next()).get("conv_id")) == convId) { it.remove(); changed = true; }
        }
        // The queue is written back only when at least one item was removed.
        if (changed) Store.saveOutbox(ctx, box);
    }

    /** Drain whatever is queued via the send API on a background thread. */
    static synchronized void flushAsync(final Context ctx) {
        // The flushing flag allows only one upload thread at a time. The check and the set both
        // happen under the class lock, and the worker clears the flag in its finally block.
        if (flushing) return;
        final List<Object> box = Store.outbox(ctx);
        // When the queue is empty or the user is not logged in, no thread is started and the flag
        // stays false.
        if (box.isEmpty() || !Session.loggedIn()) return;
        flushing = true;
        // The worker holds the application context, not the caller's context.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Items are sent oldest first. Because a failure stops the loop, later messages
                // never go out ahead of an earlier unsent one.
                for (Iterator<Object> it = box.iterator(); it.hasNext(); ) {
                    Map<String, Object> item = Json.obj(it.next());
                    try {
                        // The stored client_id is sent again on every retry of the same item.
                        Map<String, Object> resp = Api.send(Session.token, Json.num(item.get("conv_id")),
                                Json.str(item.get("type")), Json.str(item.get("content")),
                                Json.write(item.get("meta")), Json.str(item.get("client_id")));
                        it.remove();
                        // Removed from disk immediately—a crash mid-loop can at worst repeat the
                        // current item. The stored queue is read again under the class lock, so
                        // messages queued or conversations removed meanwhile are kept.
                        synchronized (Outbox.class) {
                            List<Object> now = Store.outbox(app);
                            for (Iterator<Object> j = now.iterator(); j.hasNext(); )
                                if (Json.str(Json.obj(j.next()).get("client_id")).equals(Json.str(item.get("client_id")))) j.remove();
                            Store.saveOutbox(app, now);
                        }
                        Map<String, Object> real = Json.obj(resp.get("message"));
                        // Listeners are notified only when the response includes a message object.
                        if (!real.isEmpty()) Session.emit("outbox_sent", real);
                    } catch (Exception e) {
                        break; // still unreachable; the rest of the queue waits for the next attempt
                    }
                }
            } finally { flushing = false; }
        } }, "outbox-flush").start();
    }
}
