/*
 * Tests for voice and video calls in which the second account is a Peer on its own Ws socket that
 * records the "call" frames it receives and sends offer, answer, hangup, reject and busy frames.
 * The app side is driven through FriendInfoActivity, CallActivity, CallService, the work-mode
 * overlay card, and directly through CallManager. Before each test the CallManager singleton is
 * cleared and mic and camera are granted; after each test every peer socket is closed. Outcomes
 * are checked on screen, in the frames the peer got, and in the server's call log read by logged.
 */
package com.prirelia.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice and video calls (job 9) with the second account on its own socket, and CallManager's rules. */
public class CallTest extends AppTestBase {

    /** The second account's side: its own Ws, the call frames it got, and what it sends. */
    private final List<Ws> peers = new ArrayList<>();

    /**
     * Listener for the peer's socket. Callbacks may come from the socket's own thread, which is
     * why open is volatile and got is a copy-on-write list.
     */
    class Peer implements Ws.Listener {
        final List<Map<String, Object>> got = new CopyOnWriteArrayList<>();
        final Ws ws;
        volatile boolean open;
        String media = "audio";

        /**
         * Blocks until onOpen has run, so a test can send from the peer straight after
         * construction.
         */
        Peer(Map<String, Object> acc) {
            ws = new Ws(Api.wsUrl(token(acc)), this);
            // Registering the socket first lets closePeers close it even when the wait below
            // fails.
            peers.add(ws);
            ws.connect();
            waitFor("the peer's socket", () -> open);
        }
        public void onOpen() { open = true; }
        /**
         * Only frames whose "t" is "call" are kept; every other push is dropped.
         */
        public void onText(String t) { Map<String, Object> m = Json.obj(Json.parse(t)); if ("call".equals(m.get("t"))) got.add(m); }
        public void onClose(String r) { open = false; }

        /**
         * Waits for the first received frame with that action and removes it, so asking again for
         * the same action waits for a new frame. The one-element array carries the match out of
         * the lambda.
         */
        Map<String, Object> frame(String action) {
            Map<String, Object>[] f = new Map[1];
            waitFor("\"" + action + "\" at the peer", () -> {
                for (Map<String, Object> m : got) if (action.equals(m.get("action"))) { f[0] = m; return true; }
                return false;
            });
            got.remove(f[0]);
            return f[0];
        }

        /**
         * Builds a call frame from the peer's current media. A non-null type adds "data" holding
         * an SDP and that type; the SDP has an audio line, plus a video line when media is
         * "video". send("hangup", id, me, null) therefore sends no data at all.
         */
        void send(String action, String callId, long to, String type) {
            Map<String, Object> m = new LinkedHashMap<>(), d = new LinkedHashMap<>();
            m.put("t", "call"); m.put("action", action); m.put("call_id", callId); m.put("to", to); m.put("media", media);
            if (type != null) { d.put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 0\r\n" + ("video".equals(media) ? "m=video 9 RTP/AVP 96\r\n" : "")); d.put("type", type); m.put("data", d); }
            ws.send(Json.write(m));
        }
    }

    @Before public void freshCallManager() throws Exception {
        // The singleton keeps the first test's Application as its context; Android has one per process.
        Field f = CallManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // With instance null, the next CallManager.get() builds a manager bound to this test's
        // Application.
        f.set(null, null);
        // Granting the mic and camera lets calls proceed without stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Closes the peer sockets opened by this test; peers belongs to the test instance, so it
     * starts empty for each test.
     */
    @After public void closePeers() { for (Ws w : peers) w.close(); }

    /**
     * Connects the app's own socket and waits for it, so frames between the app and the peer flow
     * both ways.
     */
    private void online() {
        Session.connect();
        waitFor("the app's socket", Session::connected);
    }

    /** The call screen's round buttons that show the given icon, left to right. */
    private static List<View> buttons(View v, int icon, List<View> out) {
        // Matches an ImageView whose drawable came from the given resource and collects its
        // parent, the round button. The walk is depth-first, so the list follows layout order.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == icon) out.add((View) v.getParent());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), icon, out);
        return out;
    }

    /**
     * Takes the first match; an icon that is absent throws IndexOutOfBoundsException.
     */
    private static View button(View root, int icon) { return buttons(root, icon, new ArrayList<>()).get(0); }

    /** The status the server's call log holds for this call, as the account reported it. */
    private static String logged(Map<String, Object> acc, String callId) {
        // Reads the account's call log and returns the status for the matching call_id. Any
        // failure or a missing entry gives "", so the waitFor callers keep polling until the
        // server has recorded the call.
        try {
            for (Object o : Json.arr(Json.obj(Json.parse(Http.get("/api/calls/log", token(acc)))).get("calls")))
                if (callId.equals(Json.str(Json.obj(o).get("call_id")))) return Json.str(Json.obj(o).get("status"));
        } catch (Exception ignored) {}
        return "";
    }

    /** The peer offers a call: the app posts the call notification and opens the ringing call screen. */
    private CallActivity ringing(Peer peer, long me, String callId, String peerName) {
        // The peer offers to the app's account. The app must then post notification 4400 on the
        // call channel and start CallActivity, and the screen must reach the ringing state.
        peer.send("offer", callId, me, "offer");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the incoming-call notification", () -> shadowOf(nm).getNotification(4400) != null);
        Notification n = shadowOf(nm).getNotification(4400);
        assertEquals(Session.CHANNEL_CALL, n.getChannelId());
        assertEquals(peerName, n.extras.getString(Notification.EXTRA_TITLE));
        Intent[] it = new Intent[1];
        // Each poll takes the next started activity and skips any that are not CallActivity; the
        // assignment inside the lambda keeps the latest one.
        waitFor("the call screen started", () -> (it[0] = shadowOf(app).getNextStartedActivity()) != null
                && it[0].getComponent().getClassName().equals(CallActivity.class.getName()));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, it[0]).setup().get();
        // The expected wording depends on the peer's media: 视频 for video, 语音 otherwise.
        String kind = "video".equals(peer.media) ? "视频" : "语音";
        assertEquals("邀请你" + kind + "通话", n.extras.getString(Notification.EXTRA_TEXT));
        waitFor("ringing", () -> CallManager.get().ringing() && screen(call).contains(peerName + " 邀请你" + kind + "通话"));
        return call;
    }

    /**
     * A call placed from the friend's profile is answered by the peer, runs under the foreground
     * CallService, switches speaker and mute, and is hung up, with the server logging it as ended.
     */
    @Test public void outgoingCallIsAnsweredControlledAndHungUp() throws Exception {
        List<Map<String, Object>> ab = friends("甲", "乙");
        Peer b = new Peer(ab.get(1));
        online();
        Intent info = new Intent(app, FriendInfoActivity.class)
                .putExtra(FriendInfoActivity.EXTRA_ID, id(ab.get(1))).putExtra(FriendInfoActivity.EXTRA_NAME, "乙");
        View fi = Robolectric.buildActivity(FriendInfoActivity.class, info).setup().get().getWindow().getDecorView();
        // Tapping 语音通话 starts CallActivity, whose intent nextStarted returns.
        click(find(fi, "语音通话"));
        ActivityController<CallActivity> first = Robolectric.buildActivity(CallActivity.class, nextStarted()).setup();
        CallActivity call = first.get();
        Map<String, Object> offer = b.frame("offer");
        assertEquals(id(ab.get(0)), Json.num(offer.get("from")));
        assertEquals("audio", offer.get("media"));
        assertTrue(screen(call).contains("乙"));

        String cid = Json.str(offer.get("call_id"));
        // The peer answers with an SDP of type answer, which moves the screen to 通话中.
        b.send("answer", cid, id(ab.get(0)), "answer");
        waitFor("通话中 on the call screen", () -> screen(call).contains("通话中"));

        // foreground service with the ongoing notification while in the call; tapping it returns to the call
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), svc.getComponent().getClassName());
        ServiceController<CallService> sc = Robolectric.buildService(CallService.class, svc).create().startCommand(0, 1);
        Notification fg = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("语音通话中 · 乙", fg.extras.getString(Notification.EXTRA_TITLE));
        // Opening the contentIntent of the ongoing notification builds a second CallActivity for
        // the same call.
        CallActivity back = Robolectric.buildActivity(CallActivity.class, shadowOf(fg.contentIntent).getSavedIntent()).setup().get();
        View root = back.getWindow().getDecorView();
        assertTrue(screen(back).contains("通话中"));
        // the replaced screen is destroyed after the new one was created: the new one still ticks
        first.pause().stop().destroy();
        // Two seconds of main-looper time let the call timer tick; "通话中 0:0" matches any elapsed
        // time below ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen(back), screen(back).contains("通话中 0:0"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());                   // a voice call starts on the earpiece
        click(button(root, R.drawable.ic_speaker));
        assertTrue(audio.isSpeakerphoneOn());
        click(button(root, R.drawable.ic_mic));
        assertTrue(CallManager.get().muted());

        // On the in-call screen the first ic_call button is the hang-up; pressing it sends hangup
        // with the same call_id and stops CallService.
        click(button(root, R.drawable.ic_call));
        assertEquals(cid, Json.str(b.frame("hangup").get("call_id")));
        assertFalse(CallManager.get().active);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor("the call in the server's log as ended", () -> "ended".equals(logged(ab.get(0), cid)));
    }

    /**
     * The first incoming voice call is rejected with the red button. The second, a video call, is
     * accepted with the green button and later ended by the peer; the log shows rejected and then
     * ended.
     */
    @Test public void incomingCallRingsIsRejectedThenVideoCallAccepted() throws Exception {
        List<Map<String, Object>> ab = friends("甲", "乙");
        long me = id(ab.get(0));
        Peer b = new Peer(ab.get(1));
        online();
        CallActivity call = ringing(b, me, "in1", "乙");
        click(buttons(call.getWindow().getDecorView(), R.drawable.ic_call, new ArrayList<>()).get(0));   // red: reject
        assertEquals("in1", b.frame("reject").get("call_id"));
        assertTrue(call.isFinishing());
        waitFor("the call in the server's log as rejected", () -> "rejected".equals(logged(ab.get(0), "in1")));

        // Switching the peer to video adds the video line to its SDP, sets "video" on its frames,
        // and changes the expected ring text to 视频.
        b.media = "video";
        CallActivity again = ringing(b, me, "in2", "乙");
        click(buttons(again.getWindow().getDecorView(), R.drawable.ic_call, new ArrayList<>()).get(1));  // green: accept
        Map<String, Object> answer = b.frame("answer");
        assertEquals("in2", answer.get("call_id"));
        assertEquals("answer", Json.obj(answer.get("data")).get("type"));
        assertEquals("video", answer.get("media"));
        waitFor("通话中 on the call screen", () -> screen(again).contains("通话中"));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());  // video: speaker
        // The peer ends the call with a data-less hangup frame.
        b.send("hangup", "in2", me, null);
        waitFor("the call ended by the peer", () -> !CallManager.get().active);
        waitFor("the call in the server's log as ended", () -> "ended".equals(logged(ab.get(0), "in2")));
    }

    /**
     * In work mode the incoming call shows as an overlay card instead of the call screen.
     * Rejecting on the card sends a hangup frame, yet the server logs the call as rejected.
     */
    @Test public void workModeCardRingsAndItsRejectEndsTheCall() throws Exception {
        List<Map<String, Object>> ab = friends("甲", "乙");
        Peer b = new Peer(ab.get(1));
        online();
        WorkMode.setEnabled(app, true);
        // The card is drawn as an overlay, so the shadow must report the overlay permission as
        // granted.
        ShadowSettings.setCanDrawOverlays(true);
        // Default media info lets the looping alert's player prepare without a registered source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        b.send("offer", "w1", id(ab.get(0)), "offer");
        // The window manager shadow lists the views added to it, which is where the overlay card
        // lives.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View[] card = new View[1];
        waitFor("the call card", () -> {
            // Any view holding a 拒绝 button is taken as the card, the last such view winning, and
            // the wait ends once its text shows the caller and the invitation.
            for (View v : wm.getViews()) if (findOrNull(v, "拒绝") != null) card[0] = v;
            return card[0] != null && texts(card[0]).contains("乙\n邀请你语音通话");
        });
        assertTrue(CallManager.get().ringing());
        assertTrue(Sounds.working());                             // the looping alert, not the ring tone
        click(find(card[0], "拒绝"));
        assertEquals("w1", b.frame("hangup").get("call_id"));
        assertFalse(CallManager.get().active);
        assertFalse(Sounds.working());
        waitFor("rejected in the log", () -> "rejected".equals(logged(ab.get(0), "w1")));
    }

    /**
     * Covers the busy reply to a second offer and each way an unanswered call ends: cancelled by
     * the caller, rejected by the peer, ended on the peer's busy, and missed when nobody answers.
     */
    @Test public void secondOfferGetsBusyAndUnansweredCallsAreCancelledRejectedOrMissed() throws Exception {
        List<Map<String, Object>> ab = friends("甲", "乙");
        long me = id(ab.get(0));
        Peer b = new Peer(ab.get(1)), c = new Peer(newUser("丙"));
        online();
        CallManager cm = CallManager.get();
        // CallManager is used directly here, with no CallActivity, so it is given the context here
        // before placing calls.
        cm.init(app);
        cm.startOutgoing(id(ab.get(1)), "乙", false);
        String cid = Json.str(b.frame("offer").get("call_id"));
        c.send("offer", "c1", me, "offer");
        assertEquals("c1", c.frame("busy").get("call_id"));      // busy goes back with the caller's own id
        assertTrue(cm.active);
        cm.hangup(null);                                          // given up before an answer
        assertEquals(cid, b.frame("hangup").get("call_id"));
        waitFor("cancelled in the log", () -> "cancelled".equals(logged(ab.get(0), cid)));

        cm.startOutgoing(id(ab.get(1)), "乙", false);
        String rid = Json.str(b.frame("offer").get("call_id"));
        b.send("reject", rid, me, null);                          // the peer rejects
        waitFor("rejected in the log", () -> !cm.active && "rejected".equals(logged(ab.get(0), rid)));
        cm.startOutgoing(id(ab.get(1)), "乙", false);
        b.send("busy", Json.str(b.frame("offer").get("call_id")), me, null);   // the peer is in another call
        waitFor("the call ended on busy", () -> !cm.active);

        ringing(b, me, "m1", "乙");
        // Forty-six seconds of looper time with no answer make the app give up on the ringing
        // call, send hangup, and have it logged as missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));    // nobody answers
        assertEquals("m1", b.frame("hangup").get("call_id"));
        assertFalse(cm.active);
        waitFor("missed in the log", () -> "missed".equals(logged(ab.get(0), "m1")));
    }
}
