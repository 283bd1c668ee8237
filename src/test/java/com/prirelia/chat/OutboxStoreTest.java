/*
 * Checks the local Store cache and the Outbox queue directly with plain maps, without any screen.
 * The cache test saves 200 messages and expects the newest 80 kept along with the peer-read mark.
 * The queue test overfills the outbox past its cap and then drops one conversation. The flush test
 * mixes a real direct conversation with one the server refuses, to show that sending stops at the
 * first refusal and keeps that item and everything after it, including one enqueued during the
 * flush.
 */
package com.prirelia.chat;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The local cache's message window and the offline outbox's queue and flush. */
public class OutboxStoreTest extends AppTestBase {

    /**
     * Joins each item's content with spaces, e.g. "一 二" for two messages, so order can be compared
     * as one string.
     */
    private static String contents(List<Object> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) sb.append(Json.str(Json.obj(o).get("content"))).append(' ');
        return sb.toString().trim();
    }

    @Test public void messageCacheKeepsTheNewest80() {
        List<Object> msgs = new ArrayList<>();
        for (int i = 1; i <= 200; i++) { Map<String, Object> m = new LinkedHashMap<>(); m.put("id", (long) i); msgs.add(m); }
        Store.saveMessages(app, 7, msgs, 150);
        waitFor("cache written", () -> !Store.messages(app, 7).isEmpty());
        Map<String, Object> doc = Store.messages(app, 7);
        List<Object> kept = Json.arr(doc.get("messages"));
        assertEquals(80, kept.size());
        // Ids 1 through 200 with 80 kept leave 121 through 200, since 200 − 80 + 1 = 121.
        assertEquals(121, Json.num(Json.obj(kept.get(0)).get("id")));
        assertEquals(200, Json.num(Json.obj(kept.get(79)).get("id")));
        assertEquals(150, Json.num(doc.get("peer_read")));
    }

    @Test public void outboxIsStoredInOrderCappedAndDroppedPerConversation() {
        // Even i go to conversation 2 and odd i to 1, and only m3 has meta. With 52 items against
        // a cap of 50, m1 and m2 fall out, so the head is m3 and the tail c52; items enqueued with
        // null meta read back as an empty object.
        for (int i = 1; i <= 52; i++) Outbox.enqueue(app, i % 2 == 0 ? 2 : 1, "m" + i, i == 3 ? "{\"k\":1}" : null, "c" + i);
        List<Object> box = Store.outbox(app);
        assertEquals(50, box.size());
        assertEquals("m3", Json.str(Json.obj(box.get(0)).get("content")));
        assertEquals("c52", Json.str(Json.obj(box.get(49)).get("client_id")));
        assertEquals("{\"k\":1}", Json.write(Json.obj(box.get(0)).get("meta")));
        assertEquals("{}", Json.write(Json.obj(box.get(1)).get("meta")));
        Outbox.removeConv(app, 2);
        box = Store.outbox(app);
        // Removing conversation 2 leaves the odd items m3, m5 … m51, which is 25.
        assertEquals(25, box.size());
        for (Object o : box) assertEquals(1, Json.num(Json.obj(o).get("conv_id")));
    }

    @Test public void flushSendsOldestFirstStopsAtTheFirstFailureAndKeepsWhatIsQueuedMeanwhile() throws Exception {
        List<Map<String, Object>> f = friends("甲", "乙");
        long conv = Api.openDirect(token(f.get(0)), id(f.get(1)));
        long foreign = 987654321; // no such conversation: the server refuses it
        Outbox.enqueue(app, conv, "一", "{}", "q1");
        Outbox.enqueue(app, conv, "二", "{}", "q2");
        Outbox.enqueue(app, foreign, "不是我的会话", "{}", "q3");
        Outbox.enqueue(app, conv, "三", "{}", "q4");
        // The private static flushing flag is read by reflection to tell when the background flush
        // has ended.
        Field flushing = Outbox.class.getDeclaredField("flushing");
        flushing.setAccessible(true);
        Outbox.flushAsync(app);
        Outbox.enqueue(app, conv, "四", "{}", "q5");   // sent while the flush is under way
        waitFor("flush done", () -> { try { return !flushing.getBoolean(null); } catch (Exception e) { return false; } });
        // The peer sees only 一 and 二: q3 in the foreign conversation fails and stops the flush, so
        // q3, q4 and q5 (enqueued mid-flush) stay queued in order.
        assertEquals("一 二", contents(Api.messages(token(f.get(1)), conv, 0)));
        assertEquals("不是我的会话 三 四", contents(Store.outbox(app)));
    }
}
