package com.prirelia.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the process, and with it the message WebSocket, alive in the
 * background. Shows a quiet ongoing notification on the "保持连接" channel. Started by KeepAlive.
 */
public class ChatService extends Service {
    /**
     * Above the message notification ids ((conv % 100000) + 1, at most 100000), so a chat's
     * notification never replaces this one. Also the request code of the content PendingIntent.
     */
    public static final int NOTIF_ID = 100001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart runs in a fresh process with no activity: load the session (and create
        // the channels) here.
        if (Session.context() == null) Session.init(this);
        // startForeground comes first even when about to stop: a service started with
        // startForegroundService must call it.
        startForeground(NOTIF_ID, buildNotification());
        if (!Session.loggedIn()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // connect() keeps an open socket and otherwise opens a new one.
        Session.connect();
        return START_STICKY;
    }

    private Notification buildNotification() {
        // open the app when tapped
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, Session.CHANNEL_SVC);
        b.setContentTitle("微聊")
                .setContentText("后台保持消息连接")
                .setSmallIcon(R.drawable.ic_notify)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentPi)
                .setCategory(Notification.CATEGORY_SERVICE);

        b.setColor(Ui.GREEN);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
