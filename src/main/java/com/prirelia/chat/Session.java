/*
 * Keeps the signed-in account's state in static fields, stored in and loaded from the "session"
 * SharedPreferences file, and owns the single realtime WebSocket. Each incoming frame first has
 * its side effects: pong replies, a forced logout, alerts and notifications, badge clears and call
 * signals. It is then broadcast on the main thread to the registered Ev listeners. init must run
 * first, because clear, maybeNotify and the socket callbacks all use the application context it
 * stores. After a close the socket reconnects every 4 seconds while logged in, and a watcher moves
 * it back to the primary base.
 */
package com.prirelia.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Global session state: token + user info, plus the realtime WebSocket hub. */
public final class Session {

    /**
     * Receives every emitted event by its frame type; data is null for ws_open and ws_close,
     * otherwise the whole parsed frame.
     */
    public interface Ev {
        void on(String type, Map<String, Object> data);
    }

    /**
     * Each field here maps to a key in load, save and clear, so a new field must be added to all
     * three; an empty token is what loggedIn treats as signed out.
     */
    public static String token = "", nickname = "", username = "", avatar = "", bio = "";
    public static boolean official = false;
    // true = 多端登录(一个账号可在多台设备同时在线); false = 单机模式(一个账号仅一台固定设备)
    public static boolean multiDevice = true;
    /** user ids I blocked */
    public static final Set<Long> blocked = Collections.synchronizedSet(new HashSet<>());

    /**
     * Android keeps a channel's sound and vibration settings once it has been created, so changing
     * these needs a new id, not an edit to the old channel.
     */
    public static final String CHANNEL_MSG = "prirelia-messages-v3";
    public static final String CHANNEL_CALL = "prirelia-calls-v2";
    public static final String CHANNEL_SVC = "prirelia-service";

    private static Context app;
    private static Ws ws;
    /**
     * True only between onOpen and the next onClose or disconnect.
     */
    private static volatile boolean connected = false;
    /**
     * While set, a server "logout" frame is ignored and onClose schedules no reconnect.
     */
    public static volatile boolean multiSwitching = false; // switching devices - drop socket silently
    public static long uid = 0; // sender = me is skipped on incoming msgs

    public static volatile boolean foreground = false;
    /**
     * maybeNotify treats a message as on screen only when this equals its conversation id and
     * foreground is also true.
     */
    public static volatile long visibleConv = 0; // conversation currently on screen
    /**
     * Copy-on-write lets emit iterate on the main thread while other threads add or remove
     * listeners.
     */
    private static final List<Ev> listeners = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Session() {}

    /**
     * load runs before renewInBackground because renewal reads the saved token; with no saved
     * token, renewal returns at once.
     */
    public static void init(Context c) {
        app = c.getApplicationContext();
        ImageLoader.init(app);
        createChannels(app);
        load(app);
        Badge.init(app);
        renewInBackground();
    }

    /** Renew the saved token. Async + best-effort. */
    public static void renewInBackground() {
        // The token is captured so the thread can tell later whether a logout or a new login
        // replaced it during the request.
        final String tk = token;
        if (tk == null || tk.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String fresh = Api.renewToken(token);
                    // A logout (or another login) during the request keeps its own token.
                    if (fresh != null && !fresh.isEmpty() && tk.equals(token)) {
                        token = fresh;
                        Session.save(app);
                    }
                } catch (Exception ignored) {}
            }
        }, "token-renew").start();
    }

    public static Context context() { return app; }

    /** Pull the block list from the server. */
    public static void refreshBlocks() {
        // The set is cleared only after Api.blocks returns, so a failed request keeps the previous
        // entries.
        final String tk = token;
        if (tk == null || tk.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<Object> list = Api.blocks(tk);
                    blocked.clear();
                    for (Object o : list) blocked.add(Json.num(Json.obj(o).get("id")));
                } catch (Exception ignored) {}
            }
        }, "blocks-load").start();
    }

    /**
     * Missing keys fall back to defaults: empty strings, official false, multiDevice true and uid
     * 0.
     */
    public static void load(Context c) {
        SharedPreferences p = c.getSharedPreferences("session", Context.MODE_PRIVATE);
        token = p.getString("token", "");
        nickname = p.getString("nickname", "");
        username = p.getString("username", "");
        avatar = p.getString("avatar", "");
        bio = p.getString("bio", "");
        official = p.getBoolean("official", false);
        multiDevice = p.getBoolean("multi_device", true);
        uid = p.getLong("uid", 0);
    }

    /**
     * apply() queues the disk write and returns without waiting for it.
     */
    public static void save(Context c) {
        c.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("nickname", nickname)
            .putString("username", username).putString("avatar", avatar)
            .putString("bio", bio).putBoolean("official", official)
            .putBoolean("multi_device", multiDevice)
            .putLong("uid", uid).apply();
    }

    /**
     * The fields are reset before disconnect, so when the closing socket's onClose schedules a
     * reconnect, loggedIn() is already false and the retry does nothing.
     */
    public static void clear(Context c) {
        token = ""; nickname = ""; username = ""; avatar = ""; bio = ""; official = false;
        multiDevice = true; multiSwitching = false; blocked.clear(); uid = 0;
        c.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().apply();
        Badge.clearAll(c);
        Store.clear(c); // drop the local cache so nothing survives the account
        c.stopService(new Intent(c, ChatService.class));
        KeepAlive.cancel(c);
        disconnect();
    }

    public static boolean loggedIn() { return token != null && !token.isEmpty(); }

    /**
     * Duplicates are ignored, so a listener registered twice still gets each event once.
     */
    public static void addListener(Ev l) { if (!listeners.contains(l)) listeners.add(l); }
    public static void removeListener(Ev l) { listeners.remove(l); }

    /**
     * Listeners run later on the main thread, one after another; an exception in one is swallowed
     * so the rest still receive the event.
     */
    public static void emit(final String type, final Map<String, Object> data) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                for (Ev l : listeners) {
                    try { l.on(type, data); } catch (Exception ignored) {}
                }
            }
        });
    }

    // ---------- websocket ----------

    /** Periodic check for switching back to the primary endpoint. */
    private static boolean primaryWatch = false;
    /**
     * Counts closes since the last successful open; onOpen resets it to 0.
     */
    private static int wsFails = 0;

    /**
     * Returns early when signed out or when the current socket is already open, so repeated calls
     * do not stack sockets.
     */
    public static void connect() {
        if (!loggedIn()) return;
        if (ws != null && ws.isOpen()) return;
        connected = false;
        // A socket still connecting is let go, so only one socket ever delivers frames.
        if (ws != null) ws.close();
        // The URL is built from the token at this moment, so a renewed token takes effect on the
        // next connect.
        ws = new Ws(Api.wsUrl(token), new Ws.Listener() {
            public void onOpen() {
                connected = true; wsFails = 0; startPrimaryWatch(); emit("ws_open", null);
            }

            public void onText(String text) {
                Map<String, Object> data;
                // A frame that is not a JSON object is dropped and is not emitted.
                try { data = Json.obj(Json.parse(text)); } catch (Exception e) { return; }
                String t = Json.str(data.get("t"));
                // Server pings are answered here and are not passed on to listeners.
                if ("ping".equals(t)) { sendWs("{\"t\":\"pong\"}"); return; }
                if ("logout".equals(t)) {
                    if (multiSwitching) return; // we're the ones switching: stay logged in
                    // Clearing the session and opening login are posted to the main thread;
                    // NEW_TASK is needed to start an activity from the application context, and
                    // CLEAR_TASK removes the existing screens.
                    MAIN.post(new Runnable() { public void run() {
                        clear(app);
                        Intent i = new Intent(app, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        app.startActivity(i);
                    }});
                    return;
                }
                if ("msg".equals(t)) maybeNotify(data);
                // A read receipt carrying our own uid means another device of this account read
                // the conversation, so the local badge is cleared.
                if ("read".equals(t) && Json.num(data.get("user_id")) == uid)
                    Badge.clearConv(app, Json.num(data.get("conv_id"))); // read on another device
                if ("conv_cleared".equals(t))
                    Badge.clearConv(app, Json.num(data.get("conv_id")));
                if ("call".equals(t)) {
                    try { CallManager.get().onSignal(data); } catch (Throwable ignored) {} // call handling must never kill msg delivery
                }
                // All other frames, including msg, read and call, reach listeners only after the
                // side effects above.
                emit(t, data);
            }

            public void onClose(String reason) {
                connected = false; wsFails++;
                // For example, the first close sets wsFails to 1 with no failover; a second close
                // with no open in between makes it 2 and calls failover, and every further close
                // before an open calls it again.
                if (wsFails >= 2) Http.failover(); // repeated failures: move to standby
                emit("ws_close", null);
                if (multiSwitching) return; // initiating a multi-device switch: don't reconnect
                // The retry checks loggedIn again after 4000 ms, so a logout during the wait stops
                // it.
                MAIN.postDelayed(new Runnable() { public void run() {
                    if (loggedIn()) connect();
                }}, 4000);
            }
        });
        ws.connect();
    }

    /** Every 45s, while on a standby base, probe the primary origin and
        switch back to it by recycling the socket. */
    private static void startPrimaryWatch() {
        // The flag is never reset, so a single 45-second loop runs for the life of the process
        // from the first open; after logout it keeps running but skips the probe.
        if (primaryWatch) return;
        primaryWatch = true;
        MAIN.postDelayed(new Runnable() { public void run() {
            // Base index 0 is the primary, so the probe runs only while a standby base is in use.
            if (Http.baseIndex() != 0 && loggedIn()) {
                new Thread(new Runnable() { public void run() {
                    // The probe is a network call, so it runs on its own thread, and the socket
                    // work is posted back to the main thread.
                    if (Http.probe(Http.baseAt(0), 4000)) {
                        Http.resetBase();
                        // Nulling ws on the main thread lets connect() open a fresh socket instead
                        // of returning on the old one.
                        MAIN.post(new Runnable() { public void run() {
                            disconnect(); // reconnect via the primary base
                            if (loggedIn()) connect(); } });
                    }
                }}, "primary-probe").start();
            }
            // The loop reschedules itself whether or not a probe ran or succeeded.
            MAIN.postDelayed(this, 45000);
        }}, 45000);
    }

    public static void disconnect() {
        // Clearing ws matters because connect() otherwise returns early on a socket that is still
        // open.
        if (ws != null) { ws.close(); ws = null; }
        connected = false;
    }

    public static boolean connected() { return connected; }

    public static void sendWs(String json) {
        // A frame sent while the socket is not open is dropped, not queued.
        if (ws != null && ws.isOpen()) ws.send(json);
    }

    public static void typing(long convId) {
        sendWs("{\"t\":\"typing\",\"conv_id\":" + convId + "}");
    }

    public static void markRead(long convId, long msgId) {
        // Local alert state for the conversation is cleared first, so the alert stops even when
        // the socket is down and the read frame is dropped.
        Sounds.stopWorkLoop(convId); Overlay.hide(convId); Badge.clearConv(app, convId); // stop the floating loop for that sender
        sendWs("{\"t\":\"read\",\"conv_id\":" + convId + ",\"msg_id\":" + msgId + "}");
    }

    // ---------- notifications ----------

    public static void createChannels(Context c) {
        // Creating a channel that already exists does not reset settings the user changed, so this
        // is run on every init.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Messages and calls: no channel sound or vibration - the app plays its own audio.
        NotificationChannel msg = new NotificationChannel(CHANNEL_MSG, "消息通知", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("收到新消息时提醒（声音由 App 播放）");
        msg.setSound(null, null);
        msg.enableVibration(false);
        msg.enableLights(true);
        msg.setShowBadge(true);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(msg);
        NotificationChannel call = new NotificationChannel(CHANNEL_CALL, "语音/视频来电", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("有人给你打语音或视频电话时提醒（铃声由 App 播放）");
        call.setSound(null, null);
        call.enableVibration(false);
        call.enableLights(true);
        call.setShowBadge(false);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);
        // remove the older channel ids
        try { nm.deleteNotificationChannel("prirelia-messages-v2"); nm.deleteNotificationChannel("prirelia-calls-v1"); } catch (Throwable ignored) {}
        // Minimum importance keeps the background connection's notification out of sight as far as
        // the system allows.
        NotificationChannel svc = new NotificationChannel(CHANNEL_SVC, "保持连接", NotificationManager.IMPORTANCE_MIN);
        svc.setDescription("后台保持消息连接");
        svc.setShowBadge(false);
        nm.createNotificationChannel(svc);
    }

    /** Channel importance == NONE means the user switched that channel off in
        system settings. */
    public static boolean notificationsEnabled(Context c) {
        // A missing context or manager counts as enabled, so callers do not warn in a case they
        // cannot check.
        if (c == null) return true;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return true;
        if (!nm.areNotificationsEnabled()) return false;
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_MSG);
        // A message channel that does not exist yet counts as enabled; only importance NONE, which
        // means the user turned it off, returns false.
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static void maybeNotify(Map<String, Object> data) {
        try {
            Map<String, Object> m = Json.obj(data.get("message"));
            // Our own messages, such as ones sent from another device, get no alert; while uid is
            // still 0, no message is skipped.
            if (Json.num(m.get("sender_id")) == uid) return;
            long conv = Json.num(m.get("conv_id"));
            // The conversation currently on screen gets no work alert and no system notification.
            boolean visibleNow = foreground && visibleConv == conv;
            // The sender's name is the alert's title.
            String sender = "新消息";
            Map<String,Object> su = Json.obj(m.get("sender"));
            String sn = Json.str(su.get("nickname")); if (!sn.isEmpty()) sender = sn;
            String preview = Ui.preview(Json.str(m.get("type")), Json.str(m.get("content")));
            if (WorkMode.isEnabled(app)) {
                // An active call also holds back the work loop and overlay, so they never play
                // over the call.
                boolean suppressed = visibleNow || CallManager.get().active;
                if (!suppressed) {
                    Sounds.startWorkLoop(app, conv); // looping alert owned by this conversation
                    Overlay.showMessage(app, conv, sender, preview);
                }
            } else if (!CallManager.get().active) {
                // Normal mode: the message sound (or a short vibration).
                Sounds.playMessage(app);
            }
            // The on-screen conversation skips the badge bump and notification, but in normal mode
            // it still gets the sound above.
            if (visibleNow) return; // viewing this chat: skip the system notification only
            // The count Badge.bump returns becomes the notification's number.
            int n = Badge.bump(app, conv);
            notifyMessage(app, conv, sender, preview, n);
        } catch (Exception ignored) {}
    }

    public static void notifyTest(Context c) {
        if (c == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent it = new Intent(c, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 4401 is different from the summary's 4300, so the two PendingIntents stay
        // separate instead of one updating the other.
        PendingIntent pi = PendingIntent.getActivity(c, 4401, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CHANNEL_MSG)
            .setContentTitle("测试提醒")
            .setContentText("能看到这条通知，说明消息提醒是通的")
            .setSmallIcon(R.drawable.ic_notify)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setWhen(System.currentTimeMillis());
        b.setColor(Ui.GREEN);
        try { nm.notify(Badge.TEST_NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }

    /** One summary notification for a number of unread messages. */
    public static void notifySummary(Context c, int conversations) {
        if (c == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent it = new Intent(c, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 4300, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CHANNEL_MSG)
            .setContentTitle("微聊")
            .setContentText("有 " + conversations + " 条未读消息")
            .setSmallIcon(R.drawable.ic_notify)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setNumber(conversations)
            .setWhen(System.currentTimeMillis());
        b.setColor(Ui.GREEN);
        try {
            // The fixed id 4300 makes each new summary replace the one before it rather than
            // stack.
            nm.notify(4300, Badge.decorate(b.build(), conversations));
            Badge.refresh(c);
        } catch (Exception ignored) {}
    }

    public static void notifyMessage(Context c, long convId, String sender, String text, int unread) {
        if (c == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent it = new Intent(c, ChatActivity.class);
        it.putExtra("conv_id", convId);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the conversation id as the request code gives each chat its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces its extras if one already exists.
        PendingIntent pi = PendingIntent.getActivity(c, (int) convId, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CHANNEL_MSG)
            .setContentTitle(sender)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notify)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setNumber(unread)
            .setWhen(System.currentTimeMillis());
        b.setColor(Ui.GREEN);
        // One tag and id per conversation, so a new message replaces that chat's notification
        // only. For example, conv 123456 has the tag "123456" and the id 23456 + 1 = 23457.
        nm.notify(String.valueOf(convId), (int) (convId % 100000) + 1, Badge.decorate(b.build(), unread));
        Badge.refresh(c); // home-screen badge (total, not just this conversation)
    }
}
