package com.prirelia.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Map;

/**
 * Unread counts per conversation, kept in SharedPreferences ("badge": key "c" + conversation id),
 * behind the message notifications and the launcher badge. On stock Android the launcher badge is
 * the sum of Notification.number over the app's posted notifications, so each conversation's
 * notification carries that conversation's count (decorate) and the badge goes out when the
 * message notifications are gone.
 */
public final class Badge {
    private static final String PREFS = "badge";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Session.notifyTest's notification id; test() takes it down again after TEST_MS. */
    static final int TEST_NOTIF_ID = 4401;
    private static final long TEST_MS = 5000;
    private static Context app;

    private Badge() {}

    public static void init(Context c) {
        app = c.getApplicationContext();
    }

    /** One more unread message in conv; returns that conversation's new count. */
    public static synchronized int bump(Context c, long conv) {
        SharedPreferences p = prefs(c);
        int n = p.getInt("c" + conv, 0) + 1;
        p.edit().putInt("c" + conv, n).apply();
        return n;
    }

    /** conv was read (here or on another device): drop its count and its notification. */
    public static synchronized void clearConv(Context c, long conv) {
        if (c == null) c = app;
        if (c == null) return;
        prefs(c).edit().remove("c" + conv).apply();
        // The tag and id Session.notifyMessage posts this conversation under.
        NotificationManager nm = nm(c);
        if (nm != null) try { nm.cancel(String.valueOf(conv), (int) (conv % 100000) + 1); } catch (Exception ignored) {}
        refresh(c);
    }

    /** Logout: forget every count and take the message notifications down. */
    public static synchronized void clearAll(Context c) {
        if (c == null) return;
        prefs(c).edit().clear().apply();
        refresh(c);
    }

    /**
     * Takes the counts from a conversation list (each object's id and unread), replacing what was
     * kept, so the next notification carries the right number. Posted notifications are left
     * alone: MainActivity also passes its cached list, which can be older than them.
     */
    public static synchronized void sync(Context c, List<Object> convs) {
        if (c == null || convs == null) return;
        SharedPreferences.Editor e = prefs(c).edit().clear();
        for (Object o : convs) {
            Map<String, Object> m = Json.obj(o);
            long n = Json.num(m.get("unread"));
            if (n > 0) e.putInt("c" + Json.num(m.get("id")), (int) n);
        }
        e.apply();
    }

    /**
     * Brings the launcher badge to the kept total. The number itself travels on the posted
     * notifications; with nothing unread the message notifications are taken down, which puts the
     * badge out.
     */
    public static synchronized void refresh(Context c) {
        if (c == null) return;
        if (total(c) > 0) return;
        NotificationManager nm = nm(c);
        if (nm == null) return;
        try {
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                if (Session.CHANNEL_MSG.equals(s.getNotification().getChannelId())) nm.cancel(s.getTag(), s.getId());
            }
        } catch (Exception ignored) {}
    }

    /** n carrying count for the launcher badge (Notification.number). */
    public static Notification decorate(Notification n, int count) {
        if (n != null) n.number = count;
        return n;
    }

    /**
     * Badge test from the settings help: the test notification Session.notifyTest posts lights the
     * badge, and after 5 s it is taken down and the badge goes back to the real total.
     */
    public static void test(Context c) {
        if (c == null) return;
        final Context ctx = c.getApplicationContext();
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                NotificationManager nm = nm(ctx);
                if (nm != null) try { nm.cancel(TEST_NOTIF_ID); } catch (Exception ignored) {}
                refresh(ctx);
            }
        }, TEST_MS);
    }

    private static int total(Context c) {
        int sum = 0;
        for (Object v : prefs(c).getAll().values()) {
            if (v instanceof Integer) sum += (Integer) v;
        }
        return sum;
    }

    private static SharedPreferences prefs(Context c) {
        return (c != null ? c : app).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
