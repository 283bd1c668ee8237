package com.prirelia.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * App-owned sound playback: message sound, call ring and the work-mode loop
 * (res/raw/tsy1), each with its vibration pattern. The work loop is keyed by
 * the conversation id that owns it.
 */
public final class Sounds {
    /**
     * Each player is released before it is replaced or nulled.
     */
    private static MediaPlayer msgPlayer;
    private static MediaPlayer ringPlayer;
    private static MediaPlayer workPlayer;
    /**
     * Long.MIN_VALUE means no owner; it matches no conversation id and not the -1 force value.
     */
    private static long workConv = Long.MIN_VALUE; // which conversation owns the current loop
    /**
     * One shared reference, so stopRing() and stopWorkLoop() each cancel whatever pattern is
     * running.
     */
    private static Vibrator vibrator;
    private static long lastMsgAt = 0; // suppress message alert spam

    private Sounds() {}

    /** Non-work incoming message: the message sound, or a short vibration in
        vibrate mode, nothing in silent mode. */
    public static void playMessage(Context c) {
        if (c == null) return;
        long now = System.currentTimeMillis();
        // Skipped calls do not move lastMsgAt. Messages at 0, 1000 and 1300 ms: the first plays,
        // the second is skipped, the third plays.
        if (now - lastMsgAt < 1200) return; // avoid rapid repeats on busy groups
        lastMsgAt = now;
        int mode = ringerMode(c);
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            // Wait 0, buzz 120, pause 80, buzz 120 ms, played once.
            vibrate(c, new long[]{0, 120, 80, 120}, false);
            return;
        }

        // Play on the notification stream with the sonification content type.
        try {
            // Releases any sound still playing, so bursts never stack players.
            if (msgPlayer != null) {
                try { msgPlayer.release(); } catch (Throwable ignored) {}
                msgPlayer = null;
            }
            msgPlayer = MediaPlayer.create(c, R.raw.msg);
            if (msgPlayer == null) return;
            msgPlayer.setAudioAttributes(attrs(AudioAttributes.USAGE_NOTIFICATION));
            msgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    try { mp.release(); } catch (Throwable ignored) {}
                    // Only clears the field if no newer message sound has replaced this player.
                    if (msgPlayer == mp) msgPlayer = null;
                }
            });
            msgPlayer.start();
        } catch (Throwable ignored) {}
    }

    /** Looping incoming-call ring plus vibration. At most one ring is
        playing; starting it again is a no-op. */
    public static void startRing(Context c) {
        if (c == null) return;
        // In silent mode ringPlayer stays null, so calling again re-runs the vibration.
        if (ringPlayer != null) return; // already ringing
        // In silent mode only the vibration pattern runs.
        if (ringerMode(c) != AudioManager.RINGER_MODE_SILENT) {
            try {
                ringPlayer = MediaPlayer.create(c, R.raw.ring);
                if (ringPlayer != null) {
                    ringPlayer.setLooping(true);
                    ringPlayer.setAudioAttributes(attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
                    ringPlayer.start();
                }
            } catch (Throwable ignored) {}
        }
        // Repeat index 0 loops the whole pattern until stopRing().
        vibrate(c, new long[]{0, 800, 500, 800, 500, 1600}, true);
    }

    /** Stop the loop AND the haptic pattern (cancel + release). Idempotent. */
    public static void stopRing() {
        try { if (ringPlayer != null) { ringPlayer.stop(); ringPlayer.release(); } } catch (Throwable ignored) {}
        ringPlayer = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
    }

    public static boolean ringing() { return ringPlayer != null; }

    /** Work message loop for one owning conversation. */
    public static void startWorkLoop(Context c, long convId) {
        if (c == null) return;
        // The same conversation's loop keeps running instead of restarting.
        if (workPlayer != null && workConv == convId) return;
        stopWorkLoop(-1); // replace with the newest work message only
        stopMessage();
        stopRing(); // the two levels must never overlap
        try {
            workPlayer = MediaPlayer.create(c, R.raw.tsy1);
            if (workPlayer != null) {
                workPlayer.setLooping(true);
                workPlayer.setAudioAttributes(attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
                workPlayer.start();
                // Owner is set only when a player was created; otherwise it stays unowned.
                workConv = convId;
            }
        } catch (Throwable ignored) {}
        vibrate(c, new long[]{0, 800, 500, 800, 500, 1600}, true);
    }

    /** Stop only when convId owns the loop; pass -1 to force. */
    public static void stopWorkLoop(long convId) {
        // Any negative id forces the stop. A non-owning id, e.g. 7 while 5 owns the loop, is
        // ignored.
        if (convId >= 0 && convId != workConv) return;
        try { if (workPlayer != null) { workPlayer.stop(); workPlayer.release(); } } catch (Throwable ignored) {}
        workPlayer = null;
        workConv = Long.MIN_VALUE;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
    }

    public static boolean working() { return workPlayer != null; }

    private static void stopMessage() {
        try { if (msgPlayer != null) { msgPlayer.stop(); msgPlayer.release(); } } catch (Throwable ignored) {}
        msgPlayer = null;
    }

    // ---- internals ----

    private static int ringerMode(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the device is treated as in normal mode.
        return am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
    }

    private static AudioAttributes attrs(int usage) {
        return new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** @param repeat true = loop the waveform until explicitly cancelled
        (call ring); false = play once and stop on its own (message tap). */
    private static void vibrate(Context c, long[] pattern, boolean repeat) {
        try {
            if (vibrator == null)
                vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Repeat index 0 loops from the start; -1 plays once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat ? 0 : -1));
        } catch (Throwable ignored) {}
    }
}
