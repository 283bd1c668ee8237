/*
 * Foreground service that keeps an active call visible through a persistent notification. Tapping
 * the notification reopens the call screen, and its hangup action sends an intent back to this
 * service. Each start either ends the call, stops at once when CallManager has no active call, or
 * (re)posts the notification.
 */
package com.prirelia.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the app process (and the WebRTC call) alive while a call is active
 * and shows an ongoing "通话中" notification with a hangup action.
 */
public class CallService extends Service {
    public static final int NOTIF_ID = 4500;
    private static final String ACTION_HANGUP = "com.prirelia.chat.HANGUP";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The hangup action returns START_NOT_STICKY so the system will not restart the service
        // after it stops itself.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            CallManager.get().hangup(null);
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the call already ended, any late startCallService request stops the service without
        // posting a notification.
        if (!CallManager.get().active) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every start rebuilds the notification from CallManager's current peer and video flag,
        // and the fixed id replaces the earlier one.
        startForeground(NOTIF_ID, buildNotification());
        return START_STICKY;
    }

    private Notification buildNotification() {
        boolean video = CallManager.get().isVideo;
        String peer = CallManager.get().peerName;
        if (peer == null || peer.isEmpty()) peer = "对方";

        // open the call screen when tapped
        Intent open = new Intent(this, CallActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, Session.CHANNEL_CALL);
        b.setContentTitle((video ? "视频" : "语音") + "通话中 · " + peer)
                .setContentText("点击返回通话")
                .setSmallIcon(R.drawable.ic_notify)
                .setOngoing(true)
                .setContentIntent(contentPi)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        b.setColor(Ui.GREEN);

        // hangup action
        Intent hangupIntent = new Intent(this, CallService.class).setAction(ACTION_HANGUP);
        // Request code NOTIF_ID + 1 keeps this PendingIntent apart from the content intent, which
        // uses NOTIF_ID.
        PendingIntent hangupPi = PendingIntent.getService(this, NOTIF_ID + 1, hangupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(R.drawable.ic_call, "挂断", hangupPi).build());
        return b.build();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
