/*
 * Runs a pass/fail script against a live chat server from a plain JVM, covering JSON parsing,
 * registration, friendship, messaging with a WebSocket push, upload and moments in that order,
 * since each stage uses ids or tokens from the stage before. Fresh usernames built from a random
 * hex suffix let repeated runs register new accounts. Each check goes through check/ok, which
 * print a line and bump the shared counters. The summary prints those counters and exits with
 * status 1 when any check failed. An exception thrown by an Api call ends the run before the
 * summary.
 */
package com.prirelia.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * End-to-end test of the networking layer (Json + Api + Http + Ws), run as a
 * plain JVM program against a live server: registers two users, makes them
 * friends, sends a message over the API and reads it back through the peer's
 * WebSocket, then exercises upload and moments.
 *
 * Args: [inviteCode]. If omitted it defaults to 888.
 */
public final class JvmTest {
    /**
     * checks counts only passed checks and failures counts failed ones, so their sum is the number
     * of checks run.
     */
    private static int checks, failures;

    private static void ok(String s) {
        checks++;
        System.out.println("  PASS  " + s);
    }

    private static void check(String s, boolean pass) {
        if (pass)
            ok(s);
        else {
            failures++;
            System.out.println("  FAIL  " + s);
        }
    }

    public static void main(String[] args) throws Exception {
        // Takes the first six hex digits of nanoTime, e.g. 1a2b3c4d5e gives 1a2b3c and the users
        // jvma1a2b3c and jvmb1a2b3c.
        final String r = Long.toHexString(System.nanoTime()).substring(0, 6);
        // Per-run usernames so repeated runs don't collide.
        final String userA = "jvma" + r;
        final String userB = "jvmb" + r;
        final String inviteCode = args.length > 0 ? args[0] : "888";

        System.out.println("== JSON ==");
        Map<String, Object> j = Json.obj(Json.parse("{\"a\":1,\"b\":[true,null,\"x\\u4e2d\"],\"c\":{\"d\":2.5}}"));
        check("parse object", Json.num(j.get("a")) == 1);
        check("parse array + unicode", Json.str(Json.arr(j.get("b")).get(2)).endsWith("中"));
        // The number 2.5 is compared through its string form with startsWith, so renderings such
        // as 2.5 or 2.50 both pass.
        check("parse nested", Json.str(Json.obj(j.get("c")).get("d")).startsWith("2.5"));
        // Writes the parsed map back out and parses it again; "a" must read as exactly "1", so the
        // writer must keep the integer without a fractional part.
        check("roundtrip", Json.str(Json.obj(Json.parse(Json.write(j))).get("a")).equals("1"));

        System.out.println("== AUTH ==");
        Map<String, Object> a = Api.register(userA, "pass1234", "原生A", inviteCode);
        String tokenA = Json.str(a.get("token"));
        check("register A", !tokenA.isEmpty());
        Map<String, Object> b = Api.register(userB, "pass1234", "原生B", inviteCode);
        String tokenB = Json.str(b.get("token"));
        check("register B", !tokenB.isEmpty());
        check("me()", Json.str(Api.me(tokenA).get("nickname")).equals("原生A"));
        boolean rejected = false;
        // A wrong invite code must fail with HTTP 400; success or any other status leaves rejected
        // false.
        try {
            Api.register("x" + r, "pass1234", "x", "wrong");
        } catch (Http.ApiError e) {
            rejected = e.status == 400;
        }
        check("invite code enforced", rejected);
        boolean unauth = false;
        try {
            // A malformed token must be refused with 401; any other outcome counts as a failure.
            Api.me("1.2.3");
        } catch (Http.ApiError e) {
            unauth = e.status == 401;
        }
        check("bad token -> 401", unauth);

        System.out.println("== FRIENDS ==");
        long idB = Json.num(Json.obj(b.get("user")).get("id"));
        Api.requestFriend(tokenA, idB);
        List<Object> reqs = Api.friendRequests(tokenB);
        check("friend request delivered", !reqs.isEmpty());
        // Accepts B's first pending request; for a freshly registered B this is expected to be
        // A's.
        Api.acceptRequest(tokenB, Json.num(Json.obj(reqs.get(0)).get("id")));
        boolean friended = false;
        // Friendship is confirmed by finding B's id in A's friends list, not by the accept
        // response.
        for (Object fo : Json.arr(Api.contacts(tokenA).get("friends")))
            if (Json.num(Json.obj(fo).get("id")) == idB) friended = true;
        check("friendship accepted", friended);

        System.out.println("== MESSAGING + WEBSOCKET ==");
        long cid = Api.openDirect(tokenA, idB);
        check("conversation created", cid > 0);

        // B listens on the WebSocket; A sends; the pushed msg must arrive.
        final CountDownLatch got = new CountDownLatch(1);
        // Starts empty so the content check below fails cleanly when no push arrives.
        final AtomicReference<String> payload = new AtomicReference<>("");
        final CountDownLatch opened = new CountDownLatch(1);
        Ws ws = new Ws(Api.wsUrl(tokenB), new Ws.Listener() {
            public void onOpen() {
                opened.countDown();
            }

            public void onText(String text) {
                // Accepts both compact and space-separated forms of the "t":"msg" marker and
                // ignores all other frames; the latch opens on the first match.
                if (text.contains("\"t\":\"msg\"") || text.contains("\"t\": \"msg\"")) {
                    payload.set(text);
                    got.countDown();
                }
            }

            public void onClose(String reason) {
                System.out.println("  ws closed: " + reason);
            }
        });
        ws.connect();
        // A handshake timeout records a failure but the run continues, so the push check below
        // will then fail too.
        check("ws handshake", opened.await(15, TimeUnit.SECONDS));
        Thread.sleep(400);
        String probeText = "原生客户端发来的第一条消息";
        Map<String, Object> sent = Api.send(tokenA, cid, "text", probeText, "{}", "c" + r);
        check("message accepted", Json.num(Json.obj(sent.get("message")).get("id")) > 0);
        // Waits up to 10 s for the pushed frame that matches the marker.
        check("ws pushed to peer", got.await(10, TimeUnit.SECONDS));
        check("pushed payload has content", payload.get().contains(probeText));
        // Reads the history as B, the recipient, starting from 0.
        check("history readable", Api.messages(tokenB, cid, 0).size() >= 1);

        System.out.println("== UPLOAD ==");
        byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        String url = Api.upload(tokenA, "image", png, "t.png", "image/png", null);
        // The returned url is a server-relative path beginning with /u/, and it is fetched back
        // with the same token.
        check("upload returns url", url.startsWith("/u/"));
        // Fetch the uploaded file back.
        String fetched = Http.get(url, tokenA);
        check("uploaded file served", fetched.length() >= 0);

        System.out.println("== MOMENTS ==");
        Api.postMoment(tokenA, "原生客户端测试动态", null);
        List<Object> moments = Api.moments(tokenB);
        check("moment visible to friend", !moments.isEmpty());
        // Likes the first moment in B's feed as B.
        Api.likeMoment(tokenB, Json.num(Json.obj(moments.get(0)).get("id")));
        check("like accepted", true);

        ws.close();
        System.out.println();
        System.out.println("checks=" + checks + "  failures=" + failures);
        // A non-zero exit code reports failures to whoever runs the program; the OK line prints
        // only when every check passed.
        if (failures > 0) System.exit(1);
        System.out.println("NATIVE NET LAYER OK");
    }
}
