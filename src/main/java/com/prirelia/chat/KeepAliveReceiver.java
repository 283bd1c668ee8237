package com.prirelia.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakeup from the keep-alive alarm: make sure the service is alive, then
 * re-arm the one-shot alarm for the next round.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Returning here without re-arming ends the alarm chain after logout.
        if (!Session.loggedIn()) return;
        try {
            KeepAlive.startService(ctx);
        } finally {
            // In finally so the next alarm is armed even if starting the service fails.
            KeepAlive.schedule(ctx);
        }
    }
}
