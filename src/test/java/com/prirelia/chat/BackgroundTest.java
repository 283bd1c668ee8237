/*
 * Robolectric tests that check the app's background behaviour against a live server: message
 * notifications and their badge count, logout forced by a second login, renewal of a saved token,
 * and the keep-alive service and alarm. Accounts come from the AppTestBase helpers, and the peer
 * account acts through Api calls. Screens are built with Robolectric, and each test then polls
 * with waitFor until the notification manager shadow, the "badge" or "session" preferences, or
 * Session reach the expected state. The static timestamp in Sounds is reset by reflection so that
 * an earlier test cannot silence a sound.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background work (job 10): message notifications, sounds and badges, forced logout, token renewal, keep-alive. */
public class BackgroundTest extends AppTestBase {

    /**
     * Looks up the notification for a conversation by tag and id: the tag is the conversation id
     * as a string and the id is conv % 100000 + 1, so conv 123456 gives tag "123456" and id 23457.
     * It returns null when nothing is posted or the notification was cancelled, and the tests use
     * that null to mean the notification was taken down.
     */
    private Notification shown(long conv) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(String.valueOf(conv), (int) (conv % 100000) + 1);
    }

    /**
     * The peer sends two live messages. The one notification should count both, carry the sender's
     * name as title and the newest text as body, play the message sound, and disappear once the
     * chat is opened.
     */
    @Test public void messageInBackgroundNotifiesWithSoundAndBadgeUntilRead() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Gives every data source a 500 ms duration and no preparation delay, so the shadow player
        // can prepare and play the sound instead of failing on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects the shadow of each player that is created; a copy-on-write list lets players be
        // added while the assertion below streams over it.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        Field last = Sounds.class.getDeclaredField("lastMsgAt");  // a sound from an earlier test would mute this one
        last.setAccessible(true);
        // A null target sets the static field, so the sound throttle sees no recent message sound.
        last.setLong(null, 0);
        List<Map<String, Object>> ab = friends("我", "小李");
        // The peer (index 1) opens the direct conversation toward the logged-in account (index 0).
        long conv = Api.openDirect(token(ab.get(1)), id(ab.get(0)));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the socket first makes the two messages arrive as live pushes rather than as
        // history loaded at start.
        waitFor("the app's socket", Session::connected);
        Api.send(token(ab.get(1)), conv, "text", "在吗", null, "c1");
        Api.send(token(ab.get(1)), conv, "text", "回个话", null, "c2");
        // The first message alone posts a notification numbered 1, so waiting for 2 makes sure
        // both pushes were handled.
        waitFor("a notification counting 2", () -> shown(conv) != null && shown(conv).number == 2);
        Notification n = shown(conv);
        assertEquals("小李", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("回个话", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Session.CHANNEL_MSG, n.getChannelId());
        assertTrue("message sound played", players.stream().anyMatch(s -> s.getSourceResId() == R.raw.msg));

        // tapping it opens that chat; reading it clears the badge and takes the notification down
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tap target is the saved intent inside the PendingIntent, and it must name the
        // conversation.
        assertEquals(conv, open.getLongExtra("conv_id", 0));
        // Building ChatActivity from that intent stands in for the tap; opening the chat is what
        // marks it read.
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        waitFor("the badge cleared", () -> shown(conv) == null);
        // The per-conversation counter is removed, not kept at zero, so the whole preferences file
        // ends up empty.
        assertTrue(app.getSharedPreferences("badge", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /**
     * Three messages are sent before the app starts, so they reach it only as the unread count in
     * the conversation list. That count seeds the badge, and the next live message must add to it,
     * giving 3 + 1 = 4.
     */
    @Test public void unreadCountFromTheServerCarriesIntoTheNextNotification() throws Exception {
        List<Map<String, Object>> ab = friends("我", "老周");
        long conv = Api.openDirect(token(ab.get(1)), id(ab.get(0)));
        for (int i = 0; i < 3; i++) Api.send(token(ab.get(1)), conv, "text", "离线" + i, null, "o" + i);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The badge counter for a conversation is stored under the key "c" followed by the
        // conversation id.
        waitFor("the 3 unread taken from the list", () -> app.getSharedPreferences("badge", Context.MODE_PRIVATE).getInt("c" + conv, 0) == 3);
        // The live message is sent only after the seeded count is stored, so the notification
        // number builds on 3.
        waitFor("the app's socket", Session::connected);
        Api.send(token(ab.get(1)), conv, "text", "在线", null, "o3");
        waitFor("a notification counting 4", () -> shown(conv) != null && shown(conv).number == 4);
    }

    /**
     * With multi-device turned off, a login from outside the app must end the app's session, send
     * it to LoginActivity and clear the stored token.
     */
    @Test public void secondLoginElsewhereLogsOut() throws Exception {
        Map<String, Object> a = newUser("单机");
        Api.setMultiDevice(token(a), false);
        loginAs(a);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the app's socket", Session::connected);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        String account = Json.str(Json.obj(a.get("user")).get("username"));
        // A second login to the same account, made from outside the app.
        Api.login(account, "pw" + account);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(Session.loggedIn());
        assertEquals("", app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", ""));
    }

    /**
     * Starting from a saved session must get a fresh token for the same user and write it back to
     * the "session" preferences.
     */
    @Test public void savedSessionRenewsItsToken() throws Exception {
        Map<String, Object> a = newUser("续期");
        loginAs(a);
        Session.init(app);            // the app starting with a saved session
        waitFor("a renewed token", () -> !Session.token.equals(token(a)));
        // The renewed token must still resolve to the same account on the server.
        assertEquals(id(a), Json.num(Api.me(Session.token).get("id")));
        waitFor("the new token saved", () -> Session.token.equals(app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "")));
    }

    /**
     * While logged in, the app keeps ChatService running and arms an alarm that restarts it;
     * logging out stops the service and removes the alarm, and logging in again restores both.
     */
    @Test public void keepAliveRestartsServiceAndRearmsUntilLoggedOut() throws Exception {
        Map<String, Object> a = newUser("常驻");
        loginAs(a);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity with a session starts ChatService at once.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        // The alarm's PendingIntent targets KeepAliveReceiver, and allowWhileIdle lets it fire in
        // idle mode.
        assertEquals(KeepAliveReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.allowWhileIdle);

        // Firing delivers the broadcast; idle runs the receiver, which must start the service
        // again and schedule the next alarm.
        am.fireAlarm(alarm);
        idle();
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        alarm = am.peekNextScheduledAlarm();
        assertTrue("re-armed", alarm != null);

        // A start command is needed for the service to post its foreground notification, which
        // must use the service channel.
        ServiceController<ChatService> svc = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        assertEquals(Session.CHANNEL_SVC, shadowOf(svc.get()).getLastForegroundNotification().getChannelId());
        waitFor("the service's socket", Session::connected);

        // 我 → 个性设置 → 退出登录 stops the service and takes the alarm down
        click(find(main.getWindow().getDecorView(), "我"));
        click(find(main.getWindow().getDecorView(), "个性设置"));
        // The menu entry is found by its label, so the test does not depend on the order of items.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("退出登录"));
        idle();
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull("no alarm left", am.peekNextScheduledAlarm());
        // A start command that arrives after logout makes the service stop itself.
        svc.startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        alarm.operation.send();       // an alarm already on its way finds no session
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(am.peekNextScheduledAlarm());

        loginAs(a);                   // logging in again starts and arms them as before
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(am.peekNextScheduledAlarm() != null);
    }
}
