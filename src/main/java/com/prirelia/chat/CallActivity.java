/*
 * Runs the full-screen call screen for one audio or video call, building its views in code: a
 * full-screen remote renderer, a small local tile, the peer name with a state line, and a bottom
 * bar of round buttons. The static builders pack call details into intent extras. onCreate either
 * adopts the call CallManager already reports as ongoing, or records the video flag and peer name
 * in CallManager and asks for media permissions. Once permission is granted, begin() attaches the
 * renderers after layout, starts incoming or outgoing signaling, and starts the call service.
 * CallManager pushes state text, timer ticks and the "ended" event back through the Listener
 * methods. Closing the screen without hanging up leaves the call running in the service.
 */
package com.prirelia.chat;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;

/**
 * Full-screen call UI (audio or video).
 */
public class CallActivity extends BaseActivity implements CallManager.Listener {
    /**
     * Extra keys are written by the three builders below and read back in onCreate, begin and
     * openChatWithPeer.
     */
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_PEER_UID = "peer_uid";
    public static final String EXTRA_PEER_NAME = "peer_name";
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_SDP = "sdp";
    public static final String EXTRA_CALL_ID = "call_id";

    /**
     * This intent has no call id or SDP, so begin() takes the startOutgoing branch. NEW_TASK
     * allows starting it from a non-activity context, and CLEAR_TOP brings an existing call screen
     * forward instead of stacking a new one.
     */
    public static Intent outgoing(Context ctx, long peerUid, String peerName, boolean video) {
        Intent i = new Intent(ctx, CallActivity.class);
        i.putExtra(EXTRA_INCOMING, false);
        i.putExtra(EXTRA_PEER_UID, peerUid);
        i.putExtra(EXTRA_PEER_NAME, peerName);
        i.putExtra(EXTRA_VIDEO, video);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * The caller's offer SDP and call id are handed to CallManager.onRemoteOffer by begin() once
     * permissions are granted, before the user taps accept.
     */
    public static Intent incoming(Context ctx, String callId, long peerUid, String peerName, boolean video,
                                  String sdp) {
        Intent i = new Intent(ctx, CallActivity.class);
        i.putExtra(EXTRA_INCOMING, true);
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_PEER_UID, peerUid);
        i.putExtra(EXTRA_PEER_NAME, peerName);
        i.putExtra(EXTRA_VIDEO, video);
        i.putExtra(EXTRA_SDP, sdp);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Copies the current call's details from CallManager and carries no SDP. onCreate ignores the
     * incoming flag whenever CallManager reports the call as ongoing.
     */
    public static Intent resume(Context ctx) {
        // Re-open the call UI for the ongoing call.
        Intent i = new Intent(ctx, CallActivity.class);
        i.putExtra(EXTRA_INCOMING, true);
        i.putExtra(EXTRA_CALL_ID, CallManager.get().callId);
        i.putExtra(EXTRA_PEER_UID, CallManager.get().peerUid);
        i.putExtra(EXTRA_PEER_NAME, CallManager.get().peerName);
        i.putExtra(EXTRA_VIDEO, CallManager.get().isVideo);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * incoming and answered choose which button set renderActions shows and what back does.
     * started keeps begin() from running twice.
     */
    private boolean incoming;
    private boolean video;
    private boolean answered;
    private boolean started;

    private SurfaceViewRenderer remote;
    private SurfaceViewRenderer local;
    private TextView title;
    private TextView stateText;
    private ImageView muteIcon;
    private ImageView speakerIcon;
    private LinearLayout actions;
    private LinearLayout extra;
    private LinearLayout info;
    private LinearLayout controls;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean wasOngoing = CallManager.get().ongoing();
        // A reopened ongoing call is treated as already answered and outgoing, so the in-call
        // controls show and the intent's flags are ignored.
        if (wasOngoing) {
            incoming = false;
            answered = true;
            video = CallManager.get().isVideo;
        } else {
            incoming = getIntent().getBooleanExtra(EXTRA_INCOMING, false);
            video = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
        }
        String peerName = wasOngoing ? CallManager.get().peerName : getIntent().getStringExtra(EXTRA_PEER_NAME);
        // dismiss the earlier call notification
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4400);
        } catch (Exception ignored) {
        }

        CallManager.get().init(this);
        // set call metadata for non-ongoing calls
        if (!wasOngoing) {
            CallManager.get().isVideo = video;
            CallManager.get().peerName = (peerName != null ? peerName : "对方");
        }

        // build() assigns every view field, including stateText and remote, so it must run before
        // the state text is set and before views are attached below.
        setContentView(build(video));
        CallManager.get().setListener(this);

        if (wasOngoing) {
            // A reopened screen cannot know the last state message, so it shows the in-call text
            // if CallManager reports connected and the calling text otherwise.
            stateText.setText(CallManager.get().connected() ? "通话中" : "正在呼叫…");
            reattachViews();
        } else {
            requestMediaThenStart();
        }
    }

    private View build(boolean video) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#1F1F1F"));

        // Remote view (full screen)
        remote = new SurfaceViewRenderer(this);
        root.addView(remote, new FrameLayout.LayoutParams(-1, -1));

        // Local PIP tile (hidden for audio)
        local = new SurfaceViewRenderer(this);
        // The local tile is a 100 by 140 dp box pinned top-right, 48 dp from the top and 12 dp
        // from the edge. It is created for audio calls too but kept GONE.
        FrameLayout.LayoutParams pip = new FrameLayout.LayoutParams(Ui.dp(this, 100), Ui.dp(this, 140));
        pip.gravity = Gravity.TOP | Gravity.END;
        pip.topMargin = Ui.dp(this, 48);
        pip.rightMargin = Ui.dp(this, 12);
        local.setVisibility(video ? View.VISIBLE : View.GONE);
        root.addView(local, pip);

        // Center info (name + state)
        info = Ui.column(this);
        info.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(-1, -2);
        infoLp.topMargin = Ui.dp(this, 72);
        root.addView(info, infoLp);

        title = Ui.text(this, CallManager.get().peerName, 22, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        info.addView(title);
        // The initial state text is chosen by the incoming flag, which onCreate sets before
        // build() is called.
        stateText = Ui.text(this, incoming ? "来电" : "正在呼叫…", 14, 0xCCFFFFFF);
        stateText.setGravity(Gravity.CENTER);
        stateText.setPadding(0, Ui.dp(this, 8), 0, 0);
        info.addView(stateText);

        // Bottom control bar
        controls = Ui.column(this);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2);
        clp.gravity = Gravity.BOTTOM;
        clp.bottomMargin = Ui.dp(this, 44);
        root.addView(controls, clp);

        actions = Ui.row(this);
        actions.setGravity(Gravity.CENTER);
        controls.addView(actions);

        extra = Ui.row(this);
        extra.setGravity(Gravity.CENTER);
        extra.setPadding(0, Ui.dp(this, 10), 0, 0);
        controls.addView(extra);

        // This needs actions, extra and the activity context ready, and it also assigns muteIcon
        // and speakerIcon.
        renderActions();
        return root;
    }

    /**
     * Both rows are cleared and rebuilt on every call, so re-running it after accept swaps reject
     * and accept for the in-call set without duplicating buttons. An unanswered incoming call gets
     * reject and accept. Otherwise the first row holds mute, hangup and speaker, and video calls
     * add camera switch and picture-in-picture in the second row.
     */
    private void renderActions() {
        actions.removeAllViews();
        extra.removeAllViews();
        if (incoming && !answered) {
            // reject (red) + accept (green)
            actions.addView(circleButton(R.drawable.ic_call, Ui.RED, v -> {
                CallManager.get().reject();
                finish();
            }), buttonParams(40));
            actions.addView(circleButton(R.drawable.ic_call, Ui.GREEN, v -> {
                // The flags change before renderActions is called again so it takes the in-call
                // branch and back no longer rejects.
                answered = true;
                incoming = false;
                renderActions();
                stateText.setText("接通中…");
                CallManager.get().accept();
            }), buttonParams(40));
        } else {
            // Mute
            muteIcon = new ImageView(this);
            muteIcon.setImageResource(R.drawable.ic_mic);
            // Tints are read from CallManager, so a rebuilt or reopened screen shows the current
            // mute and speaker state.
            muteIcon.setColorFilter(CallManager.get().muted() ? Ui.RED : Color.WHITE);
            actions.addView(roundButton(muteIcon, 0x55FFFFFF, v -> {
                CallManager.get().toggleMute();
                muteIcon.setColorFilter(CallManager.get().muted() ? Ui.RED : Color.WHITE);
            }), buttonParams(30));
            // Hangup
            actions.addView(circleButton(R.drawable.ic_call, Ui.RED, v -> {
                CallManager.get().hangup(null);
                finish();
            }), buttonParams(40));
            // Speaker
            speakerIcon = new ImageView(this);
            speakerIcon.setImageResource(R.drawable.ic_speaker);
            speakerIcon.setColorFilter(CallManager.get().speaker() ? Ui.GREEN : Color.WHITE);
            actions.addView(roundButton(speakerIcon, 0x55FFFFFF, v -> {
                CallManager.get().toggleSpeaker();
                speakerIcon.setColorFilter(CallManager.get().speaker() ? Ui.GREEN : Color.WHITE);
            }), buttonParams(30));

            if (video) {
                // Switch camera
                ImageView cam = new ImageView(this);
                cam.setImageResource(R.drawable.ic_camera_switch);
                cam.setColorFilter(Color.WHITE);
                extra.addView(roundButton(cam, 0x55FFFFFF, v -> {
                    boolean ok = CallManager.get().switchCamera();
                    Ui.toast(this, ok ? "已切换摄像头" : "切换失败，请重试");
                }), buttonParams(30));
                // Picture-in-picture
                ImageView pip = new ImageView(this);
                pip.setImageResource(R.drawable.ic_pip);
                pip.setColorFilter(Color.WHITE);
                extra.addView(roundButton(pip, 0x55FFFFFF, v -> enterPip()), buttonParams(30));
            }
        }
    }

    /**
     * Shows a white icon on a solid coloured circle, used for reject, accept and hangup.
     */
    private View circleButton(int iconRes, int color, View.OnClickListener click) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        return roundButton(icon, color, click);
    }

    private View roundButton(ImageView icon, int bg, View.OnClickListener click) {
        LinearLayout b = Ui.column(this);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(bg, 40, this));
        b.addView(icon, Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26)));
        b.setOnClickListener(click);
        return b;
    }

    /**
     * dp is half the side length. For example, 40 gives an 80 dp square and 30 gives 60 dp, each
     * with 14 dp margins left and right.
     */
    private LinearLayout.LayoutParams buttonParams(int dp) {
        LinearLayout.LayoutParams p = Ui.lp(Ui.dp(this, dp * 2), Ui.dp(this, dp * 2));
        p.leftMargin = Ui.dp(this, 14);
        p.rightMargin = Ui.dp(this, 14);
        return p;
    }

    /** Enter the system picture-in-picture floating window (video only). */
    private void enterPip() {
        if (!video) return;
        // Any failure, including a platform without picture-in-picture, ends in a toast instead of
        // a crash.
        try {
            enterPictureInPictureMode();
        } catch (Throwable t) {
            Ui.toast(this, "当前设备不支持画中画");
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // In picture-in-picture only the remote video stays visible. On return, the local tile
        // comes back only for video calls.
        if (controls != null) controls.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (info != null) info.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (local != null) local.setVisibility(inPip || !video ? View.GONE : View.VISIBLE);
    }

    private void requestMediaThenStart() {
        // Both permissions are requested whenever either is missing. Request code 8100 is matched
        // in onRequestPermissionsResult.
        boolean needAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        boolean needCam = CallManager.get().isVideo
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        if (needAudio || needCam) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 8100);
        } else begin();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code == 8100) {
            // Only the first result, RECORD_AUDIO, decides the outcome. For example, r = [GRANTED,
            // DENIED] still calls begin() with the camera refused.
            boolean ok = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
            if (ok) begin();
            else {
                Ui.toast(this, "需要麦克风权限才能通话");
                finish();
            }
        }
    }

    /** Fresh start after the views are laid out: attach views + kick off signaling + run the call service. */
    private void begin() {
        if (started) return;
        started = true;
        // post defers the work until the renderer has been laid out, so CallManager attaches to
        // views that are already in the window.
        remote.post(() -> {
            CallManager.get().attachViews(local, remote);
            if (incoming) {
                String sdp = getIntent().getStringExtra(EXTRA_SDP);
                CallManager.get().onRemoteOffer(getIntent().getStringExtra(EXTRA_CALL_ID),
                        getIntent().getLongExtra(EXTRA_PEER_UID, 0),
                        getIntent().getStringExtra(EXTRA_PEER_NAME),
                        CallManager.get().isVideo, sdp);
            } else {
                CallManager.get().startOutgoing(getIntent().getLongExtra(EXTRA_PEER_UID, 0),
                        getIntent().getStringExtra(EXTRA_PEER_NAME),
                        getIntent().getBooleanExtra(EXTRA_VIDEO, false));
            }
            CallManager.get().startCallService();
        });
    }

    /** Reattach to an already-ongoing call. */
    private void reattachViews() {
        // This uses the same deferred attach as begin() but sends no signaling, since the call
        // already exists.
        remote.post(() -> {
            CallManager.get().attachViews(local, remote);
            CallManager.get().startCallService();
        });
    }

    // ---- CallManager.Listener ----
    @Override
    public void onState(String event, String msg) {
        // A null message keeps the current text, so events without a message change nothing on
        // screen.
        if (msg != null && stateText != null) stateText.setText(msg);
        if ("ended".equals(event)) {
            // open the chat with this contact before leaving the (now empty) call screen
            openChatWithPeer();
        }
    }

    private void openChatWithPeer() {
        // Intent extras are preferred, with CallManager as fallback when the uid is 0 or the name
        // is null or empty.
        long peerUid = getIntent().getLongExtra(EXTRA_PEER_UID, 0);
        if (peerUid <= 0) peerUid = CallManager.get().peerUid;
        String n = getIntent().getStringExtra(EXTRA_PEER_NAME);
        if (n == null || n.isEmpty()) n = CallManager.get().peerName;
        long uid = peerUid;
        String name = n;
        // With no usable peer uid there is no chat to open, so the screen simply closes.
        if (uid <= 0) {
            finish();
            return;
        }
        // Api.openDirect runs off the main thread. Any exception leaves convId at 0, so only the
        // call screen is closed.
        new Thread(() -> {
            long convId = 0;
            try {
                convId = Api.openDirect(Session.token, uid);
            } catch (Exception ignored) {
            }
            final long cid = convId;
            runOnUiThread(() -> {
                // The call screen finishes first and the chat starts 400 ms later on the main
                // looper. Failures starting the chat are swallowed.
                finish(); // leave the call screen first...
                if (cid > 0) {
                    Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
                    chat.putExtra("conv_id", cid);
                    chat.putExtra("title", name);
                    chat.putExtra("type", "direct");
                    chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // ...then bring up the chat soon after
                    new Handler(getMainLooper()).postDelayed(() -> {
                        try {
                            startActivity(chat);
                        } catch (Exception ignored) {
                        }
                    }, 400);
                }
            });
        }, "open-chat").start();
    }

    @Override
    public void onTick(long seconds) {
        if (stateText == null) return;
        // For example, 125 seconds gives mm = 2 and ss = 5, shown as 2:05.
        long mm = seconds / 60, ss = seconds % 60;
        stateText.setText(String.format("通话中 %d:%02d", mm, ss));
    }

    @Override
    public void onBackPressed() {
        // back keeps the call running in the call service; for an unanswered incoming call, back rejects it
        if (incoming && !answered) {
            CallManager.get().reject();
            finish();
            return;
        }
        // The service is started before finishing so the call keeps a foreground holder once the
        // screen is gone.
        CallManager.get().startCallService();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen replaced by a newer one (reopened from the ongoing-call intent) leaves that
        // screen's listener and renderers alone.
        if (!CallManager.get().hasListener(this)) return;
        CallManager.get().setListener(null);
        // closing the activity without ending the call keeps it running in the call service
        if (!isChangingConfigurations() && CallManager.get().active) {
            CallManager.get().detachViews();
            CallManager.get().startCallService();
        }
    }
}
