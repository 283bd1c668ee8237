/*
 * Keeps a one-shot alarm chain running: schedule arms a wake-up 15 minutes ahead that broadcasts
 * to KeepAliveReceiver, which starts ChatService and calls schedule again. cancel and schedule
 * build the same PendingIntent, so cancel removes the armed alarm.
 */
package com.prirelia.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps ChatService alive: an alarm wakes the app after a fixed interval so
 * the receiver can restart the service if the process was killed.
 */
public final class KeepAlive {
    private KeepAlive() {
    }

    private static final int REQ = 9002;
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long INTERVAL_MS = 15 * 60 * 1000L;

    public static void schedule(Context ctx) {
        if (ctx == null || !Session.loggedIn()) return;
        final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // The alarm fires only once and may run during Doze; any failure is swallowed, leaving
            // no alarm set.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + INTERVAL_MS, pending(ctx));
        } catch (Throwable ignored) {
        }
    }

    public static void cancel(Context ctx) {
        if (ctx == null) return;
        try {
            final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pending(ctx));
        } catch (Throwable ignored) {
        }
    }

    /** Starts ChatService in the foreground when logged in. */
    public static void startService(Context ctx) {
        if (ctx == null || !Session.loggedIn()) return;
        try {
            ctx.startForegroundService(new Intent(ctx, ChatService.class));
        } catch (Throwable ignored) {
        }
    }

    private static PendingIntent pending(Context ctx) {
        // The fixed request code and receiver target give every call the same PendingIntent
        // identity, so a new schedule replaces the pending alarm and cancel matches it.
        return PendingIntent.getBroadcast(ctx, REQ,
                new Intent(ctx, KeepAliveReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
