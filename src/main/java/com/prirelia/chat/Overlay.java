package com.prirelia.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

/**
 * Floating window for Work Mode. A small amount of state lives here: whether
 * the card shown is a chat popup or an incoming-call popup, plus the
 * currently pending call Intent.
 *
 * Two categories:
 *  · Chat: shows "sender / preview" with only a 查看 (view) button; 查看
 *    jumps straight into that conversation. A newer alert replaces the
 *    current card instead of stacking a new one.
 *  · Call: shows 接听 (answer) / 拒绝 (reject). 接听 launches the original
 *    call Intent; 拒绝 hangs up and closes the card.
 */
public final class Overlay {

    private Overlay() {}

    private static WindowManager wm;
    private static View card;
    private static PowerManager.WakeLock wake;
    private static String kind = "";          // "msg" | "call"
    private static long msgConv;              // the pending chat's conversation id
    private static Intent pendingCall;        // the incoming call waiting to be answered

    public static boolean canShow(Context ctx) {
        if (ctx == null) return false;
        // Returns false for a null context or if the permission check throws.
        try { return Settings.canDrawOverlays(ctx); } catch (Throwable e) { return false; }
    }

    /**
     * Chat alert: sender plus a preview and a single 查看 (view) button.
     * Replaces whatever card is currently shown.
     */
    public static void showMessage(Context ctx, final long convId, String title, String body) {
        // Nothing is shown unless Work Mode is on and overlay permission is granted.
        if (ctx == null || !WorkMode.isEnabled(ctx) || !canShow(ctx)) return;
        final Context app = ctx.getApplicationContext();
        post(new Runnable() { @Override public void run() {
            // Removing the old card first means at most one card is ever attached.
            remove();
            // A chat alert replaces a call card, so any pending call Intent is dropped.
            pendingCall = null;
            kind = "msg";
            msgConv = convId;
            LinearLayout box = buildCard(app);
            box.addView(label(app, "客户消息", Ui.GREEN));
            box.addView(name(app, title != null && !title.isEmpty() ? title : "新消息"));
            box.addView(body(app, body != null && !body.isEmpty() ? body : "你有一条新消息"));
            LinearLayout row = Ui.row(app);
            row.setGravity(Gravity.END);
            TextView view = action(app, "查看", Ui.GREEN);
            view.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The conversation lookup runs on its own thread. The card is removed right away,
                // without waiting for it.
                openChat(app, convId);
                remove();
            } });
            row.addView(view);
            box.addView(row);
            add(app, box);
        } });
    }

    /**
     * Incoming call: alert with the caller's name and 接听 / 拒绝.
     * 接听 launches {@code callIntent}; 拒绝 hangs up without launching
     * anything.
     */
    public static void showCall(Context ctx, String name, boolean video, final Intent callIntent) {
        if (ctx == null || !WorkMode.isEnabled(ctx) || !canShow(ctx)) return;
        final Context app = ctx.getApplicationContext();
        post(new Runnable() { @Override public void run() {
            remove();
            kind = "call";
            // Clearing msgConv means hide(convId) can never match while a call card is up.
            msgConv = 0;
            pendingCall = callIntent;
            LinearLayout box = buildCard(app);
            box.addView(label(app, "隐藏铃声 · 工作模式", Ui.GREEN));
            box.addView(name(app, name != null && !name.isEmpty() ? name : "来电"));
            box.addView(body(app, video ? "邀请你视频通话" : "邀请你语音通话"));
            LinearLayout row = Ui.row(app);
            row.setGravity(Gravity.END);
            TextView reject = action(app, "拒绝", Ui.RED);
            reject.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Hang-up errors are ignored, and the card is closed either way.
                try { CallManager.get().hangup("拒绝"); } catch (Throwable ignored) {}
                remove();
            } });
            TextView accept = action(app, "接听", Ui.GREEN);
            accept.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The Intent is captured before remove() runs, then launched after the card is
                // gone.
                Intent it = pendingCall;
                remove();
                if (it != null) { try { app.startActivity(it); } catch (Throwable ignored) {} }
            } });
            row.addView(reject);
            row.addView(accept);
            box.addView(row);
            add(app, box);
        } });
    }

    /** Removes the chat-alert card if it belongs to the given conversation. */
    public static void hide(long convId) {
        // Only a chat card for this exact conversation is removed. Call cards are left alone.
        if ("msg".equals(kind) && msgConv == convId) remove();
    }
    public static void hideCall() {
        if ("call".equals(kind)) { remove(); pendingCall = null; }
    }
    public static void hideAll() { remove(); pendingCall = null; }

    private static LinearLayout buildCard(Context app) {
        LinearLayout box = Ui.column(app);
        box.setBackground(Ui.round(0xF7FFFFFF, 14, app));
        box.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 10));
        box.setElevation(Ui.dp(app, 8));
        return box;
    }
    private static TextView label(Context app, String t, int color) {
        TextView x = Ui.text(app, t, 12, color);
        x.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return x;
    }
    private static TextView name(Context app, String t) {
        TextView x = Ui.text(app, t, 16, Ui.TEXT);
        x.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        x.setPadding(0, Ui.dp(app, 4), 0, 0);
        return x;
    }
    private static TextView body(Context app, String t) {
        TextView x = Ui.text(app, t, 13, Ui.SUB);
        x.setPadding(0, Ui.dp(app, 4), 0, Ui.dp(app, 2));
        x.setMaxLines(2);
        x.setEllipsize(TextUtils.TruncateAt.END);
        return x;
    }
    private static TextView action(Context app, String t, int color) {
        TextView x = Ui.text(app, t, 15, color);
        x.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        x.setPadding(Ui.dp(app, 14), Ui.dp(app, 8), Ui.dp(app, 6), Ui.dp(app, 4));
        return x;
    }

    private static void add(Context app, View box) {
        try {
            wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            int sw = app.getResources().getDisplayMetrics().widthPixels;
            // Width is the screen width minus 32 dp, capped at 360 dp. For example, a 1080 px
            // screen at density 3 gives min(984, 1080) = 984 px.
            int width = Math.min(sw - Ui.dp(app, 32), Ui.dp(app, 360));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    width, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The card sits 64 dp below the top edge, centred horizontally.
            lp.y = Ui.dp(app, 64);
            wm.addView(box, lp);
            // card is set only after addView succeeds. If adding fails, card is null, so remove()
            // has nothing to detach.
            card = box;
            acquireWake(app);                  // wake the screen so the card is visible even when it was off
        } catch (Throwable ignored) { card = null; }
    }

    private static void remove() {
        // removeView errors are ignored. The state below is reset even if the view was already
        // gone.
        try { if (card != null && wm != null) wm.removeView(card); } catch (Throwable ignored) {}
        card = null;
        kind = "";
        msgConv = 0;
        releaseWake();
    }

    /** Keep the screen woken for the alert duration (timed wake lock, released on hide). */
    private static void acquireWake(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // Any earlier lock is released before a new one is created, so only one is held at a
            // time.
            releaseWake();
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
            wake = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "prirelia:work-overlay");
            // The lock is not reference counted, so a single release() frees it no matter how
            // often it was acquired.
            wake.setReferenceCounted(false);
            // 10 * 60 * 1000 = 600,000 ms. The system releases the lock after that even if no hide
            // call comes.
            wake.acquire(10 * 60 * 1000L);     // 10 min safety cap
        } catch (Throwable ignored) {}
    }
    private static void releaseWake() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
        wake = null;
    }

    private static void post(Runnable r) {
        // Card work runs on the main thread: directly if already there, otherwise posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private static void openChat(final Context app, final long convId) {
        // Reuse the fixed parameters ChatActivity expects (conv_id / title / is_group)
        new Thread(new Runnable() { @Override public void run() {
            // If the lookup fails or the conversation isn't found, the chat opens with an empty
            // title and as a non-group chat.
            String title = ""; boolean isGroup = false;
            try {
                for (Iterator<Object> iterator = Api.conversations(Session.token).iterator(); iterator.hasNext(); ) {
                    Map<String, Object> c = Json.obj(iterator.next());
                    if (Json.num(c.get("id")) == convId) {
                        title = Json.str(c.get("name"));
                        isGroup = "group".equals(Json.str(c.get("type")));
                        break;
                    }
                }
            } catch (Exception ignored) {}
            Intent it = new Intent(app, ChatActivity.class);
            it.putExtra("conv_id", convId);
            it.putExtra("title", title);
            it.putExtra("is_group", isGroup);
            // NEW_TASK is needed because the start comes from the application context. CLEAR_TOP
            // returns to an existing ChatActivity instead of stacking another.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try { app.startActivity(it); } catch (Throwable ignored) {}
        } }, "overlay-open").start();
    }
}
