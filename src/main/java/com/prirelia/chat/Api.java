/*
 * Offers one static method per server endpoint. Each method builds a path, serialises the request
 * body with Json.write, sends it through Http with the session token, then parses the reply with
 * Json.parse. It narrows the reply with Json.obj or Json.arr, often returning just one key such as
 * "messages" or "users". Methods declared void discard the reply. Every method declares throws
 * Exception, so network and parse failures reach the caller, which in the activities runs the call
 * inside async. register and login pass a null token because no session exists yet.
 */
package com.prirelia.chat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One typed call per server endpoint. */
public final class Api {

    /**
     * Shared path for POSTs whose JSON reply is returned as a map.
     */
    private static Map<String, Object> postJson(String path, Map<String, Object> body, String token) throws Exception {
        return Json.obj(Json.parse(Http.post(path, Json.write(body), token)));
    }

    /**
     * Turns alternating key, value arguments into a map; LinkedHashMap keeps argument order, so
     * the JSON fields come out in the order written.
     */
    private static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The i + 1 < kv.length bound stops at a lone trailing key, so body("a", 1, "b") gives
        // {a=1}; keys go through String.valueOf.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    // auth
    public static Map<String, Object> register(String username, String password,
                                               String nickname, String invite) throws Exception {
        return postJson("/api/auth/register", body("username", username, "password", password,
                "nickname", nickname, "invite", invite), null);
    }

    public static Map<String, Object> login(String username, String password) throws Exception {
        return postJson("/api/auth/login",
                body("username", username, "password", password), null);
    }

    public static Map<String, Object> me(String token) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/me", token)));
    }

    public static Map<String, Object> patchMe(String token, Map<String, Object> fields) throws Exception {
        return Json.obj(Json.parse(Http.patch("/api/me", Json.write(fields), token)));
    }

    /** This account's block list — the server's "blocks" array unwrapped. */
    public static List<Object> blocks(String token) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get("/api/blocks", token))).get("blocks"));
    }

    public static void block(String token, long userId) throws Exception {
        // Block takes no parameters beyond the id in the path, so the body is a literal empty JSON
        // object.
        Http.post("/api/blocks/" + userId, "{}", token);
    }

    public static void unblock(String token, long userId) throws Exception {
        // Unblocking is an HTTP DELETE on the same path that block POSTs to.
        Http.del("/api/blocks/" + userId, token);
    }

    /** Flip the server-side multi-device switch for this account. */
    public static Map<String, Object> setMultiDevice(String token, boolean enabled) throws Exception {
        return Json.obj(Json.parse(
                Http.post("/api/me/multi-device", Json.write(body("enabled", enabled)), token)));
    }

    // conversations & messages
    public static List<Object> conversations(String token) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get("/api/conversations", token))).get("conversations"));
    }

    public static List<Object> messages(String token, long convId, long beforeId) throws Exception {
        // Thin wrapper over messagesPage that keeps only the "messages" array and drops the rest
        // of the page response.
        return Json.arr(messagesPage(token, convId, beforeId).get("messages"));
    }

    /** Full page response; beforeId > 0 fetches messages older than that id. */
    public static Map<String, Object> messagesPage(String token, long convId, long beforeId) throws Exception {
        // A beforeId of 0 or less omits the parameter: conversation 7 with beforeId 0 requests
        // /api/conversations/7/messages, and with beforeId 120 it adds ?before_id=120.
        return Json.obj(Json.parse(Http.get("/api/conversations/" + convId + "/messages"
                + (beforeId > 0 ? "?before_id=" + beforeId : ""), token)));
    }

    public static Map<String, Object> send(String token, long convId, String type,
                                           String content, String metaJson, String clientId) throws Exception {
        Map<String, Object> b = body("type", type, "content", content, "client_id", clientId);
        // meta is parsed and added as a value, so it is written as a nested JSON object rather
        // than a quoted string; null or "" becomes {}.
        b.put("meta", Json.parse(metaJson == null || metaJson.isEmpty() ? "{}" : metaJson));
        return Json.obj(Json.parse(Http.post("/api/conversations/" + convId + "/messages", Json.write(b), token)));
    }

    public static void read(String token, long convId, long msgId) throws Exception {
        Http.post("/api/conversations/" + convId + "/read",
                Json.write(body("msg_id", msgId)), token);
    }

    // contacts & search
    public static Map<String, Object> contacts(String token) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/contacts", token)));
    }

    public static List<Object> search(String token, String query) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get(
                "/api/users/search?q=" + URLEncoder.encode(query, "UTF-8"), token))).get("users"));
    }

    public static void requestFriend(String token, long userId) throws Exception {
        Http.post("/api/friends/request",
                Json.write(body("user_id", userId, "message", "你好")), token);
    }

    public static List<Object> friendRequests(String token) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get("/api/friends/requests", token))).get("incoming"));
    }

    public static void acceptRequest(String token, long requestId) throws Exception {
        Http.post("/api/friends/requests/" + requestId + "/accept", "{}", token);
    }

    public static long openDirect(String token, long userId) throws Exception {
        Map<String, Object> resp = Json.obj(Json.parse(
                Http.post("/api/conversations/direct", Json.write(body("user_id", userId)), token)));
        // Only the new conversation's id is returned, read from the reply's "conversation" object.
        return Json.num(Json.obj(resp.get("conversation")).get("id"));
    }

    /** A user's login IPs: {history: [{ip, seen_at}], ip}. */
    public static Map<String, Object> ipHistory(String token, long uid) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/users/" + uid + "/ip-history", token)));
    }

    public static void setRemark(String token, long friendId, String remark) throws Exception {
        Http.post("/api/friends/" + friendId + "/remark",
                Json.write(body("remark", remark)), token);
    }

    public static void deleteMoment(String token, long momentId) throws Exception {
        Http.post("/api/moments/" + momentId + "/delete", "{}", token);
    }

    // groups
    public static Map<String, Object> groupMembers(String token, long convId) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/conversations/" + convId + "/members", token)));
    }

    public static void inviteMembers(String token, long convId, List<Long> userIds) throws Exception {
        List<Object> ids = new ArrayList<>();
        for (Long id : userIds) ids.add(id);
        Http.post("/api/conversations/" + convId + "/invite",
                Json.write(body("user_ids", ids)), token);
    }

    public static void kickMember(String token, long convId, long userId) throws Exception {
        Http.post("/api/conversations/" + convId + "/kick",
                Json.write(body("user_id", userId)), token);
    }

    public static void renameGroup(String token, long convId, String name) throws Exception {
        Http.post("/api/conversations/" + convId + "/rename",
                Json.write(body("name", name)), token);
    }

    public static long createGroup(String token, String name, List<Long> memberIds) throws Exception {
        List<Object> ids = new ArrayList<>();
        for (Long id : memberIds) ids.add(id);
        Map<String, Object> resp = Json.obj(Json.parse(Http.post("/api/conversations/group",
                Json.write(body("name", name, "member_ids", ids)), token)));
        // Like openDirect, only the created conversation's id comes back to the caller.
        return Json.num(Json.obj(resp.get("conversation")).get("id"));
    }

    /** Uploads a namespaced file and returns its URL.
     *  {@code extra} carries multipart fields beside {@code kind}. */
    public static String upload(String token, String kind, byte[] data, String filename,
                                String contentType, Map<String, String> extra) throws Exception {
        // Returns just the "url" field of the full upload reply.
        return Json.str(uploadFull(token, kind, data, filename, contentType, extra).get("url"));
    }

    /** Like upload(), but returns the whole server response. */
    public static Map<String, Object> uploadFull(String token, String kind, byte[] data,
                                                 String filename, String contentType,
                                                 Map<String, String> extra) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("kind", kind);
        // extra entries are added after kind, so an extra map holding its own "kind" key replaces
        // the kind argument.
        if (extra != null) fields.putAll(extra);
        return Json.obj(Json.parse(Http.upload("/api/upload", token, fields, filename, contentType, data)));
    }

    // moments
    public static List<Object> moments(String token) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get("/api/moments", token))).get("moments"));
    }

    public static void postMoment(String token, String text, List<String> images) throws Exception {
        // The short overload posts a moment with no video, sent as an empty string.
        postMoment(token, text, images, "");
    }

    /** {@code video} is a media url sent beside the images; empty = none. */
    public static void postMoment(String token, String text, List<String> images, String video)
            throws Exception {
        List<Object> imgs = new ArrayList<>();
        // A null image list is sent as an empty array rather than left out.
        if (images != null) imgs.addAll(images);
        Http.post("/api/moments", Json.write(body("text", text, "images", imgs, "video", video)), token);
    }

    public static void likeMoment(String token, long momentId) throws Exception {
        Http.post("/api/moments/" + momentId + "/like", "{}", token);
    }

    public static void commentMoment(String token, long momentId, String text) throws Exception {
        Http.post("/api/moments/" + momentId + "/comment", Json.write(body("text", text)), token);
    }

    public static String inviteCode(String token) throws Exception {
        return Json.str(Json.obj(Json.parse(Http.get("/api/me/invite", token))).get("invite"));
    }

    /** Ad list. */
    public static List<Object> ads(String token) throws Exception {
        return Json.arr(Json.obj(Json.parse(Http.get("/api/ads", token))).get("ads"));
    }

    // Ad-delivery preference for this account.
    public static Map<String, Object> adPref(String token) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/me/ads", token)));
    }

    public static Map<String, Object> setAdPref(String token, boolean adsOff) throws Exception {
        return Json.obj(Json.parse(Http.post("/api/me/ads",
                Json.write(body("ads_off", adsOff ? 1 : 0)), token)));
    }

    // auth — mint a replacement session token (bearer-authenticated)
    public static String renewToken(String token) throws Exception {
        return Json.str(Json.obj(Json.parse(Http.post("/api/auth/renew", "{}", token))).get("token"));
    }

    public static Map<String, Object> changePassword(String token, String old, String newPw) throws Exception {
        return Json.obj(Json.parse(Http.post("/api/me/password",
                Json.write(body("old", old, "new", newPw)), token)));
    }

    public static void recall(String token, long convId, long msgId) throws Exception {
        // The body is built by hand; msgId is a number, so it goes in unquoted.
        Http.post("/api/conversations/" + convId + "/recall", "{\"msg_id\":" + msgId + "}", token);
    }

    public static void clearHistory(String token, long convId, String scope) throws Exception {
        Http.post("/api/conversations/" + convId + "/clear",
                "{\"scope\":" + Json.quote(scope) + "}", token);
    }

    // calls — call record reported to the server
    public static void logCall(String token, long peerId, String callId, String media,
                               String status, long duration) throws Exception {
        Http.post("/api/calls/log", Json.write(body("peer_id", peerId, "call_id", callId,
                "media", media, "status", status, "duration", duration)), token);
    }

    /** TURN credentials for calls. */
    public static Map<String, Object> turnCredentials(String token) throws Exception {
        return Json.obj(Json.parse(Http.get("/api/turn-credentials", token)));
    }

    /** The realtime socket URL for a session token. */
    public static String wsUrl(String token) {
        // Swaps the scheme of the HTTP base: an https base becomes wss and an http base becomes
        // ws, with the rest of the base kept.
        String base = Http.BASE.replace("https://", "wss://").replace("http://", "ws://");
        // The token is URL-encoded because it travels as a query parameter.
        return base + "/ws?token=" + URLEncoder.encode(token);
    }
}
