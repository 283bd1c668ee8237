/*
 * Stores a work-mode flag in the "session" preferences file. apply() turns that flag into the
 * keep-screen-on window flag for one activity, so it has to be called on each activity whose
 * window should follow it. Turning the mode off also calls Sounds.stopWorkLoop and
 * Overlay.hideAll.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Context;

/** 本地工作模式开关：开启时保持屏幕常亮，关闭时停止工作提示音并隐藏全部悬浮窗。 */
public final class WorkMode {
    /**
     * The file is named "session" and other session data may share it; only the work_mode key is
     * touched here.
     */
    private static final String PREF = "session";
    private static final String KEY = "work_mode";

    private WorkMode() { }

    public static boolean isEnabled(Context c) {
        // A null context reads as disabled, and so does a missing key.
        return c != null && c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context c, boolean enabled) {
        if (c == null) return;
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
        // Only disabling has side effects. Enabling just stores the flag, and apply() does the
        // rest.
        if (!enabled) {
            Sounds.stopWorkLoop(-1L);
            Overlay.hideAll();
        }
    }

    public static void apply(Activity activity) {
        if (activity == null) return;
        // Exceptions from getWindow() or the flag calls are swallowed, so a call on an activity
        // with no window does nothing.
        try {
            if (isEnabled(activity)) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable ignored) { }
    }
}
