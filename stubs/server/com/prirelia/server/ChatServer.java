/*
 * ChatServer — a small working replacement of the app's chat server, for running and testing
 * the app here (the real server is not available). It was written from what the client calls and
 * reads (Api, Session, CallManager, Updater and the screens), not from any server source. All state
 * is kept in memory and is gone when the process ends; uploaded files go to the given folder.
 *
 *   java -cp <test classpath> com.prirelia.server.ChatServer <port> <upload folder>
 *
 * One port on 127.0.0.1 serves the REST API (/api/...), uploaded files (/u/...) and the socket
 * (/ws?token=...). System properties:
 *   prirelia.invite          bootstrap invite code (default 888)
 *   prirelia.version_code    /api/app/version: version_code (default 1)
 *   prirelia.version_name    version_name (default 1.0)
 *   prirelia.notes           notes (default empty)
 *   prirelia.apk             optional package file, served at /api/app/package/<file name>
 *   prirelia.ads             ads data file (default stubs/server/ads.json)
 *   prirelia.ads_forced      true: everyone gets ads whatever their own ads_off (default false)
 *   prirelia.ping_seconds    socket heartbeat interval (default 20)
 *   prirelia.turn_urls, prirelia.turn_user, prirelia.turn_credential   /api/turn-credentials
 *                            (comma-separated urls; empty by default, so the app uses STUN only)
 * Times in every reply are epoch seconds, as the client formats them.
 */
package com.prirelia.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirelia.server.Data.Conv;
import com.prirelia.server.Data.FriendRequest;
import com.prirelia.server.Data.Moment;
import com.prirelia.server.Data.Msg;
import com.prirelia.server.Data.Tok;
import com.prirelia.server.Data.User;
import io.javalin.Javalin;
import io.javalin.config.SizeUnit;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HttpResponseException;
import io.javalin.http.UploadedFile;
import io.javalin.websocket.WsContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ChatServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RND = new SecureRandom();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static volatile ChatServer last;

    /** An API refusal: becomes {"detail": message} with the status. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    private interface Route { Object run(Context ctx, User me, Map<String, Object> body) throws Exception; }

    private static final class Sock {
        final WsContext ws; final long uid, sid;
        Sock(WsContext ws, long uid, long sid) { this.ws = ws; this.uid = uid; this.sid = sid; }
    }

    private final Object lock = new Object();
    private final File dir;
    private final String bootstrapInvite = System.getProperty("prirelia.invite", "888");
    private final ExecutorService out = Executors.newSingleThreadExecutor(r -> daemon(r, "ws-out"));
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ws-ping"));
    private Javalin app;

    private long userSeq, convSeq, msgSeq, sessSeq, otherSeq;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<Long, Conv> convs = new LinkedHashMap<>();
    private final Map<Long, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<Long, Moment> moments = new LinkedHashMap<>();
    private final List<Map<String, Object>> callLog = new ArrayList<>();
    /** Media durations given with uploads, by url: a video message's meta carries its clip's. */
    private final Map<String, Long> durations = new HashMap<>();
    private final Map<String, Sock> socks = new LinkedHashMap<>(); // by socket session id

    private ChatServer(File dir) { this.dir = dir; }

    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }

    // ------------------------------------------------------------------ lifecycle

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        File dir = new File(args.length > 1 ? args[1] : "target/server-files");
        start(port, dir);
        System.out.println("ChatServer on http://127.0.0.1:" + port + " (files in " + dir.getAbsolutePath()
                + ", invite " + System.getProperty("prirelia.invite", "888") + ")");
    }

    public static ChatServer start(int port, File dir) {
        dir.mkdirs();
        ChatServer s = new ChatServer(dir);
        s.run(port);
        last = s;
        return s;
    }

    public void stop() {
        pinger.shutdownNow();
        if (app != null) app.stop();
        out.shutdownNow();
    }

    /** The call records reported through POST /api/calls/log, on the last started server. */
    public static List<Map<String, Object>> callLog() {
        ChatServer s = last;
        if (s == null) return new ArrayList<>();
        synchronized (s.lock) { return new ArrayList<>(s.callLog); }
    }

    /** This server's call records (copies of what the app reported). */
    public List<Map<String, Object>> calls() {
        synchronized (lock) { return new ArrayList<>(callLog); }
    }

    public int port() { return app.port(); }

    private void run(int port) {
        app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.jetty.defaultHost = "127.0.0.1";
            cfg.jetty.multipartConfig.maxFileSize(300, SizeUnit.MB);
            cfg.jetty.multipartConfig.maxTotalRequestSize(310, SizeUnit.MB);
            cfg.jetty.multipartConfig.maxInMemoryFileSize(2, SizeUnit.MB);
            cfg.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofMinutes(5)));
        });
        app.exception(Fail.class, (e, ctx) -> reply(ctx, e.status, detail(e.getMessage())));
        app.exception(HttpResponseException.class, (e, ctx) ->
                reply(ctx, e.getStatus(), detail(e.getStatus() == 404 ? "接口不存在" : e.getMessage())));
        app.exception(Exception.class, (e, ctx) -> { e.printStackTrace(); reply(ctx, 500, detail("服务器内部错误")); });
        routes();
        socket();
        app.start("127.0.0.1", port);
        long every = Long.getLong("prirelia.ping_seconds", 20L);
        pinger.scheduleAtFixedRate(() -> {
            synchronized (lock) { for (Sock s : socks.values()) send(s, "{\"t\":\"ping\"}"); }
        }, every, every, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private Handler h(boolean auth, Route r) {
        return ctx -> {
            Map<String, Object> body = body(ctx);
            Object res;
            synchronized (lock) { res = r.run(ctx, auth ? auth(ctx) : null, body); }
            if (res != null) reply(ctx, 200, res);
        };
    }

    private static void reply(Context ctx, int status, Object value) {
        try {
            ctx.status(status).contentType(JSON_TYPE).result(JSON.writeValueAsString(value));
        } catch (JsonProcessingException e) { throw new RuntimeException(e); }
    }

    private static Map<String, Object> detail(String d) { return obj("detail", d == null ? "" : d); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Context ctx) {
        String ct = String.valueOf(ctx.contentType());
        if (ct.startsWith("multipart/")) return new LinkedHashMap<>();
        String text = ctx.body();
        if (text == null || text.isBlank()) return new LinkedHashMap<>();
        try {
            Object v = JSON.readValue(text, Object.class);
            return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
        } catch (JsonProcessingException e) {
            throw new Fail(400, "请求格式错误");
        }
    }

    private User auth(Context ctx) {
        String h = ctx.header("Authorization");
        String tk = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        Tok t = tokens.get(tk);
        User u = t == null ? null : users.get(t.uid);
        if (u == null) throw new Fail(401, "登录已失效，请重新登录");
        ctx.attribute("tok", t);
        return u;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static final Map<String, Object> OK = Collections.unmodifiableMap(obj("ok", true));

    static String str(Object v) {
        if (v == null) return "";
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d)) return String.valueOf((long) d);
        }
        return String.valueOf(v);
    }

    static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try { return (long) Double.parseDouble(str(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return "true".equalsIgnoreCase(str(v)) || "1".equals(str(v));
    }

    private static long pathId(Context ctx, String name) {
        try { return Long.parseLong(ctx.pathParam(name)); } catch (NumberFormatException e) { throw new Fail(404, "不存在"); }
    }

    private static String clip(String s, int max) { s = s.trim(); return s.length() > max ? s.substring(0, max) : s; }

    private static String clientIp(Context ctx) {
        String f = ctx.header("X-Forwarded-For");
        if (f != null && !f.isBlank()) return f.split(",")[0].trim();
        return ctx.ip();
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ------------------------------------------------------------------ users & sessions

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "用户不存在");
        return u;
    }

    private User byUsername(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    private static String hash(String salt, String pw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static void setPassword(User u, String pw) { u.salt = randomToken(9); u.pwHash = hash(u.salt, pw); }

    private static void checkNewPassword(String pw) { if (pw.length() < 6) throw new Fail(400, "密码至少 6 位"); }

    private String newInvite() {
        while (true) {
            String code = String.valueOf(100000 + RND.nextInt(900000));
            boolean used = code.equals(bootstrapInvite);
            for (User u : users.values()) used |= code.equals(u.invite);
            if (!used) return code;
        }
    }

    private String newToken(long uid, long sid) {
        String t = uid + "." + randomToken(24);
        tokens.put(t, new Tok(uid, sid));
        return t;
    }

    private Map<String, Object> loginReply(User u, Context ctx) {
        u.ips.add(new Object[]{clientIp(ctx), Data.now()});
        long sid = ++sessSeq;
        if (!u.multiDevice) endOtherSessions(u, sid);
        return obj("token", newToken(u.id, sid), "user", u.self());
    }

    /** Drops every token and socket of u that is not session keepSid; those sockets get {"t":"logout"}. */
    private void endOtherSessions(User u, long keepSid) {
        tokens.values().removeIf(t -> t.uid == u.id && t.sid != keepSid);
        boolean had = online(u.id);
        for (Iterator<Sock> it = socks.values().iterator(); it.hasNext(); ) {
            Sock s = it.next();
            if (s.uid != u.id || s.sid == keepSid) continue;
            it.remove();
            send(s, "{\"t\":\"logout\"}");
            out.execute(() -> { try { s.ws.closeSession(1000, "logout"); } catch (Exception ignored) {} });
        }
        if (had && !online(u.id)) wentOffline(u);
    }

    private boolean online(long uid) {
        for (Sock s : socks.values()) if (s.uid == uid) return true;
        return false;
    }

    private Map<String, Object> contactView(User u, User viewer) {
        Map<String, Object> m = u.brief();
        m.put("bio", u.bio);
        m.put("remark", viewer.remarks.getOrDefault(u.id, ""));
        m.put("online", online(u.id));
        m.put("last_seen", u.lastSeen);
        return m;
    }

    private Map<String, Object> requestView(FriendRequest r) {
        User f = users.get(r.from);
        return obj("id", r.id, "from_id", r.from, "username", f.username, "nickname", f.nickname,
                "avatar", f.avatar, "message", r.message, "created_at", r.createdAt);
    }

    private List<Object> incoming(User me) {
        List<Object> list = new ArrayList<>();
        for (FriendRequest r : requests.values())
            if (r.pending && r.to == me.id && !me.blocks.contains(r.from)) list.add(0, requestView(r));
        return list;
    }

    private void makeFriends(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        for (FriendRequest r : requests.values())
            if ((r.from == a.id && r.to == b.id) || (r.from == b.id && r.to == a.id)) r.pending = false;
        push(a.id, obj("t", "friend_added", "user_id", b.id, "user", b.brief()));
        push(b.id, obj("t", "friend_added", "user_id", a.id, "user", a.brief()));
    }

    // ------------------------------------------------------------------ conversations

    private Conv member(Context ctx, User me) {
        Conv c = convs.get(pathId(ctx, "id"));
        if (c == null) throw new Fail(404, "会话不存在");
        if (!c.members.contains(me.id)) throw new Fail(403, "你不在这个会话中");
        return c;
    }

    private static Conv group(Conv c) {
        if (!"group".equals(c.type)) throw new Fail(400, "只有群聊可以这样操作");
        return c;
    }

    private Conv newConv(String type, String name, long owner, Iterable<Long> members) {
        Conv c = new Conv();
        c.id = ++convSeq; c.type = type; c.name = name; c.ownerId = owner; c.createdAt = Data.now();
        for (long m : members) c.members.add(m);
        convs.put(c.id, c);
        return c;
    }

    private long lastMsgId(Conv c) { return c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).id; }

    private Map<String, Object> msgView(Msg m) {
        User s = users.get(m.senderId);
        Map<String, Object> sender = s == null ? obj("id", 0L, "nickname", "系统", "avatar", "")
                : obj("id", s.id, "nickname", s.nickname, "avatar", s.avatar);
        return obj("id", m.id, "conv_id", m.convId, "sender_id", m.senderId, "sender", sender,
                "type", m.type, "content", m.revoked ? "" : m.content,
                "meta", m.revoked ? new LinkedHashMap<>() : m.meta, "client_id", m.clientId,
                "created_at", m.createdAt, "revoked", m.revoked ? 1 : 0);
    }

    private Msg lastVisible(Conv c, long uid) {
        for (int i = c.msgs.size() - 1; i >= 0; i--) if (c.visible(c.msgs.get(i), uid)) return c.msgs.get(i);
        return null;
    }

    private Map<String, Object> convView(Conv c, User me) {
        Map<String, Object> m = obj("id", c.id, "type", c.type);
        if ("direct".equals(c.type)) {
            User p = users.get(c.peerOf(me.id));
            m.put("name", p.nickname); m.put("avatar", p.avatar); m.put("peer_id", p.id);
            m.put("peer", contactView(p, me)); m.put("remark", me.remarks.getOrDefault(p.id, ""));
        } else {
            m.put("name", c.name); m.put("avatar", ""); m.put("peer_id", 0L); m.put("peer", null);
            m.put("remark", ""); m.put("owner_id", c.ownerId); m.put("member_count", c.members.size());
        }
        Msg last = lastVisible(c, me.id);
        m.put("last_message", last == null ? null : msgView(last));
        long mark = c.read.getOrDefault(me.id, 0L);
        int unread = 0;
        for (Msg x : c.msgs)
            if (x.id > mark && x.senderId != me.id && !x.revoked && !"system".equals(x.type) && c.visible(x, me.id)) unread++;
        m.put("unread", unread);
        m.put("created_at", c.createdAt);
        m.put("updated_at", last == null ? c.createdAt : last.createdAt);
        return m;
    }

    /** Stores a message and pushes it to every member who has not blocked the sender. */
    private Msg post(Conv c, long sender, String type, String content, Object meta, String clientId) {
        Msg m = new Msg();
        m.id = ++msgSeq; m.convId = c.id; m.senderId = sender; m.type = type; m.content = content;
        m.meta = meta == null ? new LinkedHashMap<>() : meta; m.clientId = clientId; m.createdAt = Data.now();
        for (long uid : c.members) if (users.get(uid).blocks.contains(sender)) m.hiddenFor.add(uid);
        c.msgs.add(m);
        if (sender != 0) c.read.put(sender, m.id);
        Map<String, Object> frame = obj("t", "msg", "message", msgView(m));
        for (long uid : c.members) if (!m.hiddenFor.contains(uid)) push(uid, frame);
        return m;
    }

    private void system(Conv c, String text) { post(c, 0, "system", text, null, ""); }

    private void markRead(Conv c, User me, long msgId) {
        long top = lastMsgId(c);
        if (msgId <= 0 || msgId > top) msgId = top;
        if (msgId <= c.read.getOrDefault(me.id, 0L)) return;
        c.read.put(me.id, msgId);
        Map<String, Object> frame = obj("t", "read", "conv_id", c.id, "msg_id", msgId, "user_id", me.id);
        for (long uid : c.members) push(uid, frame);
    }

    private String names(Iterable<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (long id : ids) sb.append(sb.length() > 0 ? "、" : "").append(users.get(id).nickname);
        return sb.toString();
    }

    // ------------------------------------------------------------------ moments

    private boolean canSee(User me, Moment m) {
        return m.userId == me.id || (me.friends.contains(m.userId) && !me.blocks.contains(m.userId));
    }

    private Moment moment(Context ctx, User me) {
        Moment m = moments.get(pathId(ctx, "id"));
        if (m == null || !canSee(me, m)) throw new Fail(404, "动态不存在");
        return m;
    }

    private Map<String, Object> momentView(Moment m, User me) {
        User a = users.get(m.userId);
        List<Object> likes = new ArrayList<>();
        for (long uid : m.likes) likes.add(obj("id", uid, "nickname", users.get(uid).nickname));
        List<Object> comments = new ArrayList<>();
        for (Object[] c : m.comments) {
            User cu = users.get((Long) c[1]);
            comments.add(obj("id", c[0], "user_id", c[1], "nickname", cu.nickname, "avatar", cu.avatar,
                    "text", c[2], "created_at", c[3]));
        }
        return obj("id", m.id,
                "user", obj("id", a.id, "nickname", a.nickname, "avatar", a.avatar, "username", a.username, "official", a.official),
                "text", m.text, "images", m.images, "video", m.video, "video_thumb", "",
                "likes", likes, "liked", m.likes.contains(me.id), "comments", comments, "created_at", m.createdAt);
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        app.get("/api/health", h(false, (ctx, me, b) -> OK));

        // ---- auth
        app.post("/api/auth/register", h(false, (ctx, me, b) -> {
            String username = str(b.get("username")).trim(), password = str(b.get("password"));
            String nickname = clip(str(b.get("nickname")), 32), invite = str(b.get("invite")).trim();
            if (!username.matches("[A-Za-z0-9_.-]{3,32}")) throw new Fail(400, "用户名需为 3-32 位字母、数字或 _ . -");
            checkNewPassword(password);
            if (!invite.isEmpty() && !invite.equals(bootstrapInvite)
                    && users.values().stream().noneMatch(u -> invite.equals(u.invite)))
                throw new Fail(400, "邀请码无效");
            if (byUsername(username) != null) throw new Fail(409, "用户名已被注册");
            User u = new User();
            u.id = ++userSeq; u.username = username; u.nickname = nickname.isEmpty() ? username : nickname;
            u.invite = newInvite(); u.createdAt = Data.now(); u.lastSeen = u.createdAt;
            setPassword(u, password);
            users.put(u.id, u);
            return loginReply(u, ctx);
        }));
        app.post("/api/auth/login", h(false, (ctx, me, b) -> {
            User u = byUsername(str(b.get("username")).trim());
            if (u == null || !u.pwHash.equals(hash(u.salt, str(b.get("password")))))
                throw new Fail(400, "用户名或密码错误");
            return loginReply(u, ctx);
        }));
        app.post("/api/auth/renew", h(true, (ctx, me, b) ->
                obj("token", newToken(me.id, ctx.<Tok>attribute("tok").sid))));

        // ---- me
        app.get("/api/me", h(true, (ctx, me, b) -> me.self()));
        app.patch("/api/me", h(true, (ctx, me, b) -> {
            if (b.containsKey("nickname")) {
                String n = clip(str(b.get("nickname")), 32);
                if (n.isEmpty()) throw new Fail(400, "昵称不能为空");
                me.nickname = n;
            }
            if (b.containsKey("bio")) me.bio = clip(str(b.get("bio")), 200);
            if (b.containsKey("avatar")) me.avatar = clip(str(b.get("avatar")), 500);
            Map<String, Object> u = me.brief();
            u.put("bio", me.bio);
            Map<String, Object> frame = obj("t", "user", "user", u);
            push(me.id, frame);
            for (long f : me.friends) push(f, frame);
            return me.self();
        }));
        app.post("/api/me/password", h(true, (ctx, me, b) -> {
            if (!me.pwHash.equals(hash(me.salt, str(b.get("old"))))) throw new Fail(400, "原密码错误");
            String pw = str(b.get("new"));
            checkNewPassword(pw);
            setPassword(me, pw);
            long sid = ctx.<Tok>attribute("tok").sid;
            endOtherSessions(me, sid);
            return obj("token", newToken(me.id, sid));
        }));
        app.post("/api/me/multi-device", h(true, (ctx, me, b) -> {
            me.multiDevice = bool(b.get("enabled"));
            long sid = ctx.<Tok>attribute("tok").sid;
            if (!me.multiDevice) endOtherSessions(me, sid);
            return obj("token", newToken(me.id, sid), "multi_device", me.multiDevice);
        }));
        app.get("/api/me/invite", h(true, (ctx, me, b) -> obj("invite", me.invite)));
        app.get("/api/me/ads", h(true, (ctx, me, b) -> adPref(me)));
        app.post("/api/me/ads", h(true, (ctx, me, b) -> {
            if (b.containsKey("ads_off")) me.adsOff = bool(b.get("ads_off"));
            return adPref(me);
        }));

        // ---- users & friends
        app.get("/api/users/search", h(true, (ctx, me, b) -> {
            String q = str(ctx.queryParam("q")).trim().toLowerCase();
            List<Object> list = new ArrayList<>();
            if (!q.isEmpty()) for (User u : users.values()) {
                if (u.id == me.id || list.size() >= 30) continue;
                if (u.username.toLowerCase().contains(q) || u.nickname.toLowerCase().contains(q) || q.equals(String.valueOf(u.id))) {
                    Map<String, Object> m = u.brief();
                    m.put("is_friend", me.friends.contains(u.id));
                    list.add(m);
                }
            }
            return obj("users", list);
        }));
        app.get("/api/users/{id}/ip-history", h(true, (ctx, me, b) -> {
            User u = user(pathId(ctx, "id"));
            if (u.id != me.id && !me.friends.contains(u.id)) throw new Fail(403, "无权查看");
            long since = Data.now() - 30L * 86400;
            List<Object> list = new ArrayList<>();
            for (Object[] e : u.ips) if ((Long) e[1] >= since) list.add(0, obj("ip", e[0], "seen_at", e[1]));
            return obj("history", list, "ip", u.ips.isEmpty() ? "" : u.ips.get(u.ips.size() - 1)[0]);
        }));
        app.post("/api/friends/request", h(true, (ctx, me, b) -> {
            User to = user(num(b.get("user_id")));
            if (to.id == me.id) throw new Fail(400, "不能添加自己为好友");
            if (me.friends.contains(to.id)) throw new Fail(400, "你们已经是好友了");
            if (to.blocks.contains(me.id)) return OK; // silently dropped
            String text = clip(str(b.get("message")), 200);
            for (FriendRequest r : requests.values()) {
                if (!r.pending) continue;
                if (r.from == to.id && r.to == me.id) { makeFriends(me, to); return OK; } // they asked first
                if (r.from == me.id && r.to == to.id) {
                    r.message = text; r.createdAt = Data.now();
                    push(to.id, obj("t", "friend_request", "request", requestView(r)));
                    return obj("ok", true, "request_id", r.id);
                }
            }
            FriendRequest r = new FriendRequest();
            r.id = ++otherSeq; r.from = me.id; r.to = to.id; r.message = text; r.createdAt = Data.now();
            requests.put(r.id, r);
            push(to.id, obj("t", "friend_request", "request", requestView(r)));
            return obj("ok", true, "request_id", r.id);
        }));
        app.get("/api/friends/requests", h(true, (ctx, me, b) -> obj("incoming", incoming(me))));
        app.post("/api/friends/requests/{id}/accept", h(true, (ctx, me, b) -> {
            FriendRequest r = requests.get(pathId(ctx, "id"));
            if (r == null || r.to != me.id || !r.pending) throw new Fail(404, "好友申请不存在或已处理");
            makeFriends(me, user(r.from));
            return OK;
        }));
        app.post("/api/friends/{id}/remark", h(true, (ctx, me, b) -> {
            User u = user(pathId(ctx, "id"));
            String remark = clip(str(b.get("remark")), 200);
            if (remark.isEmpty()) me.remarks.remove(u.id); else me.remarks.put(u.id, remark);
            return obj("ok", true, "remark", remark);
        }));
        app.get("/api/contacts", h(true, (ctx, me, b) -> {
            List<Map<String, Object>> friends = new ArrayList<>();
            for (long f : me.friends) friends.add(contactView(users.get(f), me));
            friends.sort((x, y) -> str(x.get("nickname")).compareToIgnoreCase(str(y.get("nickname"))));
            return obj("friends", friends, "requests", incoming(me));
        }));

        // ---- blocks
        app.get("/api/blocks", h(true, (ctx, me, b) -> {
            List<Object> list = new ArrayList<>();
            for (long id : me.blocks) {
                User u = users.get(id);
                list.add(obj("id", u.id, "username", u.username, "nickname", u.nickname, "avatar", u.avatar));
            }
            return obj("blocks", list);
        }));
        app.post("/api/blocks/{id}", h(true, (ctx, me, b) -> {
            User u = user(pathId(ctx, "id"));
            if (u.id == me.id) throw new Fail(400, "不能拉黑自己");
            me.blocks.add(u.id);
            return OK;
        }));
        app.delete("/api/blocks/{id}", h(true, (ctx, me, b) -> { me.blocks.remove(pathId(ctx, "id")); return OK; }));

        // ---- conversations
        app.get("/api/conversations", h(true, (ctx, me, b) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Conv c : convs.values()) if (c.members.contains(me.id)) list.add(convView(c, me));
            list.sort((x, y) -> Long.compare(num(y.get("updated_at")), num(x.get("updated_at"))) != 0
                    ? Long.compare(num(y.get("updated_at")), num(x.get("updated_at")))
                    : Long.compare(num(y.get("id")), num(x.get("id"))));
            return obj("conversations", list);
        }));
        app.post("/api/conversations/direct", h(true, (ctx, me, b) -> {
            User peer = user(num(b.get("user_id")));
            if (peer.id == me.id) throw new Fail(400, "不能和自己聊天");
            for (Conv c : convs.values())
                if ("direct".equals(c.type) && c.members.contains(me.id) && c.members.contains(peer.id))
                    return obj("conversation", convView(c, me));
            Conv c = newConv("direct", "", 0, List.of(me.id, peer.id));
            for (long uid : c.members) push(uid, obj("t", "conv_new", "conv_id", c.id));
            return obj("conversation", convView(c, me));
        }));
        app.post("/api/conversations/group", h(true, (ctx, me, b) -> {
            LinkedHashSet<Long> ids = new LinkedHashSet<>();
            ids.add(me.id);
            Object raw = b.get("member_ids");
            if (raw instanceof List) for (Object o : (List<?>) raw) if (users.containsKey(num(o))) ids.add(num(o));
            if (ids.size() < 2) throw new Fail(400, "请至少选择一位成员");
            String name = clip(str(b.get("name")), 40);
            if (name.isEmpty()) name = clip(names(new ArrayList<>(ids).subList(0, Math.min(3, ids.size()))), 40);
            Conv c = newConv("group", name, me.id, ids);
            List<Long> others = new ArrayList<>(ids);
            others.remove(me.id);
            system(c, me.nickname + " 创建了群聊，邀请了 " + names(others));
            for (long uid : c.members) push(uid, obj("t", "conv_new", "conv_id", c.id));
            return obj("conversation", convView(c, me));
        }));
        app.get("/api/conversations/{id}/members", h(true, (ctx, me, b) -> {
            Conv c = member(ctx, me);
            List<Object> list = new ArrayList<>();
            for (long uid : c.members) {
                Map<String, Object> m = users.get(uid).brief();
                m.put("remark", me.remarks.getOrDefault(uid, ""));
                list.add(m);
            }
            return obj("members", list, "owner_id", c.ownerId, "name", c.name, "type", c.type);
        }));
        app.post("/api/conversations/{id}/invite", h(true, (ctx, me, b) -> {
            Conv c = group(member(ctx, me));
            List<Long> added = new ArrayList<>();
            Object raw = b.get("user_ids");
            if (raw instanceof List) for (Object o : (List<?>) raw) {
                long id = num(o);
                if (users.containsKey(id) && !c.members.contains(id) && !added.contains(id)) added.add(id);
            }
            if (added.isEmpty()) throw new Fail(400, "没有可邀请的新成员");
            long top = lastMsgId(c);
            for (long id : added) { c.members.add(id); c.clearedTo.put(id, top); c.read.put(id, top); }
            system(c, me.nickname + " 邀请 " + names(added) + " 加入了群聊");
            for (long id : added) push(id, obj("t", "conv_new", "conv_id", c.id));
            return OK;
        }));
        app.post("/api/conversations/{id}/kick", h(true, (ctx, me, b) -> {
            Conv c = group(member(ctx, me));
            if (c.ownerId != me.id) throw new Fail(403, "只有群主可以移除成员");
            long id = num(b.get("user_id"));
            if (id == me.id) throw new Fail(400, "不能移除自己");
            if (!c.members.contains(id)) throw new Fail(404, "该用户不在群里");
            c.members.remove(id);
            system(c, me.nickname + " 将 " + users.get(id).nickname + " 移出了群聊");
            push(id, obj("t", "conv_new", "conv_id", c.id));
            return OK;
        }));
        app.post("/api/conversations/{id}/rename", h(true, (ctx, me, b) -> {
            Conv c = group(member(ctx, me));
            String name = clip(str(b.get("name")), 40);
            if (name.isEmpty()) throw new Fail(400, "群名不能为空");
            c.name = name;
            system(c, me.nickname + " 修改群名为“" + name + "”");
            return OK;
        }));
        app.get("/api/conversations/{id}/messages", h(true, (ctx, me, b) -> {
            Conv c = member(ctx, me);
            long before = num(ctx.queryParam("before_id"));
            List<Msg> seen = new ArrayList<>();
            for (Msg m : c.msgs) if (c.visible(m, me.id) && (before <= 0 || m.id < before)) seen.add(m);
            int from = Math.max(0, seen.size() - 50);
            List<Object> page = new ArrayList<>();
            for (Msg m : seen.subList(from, seen.size())) page.add(msgView(m));
            long peerRead = 0;
            for (long uid : c.members) if (uid != me.id) peerRead = Math.max(peerRead, c.read.getOrDefault(uid, 0L));
            return obj("messages", page, "peer_read", peerRead, "has_more", from > 0);
        }));
        app.post("/api/conversations/{id}/messages", h(true, (ctx, me, b) -> {
            Conv c = member(ctx, me);
            String clientId = str(b.get("client_id"));
            if (!clientId.isEmpty())
                for (Msg m : c.msgs) if (m.senderId == me.id && clientId.equals(m.clientId)) return obj("message", msgView(m));
            String type = str(b.get("type")).trim();
            if (type.isEmpty()) type = "text";
            if ("system".equals(type)) throw new Fail(400, "不支持的消息类型");
            String content = str(b.get("content"));
            if (content.isBlank()) throw new Fail(400, "消息内容不能为空");
            if (content.length() > 20000) throw new Fail(400, "消息太长");
            Object meta = b.get("meta");
            if (meta instanceof String && !((String) meta).isBlank()) {
                try { meta = JSON.readValue((String) meta, Object.class); } catch (JsonProcessingException e) { meta = null; }
            }
            if (meta instanceof Map && "video".equals(type) && durations.containsKey(content))
                ((Map<String, Object>) meta).putIfAbsent("duration", durations.get(content));
            return obj("message", msgView(post(c, me.id, type, content, meta instanceof Map ? meta : null, clientId)));
        }));
        app.post("/api/conversations/{id}/read", h(true, (ctx, me, b) -> {
            markRead(member(ctx, me), me, num(b.get("msg_id")));
            return OK;
        }));
        app.post("/api/conversations/{id}/recall", h(true, (ctx, me, b) -> {
            Conv c = member(ctx, me);
            long id = num(b.get("msg_id"));
            Msg m = c.msgs.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "消息不存在"));
            if (m.senderId != me.id) throw new Fail(403, "只能撤回自己的消息");
            if (!m.revoked) {
                m.revoked = true;
                for (long uid : c.members) push(uid, obj("t", "recall", "conv_id", c.id, "msg_id", m.id));
            }
            return OK;
        }));
        app.post("/api/conversations/{id}/clear", h(true, (ctx, me, b) -> {
            Conv c = member(ctx, me);
            String scope = str(b.get("scope"));
            if ("both".equals(scope)) {
                if ("group".equals(c.type) && c.ownerId != me.id) throw new Fail(403, "只有群主可以清空所有人的记录");
                for (long uid : c.members) c.clearedTo.put(uid, Math.max(c.clearedTo.getOrDefault(uid, 0L), lastMsgId(c)));
                c.msgs.clear();
                for (long uid : c.members) push(uid, obj("t", "conv_cleared", "conv_id", c.id, "scope", "both"));
            } else {
                c.clearedTo.put(me.id, lastMsgId(c));
                push(me.id, obj("t", "conv_cleared", "conv_id", c.id, "scope", "mine"));
            }
            return OK;
        }));

        // ---- files
        app.post("/api/upload", ctx -> {
            synchronized (lock) { auth(ctx); }
            UploadedFile f = ctx.uploadedFile("file");
            if (f == null) throw new Fail(400, "没有收到文件");
            String kind = str(ctx.formParam("kind")).replaceAll("[^a-z]", "");
            if (kind.isEmpty()) kind = "file";
            String ext = str(f.extension()).toLowerCase().replaceAll("[^.a-z0-9]", "");
            if (ext.length() > 8) ext = "";
            String name = kind + "-" + HexFormat.of().formatHex(randomBytes(12)) + ext;
            File dest = new File(dir, name);
            try (InputStream in = f.content()) { Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            Map<String, Object> res = obj("url", "/u/" + name, "kind", kind, "size", dest.length());
            String dur = ctx.formParam("duration");
            if (dur != null && !dur.isBlank()) {
                res.put("duration", num(dur));
                synchronized (lock) { durations.put("/u/" + name, num(dur)); }
            }
            reply(ctx, 200, res);
        });
        app.get("/u/{name}", ctx -> serveFile(ctx, new File(dir, safeName(ctx.pathParam("name")))));

        // ---- moments
        app.get("/api/moments", h(true, (ctx, me, b) -> {
            List<Object> list = new ArrayList<>();
            List<Moment> all = new ArrayList<>(moments.values());
            Collections.reverse(all);
            for (Moment m : all) if (canSee(me, m) && list.size() < 100) list.add(momentView(m, me));
            return obj("moments", list);
        }));
        app.post("/api/moments", h(true, (ctx, me, b) -> {
            Moment m = new Moment();
            m.text = clip(str(b.get("text")), 2000);
            m.video = clip(str(b.get("video")), 500);
            if (b.get("images") instanceof List)
                for (Object o : (List<?>) b.get("images")) if (!str(o).isBlank() && m.images.size() < 9) m.images.add(str(o));
            if (m.text.isEmpty() && m.images.isEmpty() && m.video.isEmpty()) throw new Fail(400, "内容不能为空");
            m.id = ++otherSeq; m.userId = me.id; m.createdAt = Data.now();
            moments.put(m.id, m);
            return obj("moment", momentView(m, me));
        }));
        app.post("/api/moments/{id}/like", h(true, (ctx, me, b) -> {
            Moment m = moment(ctx, me);
            if (!m.likes.remove(me.id)) m.likes.add(me.id);
            return obj("ok", true, "liked", m.likes.contains(me.id), "likes", m.likes.size());
        }));
        app.post("/api/moments/{id}/comment", h(true, (ctx, me, b) -> {
            Moment m = moment(ctx, me);
            String text = clip(str(b.get("text")), 500);
            if (text.isEmpty()) throw new Fail(400, "评论不能为空");
            m.comments.add(new Object[]{++otherSeq, me.id, text, Data.now()});
            return obj("ok", true, "moment", momentView(m, me));
        }));
        app.post("/api/moments/{id}/delete", h(true, (ctx, me, b) -> {
            Moment m = moment(ctx, me);
            if (m.userId != me.id) throw new Fail(403, "只能删除自己的动态");
            moments.remove(m.id);
            return OK;
        }));

        // ---- ads, app version, calls
        app.get("/api/ads", h(true, (ctx, me, b) ->
                obj("ads", me.adsOff && !adsForced() ? new ArrayList<>() : loadAds())));
        app.get("/api/app/version", h(false, (ctx, me, b) -> {
            File apk = apk();
            return obj("version_code", Long.getLong("prirelia.version_code", 1L),
                    "version_name", System.getProperty("prirelia.version_name", "1.0"),
                    "notes", System.getProperty("prirelia.notes", ""),
                    "url", apk == null ? "" : "/api/app/package/" + apk.getName(),
                    "size", apk == null ? 0L : apk.length());
        }));
        app.get("/api/app/package/{name}", ctx -> {
            File apk = apk();
            if (apk == null || !apk.getName().equals(ctx.pathParam("name"))) throw new Fail(404, "安装包不存在");
            serveFile(ctx, apk);
        });
        app.post("/api/calls/log", h(true, (ctx, me, b) -> {
            callLog.add(obj("user_id", me.id, "peer_id", num(b.get("peer_id")), "call_id", str(b.get("call_id")),
                    "media", str(b.get("media")), "status", str(b.get("status")),
                    "duration", num(b.get("duration")), "created_at", Data.now()));
            return OK;
        }));
        // The caller's own call records, so tests can see what the server holds.
        app.get("/api/calls/log", h(true, (ctx, me, b) -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> c : callLog) if (num(c.get("user_id")) == me.id) mine.add(c);
            return obj("calls", mine);
        }));
        app.get("/api/turn-credentials", h(true, (ctx, me, b) -> {
            List<String> urls = new ArrayList<>();
            for (String u : System.getProperty("prirelia.turn_urls", "").split(",")) if (!u.isBlank()) urls.add(u.trim());
            return obj("urls", urls, "username", System.getProperty("prirelia.turn_user", ""),
                    "credential", System.getProperty("prirelia.turn_credential", ""), "ttl", 86400);
        }));
    }

    private static byte[] randomBytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    private static String safeName(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || name.contains("..")) throw new Fail(404, "文件不存在");
        return name;
    }

    private static void serveFile(Context ctx, File f) throws Exception {
        if (!f.isFile()) throw new Fail(404, "文件不存在");
        String type = Files.probeContentType(f.toPath());
        String n = f.getName().toLowerCase();
        if (type == null) type = n.endsWith(".m4a") ? "audio/mp4" : n.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
        ctx.writeSeekableStream(new FileInputStream(f), type, f.length());
    }

    private static boolean adsForced() { return Boolean.getBoolean("prirelia.ads_forced"); }

    private static Map<String, Object> adPref(User me) {
        return obj("ads_off", me.adsOff ? 1 : 0, "forced", adsForced() ? 1 : 0);
    }

    private static File apk() {
        String p = System.getProperty("prirelia.apk", "");
        File f = new File(p);
        return p.isEmpty() || !f.isFile() ? null : f;
    }

    /** Reads the ads file on every call, so edits show up without a restart. */
    private static List<Object> loadAds() {
        List<Object> list = new ArrayList<>();
        File f = new File(System.getProperty("prirelia.ads", "stubs/server/ads.json"));
        if (!f.isFile()) return list;
        try {
            Object root = JSON.readValue(f, Object.class);
            if (root instanceof Map) root = ((Map<?, ?>) root).get("ads");
            if (root instanceof List) for (Object o : (List<?>) root) {
                if (!(o instanceof Map)) continue;
                Map<?, ?> a = (Map<?, ?>) o;
                list.add(obj("title", str(a.get("title")), "image", str(a.get("image")), "content", str(a.get("content")),
                        "url", str(a.get("url")), "enabled", !a.containsKey("enabled") || bool(a.get("enabled"))));
            }
        } catch (Exception e) {
            System.err.println("ads file " + f + ": " + e.getMessage());
        }
        return list;
    }

    // ------------------------------------------------------------------ socket

    private void socket() {
        app.wsBeforeUpgrade("/ws", ctx -> {
            synchronized (lock) { if (!tokens.containsKey(str(ctx.queryParam("token")))) throw new Fail(401, "登录已失效，请重新登录"); }
        });
        app.ws("/ws", ws -> {
            ws.onConnect(c -> {
                synchronized (lock) {
                    Tok t = tokens.get(str(c.queryParam("token")));
                    if (t == null || !users.containsKey(t.uid)) { c.closeSession(4401, "unauthorized"); return; }
                    boolean first = !online(t.uid);
                    socks.put(c.sessionId(), new Sock(c, t.uid, t.sid));
                    if (first) presence(users.get(t.uid), true);
                }
            });
            ws.onMessage(c -> {
                synchronized (lock) {
                    Sock s = socks.get(c.sessionId());
                    if (s != null) onFrame(s, c.message());
                }
            });
            ws.onClose(c -> {
                synchronized (lock) {
                    Sock s = socks.remove(c.sessionId());
                    if (s != null && !online(s.uid)) wentOffline(users.get(s.uid));
                }
            });
            ws.onError(c -> { });
        });
    }

    private void wentOffline(User u) {
        u.lastSeen = Data.now();
        presence(u, false);
    }

    private void presence(User u, boolean online) {
        Map<String, Object> frame = obj("t", "presence", "user_id", u.id, "online", online, "last_seen", u.lastSeen);
        for (long f : u.friends) push(f, frame);
    }

    @SuppressWarnings("unchecked")
    private void onFrame(Sock s, String text) {
        Map<String, Object> f;
        try {
            Object v = JSON.readValue(text, Object.class);
            if (!(v instanceof Map)) return;
            f = (Map<String, Object>) v;
        } catch (Exception e) { return; }
        User me = users.get(s.uid);
        String t = str(f.get("t"));
        if ("read".equals(t) || "typing".equals(t)) {
            Conv c = convs.get(num(f.get("conv_id")));
            if (c == null || !c.members.contains(me.id)) return;
            if ("read".equals(t)) { markRead(c, me, num(f.get("msg_id"))); return; }
            Map<String, Object> frame = obj("t", "typing", "conv_id", c.id, "user_id", me.id);
            for (long uid : c.members) if (uid != me.id && !users.get(uid).blocks.contains(me.id)) push(uid, frame);
        } else if ("call".equals(t)) {
            User to = users.get(num(f.get("to")));
            if (to == null || to.id == me.id || to.blocks.contains(me.id)) return;
            Map<String, Object> frame = new LinkedHashMap<>(f);
            frame.put("from", me.id);
            frame.put("nickname", me.nickname);
            push(to.id, frame);
        }
        // "pong" and anything else: nothing to do
    }

    /** Queues a frame for every open socket of the user. Called under the lock; sends run on the out thread. */
    private void push(long uid, Map<String, Object> frame) {
        String text;
        try { text = JSON.writeValueAsString(frame); } catch (JsonProcessingException e) { throw new RuntimeException(e); }
        for (Sock s : socks.values()) if (s.uid == uid) send(s, text);
    }

    private void send(Sock s, String text) {
        out.execute(() -> { try { if (s.ws.session.isOpen()) s.ws.send(text); } catch (Exception ignored) {} });
    }
}
