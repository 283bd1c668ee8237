package com.prirelia.chat;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local chat cache: conversations, messages, contacts and the outbox as small
 * JSON files. Each conversation's message file keeps only its most recent
 * messages. Wiped by clear().
 */
final class Store {
    /**
     * Under the app-private files dir; clear() empties it but keeps the directory.
     */
    private static final String DIR = "chatcache";
    /**
     * With 200 messages, only indices 120–199 are written.
     */
    private static final int MSG_LIMIT = 80; // recent messages kept per conversation
    /** One writer thread, so cache writes land one at a time and in the order they were made. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    /** Raised by clear(), so cache writes queued before it are dropped. */
    private static int generation;

    private Store() {}

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static synchronized void write(Context c, String name, String json) {
        File d = dir(c);
        // Written to .tmp first, so a failed write leaves the previous file in place.
        File tmp = new File(d, name + ".tmp");
        File dst = new File(d, name);
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(json.getBytes("UTF-8")); }
            // If the old file cannot be deleted, the rename is skipped and the old content stays.
            if (!dst.exists() || dst.delete()) tmp.renameTo(dst); // replace the old file
        } catch (Exception ignored) {}
    }

    // Cache writes run on a background thread.
    private static synchronized void writeAsync(Context c, final String name, final String json) {
        // The application context, so the writer thread holds no Activity.
        final Context app = c.getApplicationContext();
        final int gen = generation;
        WRITER.execute(new Runnable() {
            public void run() { synchronized (Store.class) { if (gen == generation) write(app, name, json); } }
        });
    }

    private static String read(Context c, String name) {
        File f = new File(dir(c), name);
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            // Decodes only the bytes actually read.
            return new String(buf, 0, off, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---------- conversation list ----------

    static void saveConversations(Context c, List<Object> convs) {
        if (convs == null) return;
        writeAsync(c, "conversations.json", Json.write(convs));
    }

    static List<Object> conversations(Context c) {
        try {
            // A missing or unparsable file gives an empty list instead of an exception.
            return Json.arr(Json.parse(read(c, "conversations.json")));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ---------- contacts ----------

    static void saveContacts(Context c, Map<String, Object> contacts) {
        if (contacts == null) return;
        writeAsync(c, "contacts.json", Json.write(contacts));
    }

    static Map<String, Object> contacts(Context c) {
        try {
            return Json.obj(Json.parse(read(c, "contacts.json")));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    // ---------- messages (capped window per conversation) ----------
    // File format: {"peer_read": <id>, "messages": [...]}.

    static void saveMessages(Context c, long convId, List<Object> msgs, long peerRead) {
        if (msgs == null) return;
        int from = Math.max(0, msgs.size() - MSG_LIMIT);
        // Copied so the written document holds no view into the caller's list.
        ArrayList<Object> recent = new ArrayList<>(msgs.subList(from, msgs.size()));
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("peer_read", peerRead);
        doc.put("messages", recent);
        writeAsync(c, "msgs-" + convId + ".json", Json.write(doc));
    }

    static Map<String, Object> messages(Context c, long convId) {
        try {
            return Json.obj(Json.parse(read(c, "msgs-" + convId + ".json")));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    // ---------- offline outbox ----------

    static void saveOutbox(Context c, List<Object> items) {
        // always persisted (even when empty) so a sent message
        // actually disappears from the local queue
        // Written synchronously: enqueue reads the queue back at once, and a pending async write
        // would drop the item queued just before.
        write(c, "outbox.json", Json.write(items != null ? items : new ArrayList<>()));
    }

    static List<Object> outbox(Context c) {
        try {
            return Json.arr(Json.parse(read(c, "outbox.json")));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ---------- maintenance ----------

    static void removeMessages(Context c, long convId) {
        File f = new File(dir(c), "msgs-" + convId + ".json");
        // Deleted synchronously, unlike the async writes.
        if (f.exists()) f.delete();
    }

    static synchronized void clear(Context c) {
        generation++;
        File[] files = dir(c).listFiles();
        // Also removes leftover .tmp files.
        if (files != null) for (File f : files) f.delete();
    }
}
