/*
 * Runs at most one live audio or video call between this user and one peer, using WebRTC for media
 * and the control websocket (Session.sendWs) for signalling. An outgoing call starts at
 * startOutgoing; an incoming one arrives as an offer in onSignal, rings, and waits for accept or
 * reject. buildPeer creates the peer connection and local tracks on a background thread, then
 * posts a continuation to the main thread that creates the offer or the answer. ICE state changes
 * drive the connected state, the per-second ticker and a disconnect watchdog, while remote
 * candidates are queued until a remote description is set. The end paths shown here go through
 * cleanup, which logs the call, resets the shared fields of the single instance and disposes media
 * after a delay.
 */
package com.prirelia.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Process-wide singleton that owns the single live WebRTC call (audio + optional
 * video). Peer setup runs on a background thread. Also handles ringing, the
 * in-call ping keepalive, call audio and deferred teardown.
 */
public final class CallManager {

    /**
     * Status values sent through onState are "calling", "ringing", "connecting", "connected" and
     * "ended". Both callbacks reach the listener on the main thread: state() and cleanup post them
     * there, and the ticker itself runs on the main handler.
     */
    public interface Listener { void onState(String status, String detail); void onTick(long secs); }

    private static CallManager instance;
    /**
     * Lazily created under the class lock, so every caller in the process shares the same instance
     * and the same call fields.
     */
    public static synchronized CallManager get() { if (instance == null) instance = new CallManager(); return instance; }

    private CallManager() {}

    /**
     * Deadline for both directions: armed when an outgoing call starts or an incoming offer rings,
     * and removed once ICE first connects or the user accepts.
     */
    private static final long CALL_TIMEOUT_MS = 45_000;

    /**
     * Application context stored by init. The audio, ringing and camera code reads it, so init
     * must have run before a call starts.
     */
    private Context ctx;
    private Listener listener;
    /**
     * Stays null until init succeeds and stays null if init threw; ready() reports this and
     * buildPeer ends the call when it is still null.
     */
    private PeerConnectionFactory factory;
    /**
     * Created on the call-setup thread and set back to null by cleanup; the answer, candidate and
     * drain paths check it for null first.
     */
    private PeerConnection pc;
    private EglBase egl;
    private AudioSource audioSource; private AudioTrack audioTrack;
    private VideoSource videoSource; private VideoTrack videoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer capturer;
    private SurfaceTextureHelper surfaceHelper;
    private SurfaceViewRenderer localView, remoteView;

    /**
     * True from startOutgoing or onRemoteOffer until cleanup; most timers and signal handlers do
     * nothing while it is false.
     */
    public boolean active;
    public boolean isCaller, isVideo;
    /**
     * Empty between calls. Outgoing calls use "n" followed by the current millisecond time, and
     * incoming calls take the id from the offer.
     */
    public String callId = "", peerName = "";
    public long peerUid;
    /**
     * Set to isVideo at the start of each call, so video calls begin on the speaker and voice
     * calls on the earpiece.
     */
    private boolean muted, speakerOn = true;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * connectedAt is the time of the first ICE connect and 0 otherwise. beat counts ticks for the
     * keepalive. lastPeer is the time the peer was last heard from, and stays 0 until connect,
     * which keeps the 20 s check off.
     */
    private long connectedAt; private int beat; private long lastPeer;
    /** Audio focus request held while in a call. */
    private Object audioFocus;
    /**
     * Remote offer held between ringing and accept. ringing() and accept() both need it to be
     * non-null, and cleanup clears it.
     */
    private SessionDescription pendingOffer;
    /**
     * Candidates that arrive before a remote description is set. The list also serves as the lock
     * shared by onSignal and drainRemoteIce.
     */
    private final List<IceCandidate> pendingRemoteIce = new ArrayList<>();
    /**
     * Volatile because it is written in SDP callbacks and read on whatever thread delivers
     * onSignal.
     */
    private volatile boolean remoteDescSet;
    /** Set while ICE is DISCONNECTED; checked by the deadPeer watchdog. */
    private volatile boolean iceDisconnected;

    /** If ICE has not come back to connected when the watchdog fires, hang up. */
    private final Runnable deadPeer = () -> {
        if (active && iceDisconnected) hangup("连接中断");
    };

    /**
     * Main-thread handler that runs every timer (timeout, ticker, deadPeer) and every UI-facing
     * callback in this class.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Checks connectedAt again when it fires, so a call that has connected is never hung up by a
     * stale timeout.
     */
    private final Runnable timeout = () -> { if (active && connectedAt == 0) hangup("对方无应答"); };
    /**
     * Written on the setup thread by startVideo and read by switchCamera, hence volatile.
     */
    private volatile String cameraName;
    private CameraEnumerator cameraEnum;

    /**
     * Started once by the first ICE connect and then reposts itself every 1000 ms. Example:
     * connectedAt was 65,400 ms ago, so onTick(65). A ping goes out on ticks 5, 10, 15 and so on,
     * about every 5 s.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            /* Early-out after teardown so a trailing tick does nothing. */
            if (!active || connectedAt == 0) return;
            long s = (System.currentTimeMillis() - connectedAt) / 1000;
            if (listener != null) listener.onTick(s);
            /* In-call keepalive through the control socket every 5 ticks. */
            beat++;
            // The ping is skipped while the control socket is down, but the tick and the 20 s
            // check still run.
            if (beat % 5 == 0 && Session.connected()) {
                Map<String, Object> ping = new LinkedHashMap<>();
                ping.put("t", "call"); ping.put("action", "ping");
                ping.put("call_id", callId); ping.put("to", peerUid);
                Session.sendWs(Json.write(ping));
            }
            /* If nothing has been heard from the peer for 20s, treat the call as dead. */
            if (lastPeer > 0 && System.currentTimeMillis() - lastPeer > 20_000) {
                // hangup tells the peer and cleans up, and returning here stops the ticker from
                // rescheduling itself.
                hangup("连接中断");
                return;
            }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Does nothing once a factory exists. If initialisation throws, factory stays null and the
     * next call retries. The EglBase made here is shared by the codec factories, every renderer
     * and the capture helper.
     */
    public void init(Context c) {
        if (factory != null) return;
        ctx = c.getApplicationContext();
        try {
            // The library's global initialize has to run before a PeerConnectionFactory can be
            // built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(ctx).setEnableInternalTracer(false).createInitializationOptions());
            egl = EglBase.create();
            // The encoder factory is built with Intel VP8 and H.264 High Profile enabled. Encoder
            // and decoder share the call's EGL context for texture frames.
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                    .createPeerConnectionFactory();
        } catch (Throwable t) { factory = null; }
    }

    public boolean ready() { return factory != null; }
    /** True while an outgoing call is in setup or a call is connected. An unanswered
     *  incoming call (still ringing) does not count. */
    public boolean ongoing() { return active && (isCaller || connectedAt > 0); }
    /** Incoming call still waiting to be answered. */
    public boolean ringing() { return active && !isCaller && connectedAt == 0 && pendingOffer != null; }
    /**
     * True only after the first ICE connect of the current call; cleanup resets connectedAt to 0.
     */
    public boolean connected() { return connectedAt > 0; }
    public void setListener(Listener l) { listener = l; }
    /**
     * Compares by identity, so it is only true for the exact object passed to setListener.
     */
    public boolean hasListener(Listener l) { return listener == l; }

    /**
     * Needs a successful init because egl is dereferenced. The local view is mirrored and fills
     * its frame; the remote view fits. Tracks that already exist are bound now, and tracks made
     * later are bound by startVideo or onAddTrack through the stored view fields.
     */
    public void attachViews(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        if (local != null) { local.init(egl.getEglBaseContext(), null); local.setMirror(true);
            local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            local.setEnableHardwareScaler(true);
            if (videoTrack != null) videoTrack.addSink(local); }
        if (remote != null) { remote.init(egl.getEglBaseContext(), null);
            remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remote.setEnableHardwareScaler(true);
            if (remoteVideoTrack != null) remoteVideoTrack.addSink(remote); }
        // Storing the views lets tracks created later on the setup or WebRTC threads find them.
        localView = local; remoteView = remote;
    }
    public void detachViews() {
        /* Drop our references and unbind the sinks now; release the renderers
           after a short delay rather than immediately. */
        SurfaceViewRenderer lv = localView, rv = remoteView;
        localView = null; remoteView = null;
        if (lv != null && videoTrack != null) { try { videoTrack.removeSink(lv); } catch (Throwable ignored) {} }
        if (rv != null && remoteVideoTrack != null) { try { remoteVideoTrack.removeSink(rv); } catch (Throwable ignored) {} }
        // The renderers are released 400 ms after their sinks were unbound.
        main.postDelayed(new Runnable() { @Override public void run() {
            try { if (lv != null) lv.release(); } catch (Throwable ignored) {}
            try { if (rv != null) rv.release(); } catch (Throwable ignored) {}
        } }, 400);
    }

    /**
     * Starts the foreground CallService only while a call is active; any failure to start it is
     * ignored.
     */
    public void startCallService() { if (ctx != null && active) { try {
            ctx.startForegroundService(new Intent(ctx, CallService.class)); } catch (Throwable ignored) {} } }
    public void stopCallService() { if (ctx == null) return;
        try { ctx.stopService(new Intent(ctx, CallService.class)); } catch (Throwable ignored) {} }

    /**
     * Posts to the main thread so listeners are always called there, even from the setup or WebRTC
     * threads. The listener is read when the post runs, not when it is queued.
     */
    private void state(final String s, final String d) {
        main.post(new Runnable() { @Override public void run() { if (listener != null) listener.onState(s, d); } });
    }

    /* ---------------- outgoing ---------------- */
    public void startOutgoing(long uid, String name, boolean video) {
        // Resets the per-call fields for a new outgoing call; mute is cleared and the speaker
        // follows the media type.
        active = true; isCaller = true; isVideo = video; peerUid = uid; peerName = name;
        callId = "n" + System.currentTimeMillis(); muted = false; speakerOn = video;
        // Ringback and the 45 s timeout start before the peer exists, so a slow setup still counts
        // against the deadline.
        connectedAt = 0; state("calling", "正在呼叫…"); startRing(false);
        main.postDelayed(timeout, CALL_TIMEOUT_MS);
        enterCallAudio(speakerOn);
        // The continuation runs on the main thread once buildPeer has made pc and the tracks. It
        // adds audio, and video when capture started, under the stream id "stream0", creates the
        // offer, sets it locally and signals its sdp and type.
        buildPeer(new Runnable() { @Override public void run() {
            try {
                pc.addTrack(audioTrack, Collections.singletonList("stream0"));
                if (isVideo && videoTrack != null) pc.addTrack(videoTrack, Collections.singletonList("stream0"));
                MediaConstraints mc = new MediaConstraints();
                // Offer creation failures reach SimpleSdpObserver and are dropped, so in that case
                // the call ends only through the timeout.
                pc.createOffer(new SimpleSdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription sdp) {
                        pc.setLocalDescription(new SimpleSdpObserver(), sdp);
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("sdp", sdp.description); data.put("type", sdp.type.canonicalForm());
                        signal("offer", data);
                    }
                }, mc);
            } catch (Throwable t) { hangup("呼叫失败"); }
        }});
    }

    /* ---------------- incoming ---------------- */
    public void onRemoteOffer(String id, long from, String fromName, boolean video, String sdp) {
        // While a call is active, any new offer gets a busy reply unless this side is ringing and
        // the offer repeats the same call id. Example: ringing "a1", a repeated "a1" is ignored
        // and a "b2" gets busy.
        if (active) {
            if (isCaller || id == null || !id.equals(callId)) {
                Map<String, Object> busy = new LinkedHashMap<>();
                busy.put("t", "call"); busy.put("action", "busy"); busy.put("call_id", id); busy.put("to", from);
                Session.sendWs(Json.write(busy));
            }
            return;
        }
        // No peer connection is made yet; the offer SDP waits in pendingOffer until accept.
        active = true; isCaller = false; isVideo = video; callId = id; peerUid = from; peerName = fromName;
        connectedAt = 0; pendingOffer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        state("ringing", fromName + " 邀请你" + (video ? "视频" : "语音") + "通话");
        // The incoming ring and the same 45 s deadline start together.
        startRing(true); main.postDelayed(timeout, CALL_TIMEOUT_MS);
    }

    /**
     * Does nothing unless an offer is waiting, so a second accept after cleanup is harmless.
     */
    public void accept() {
        if (pendingOffer == null) return;
        // The ring and the timeout stop here, so the answering side has no answer deadline once it
        // accepts.
        stopRing(); main.removeCallbacks(timeout); muted = false;
        speakerOn = isVideo; enterCallAudio(speakerOn); state("connecting", "接通中…");
        // The remote offer is set first. remoteDescSet is reset so candidates arriving meanwhile
        // are queued; after success they are drained, tracks added, and the answer created, set
        // locally and signalled.
        buildPeer(new Runnable() { @Override public void run() {
            try {
                remoteDescSet = false;
                pc.setRemoteDescription(new SimpleSdpObserver() { @Override public void onSetSuccess() {
                    remoteDescSet = true; drainRemoteIce();
                    pc.addTrack(audioTrack, Collections.singletonList("stream0"));
                    if (isVideo && videoTrack != null) pc.addTrack(videoTrack, Collections.singletonList("stream0"));
                    MediaConstraints mc = new MediaConstraints();
                    pc.createAnswer(new SimpleSdpObserver() { @Override public void onCreateSuccess(SessionDescription sdp) {
                        pc.setLocalDescription(new SimpleSdpObserver(), sdp);
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("sdp", sdp.description); data.put("type", sdp.type.canonicalForm());
                        signal("answer", data);
                    }}, mc); } }, pendingOffer);
            } catch (Throwable t) { hangup("接通失败"); }
        }});
    }

    /**
     * The reason given to cleanup makes outcomeFor log the call as "rejected".
     */
    public void reject() { signal("reject", null); cleanup("已拒绝"); }

    /* ---------------- media construction (off the UI thread) ---------------- */
    private void buildPeer(final Runnable onReady) {
        // Runs on the "call-setup" thread because init, the TURN credential request in iceServers
        // and opening the camera can all block. On success onReady is posted to the main thread;
        // any throw reports "ended" and cleans up.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Calling init again lets a device whose earlier init failed try once more before
                // giving up.
                init(ctx);
                // cleanup() with no reason logs this unconnected call as "cancelled".
                if (factory == null) { state("ended", "当前设备不支持通话"); cleanup(); return; }
                PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers());
                // Unified Plan matches the addTrack and onAddTrack calls this class uses.
                cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                // Keeps gathering after network changes; each new local candidate is signalled
                // through onIceCandidate.
                cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
                    // Every local candidate is sent to the peer at once as an "ice" message with
                    // its mid, m-line index and SDP line.
                    @Override public void onIceCandidate(IceCandidate c) {
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("sdpMid", c.sdpMid); data.put("sdpMLineIndex", c.sdpMLineIndex); data.put("candidate", c.sdp);
                        signal("ice", data);
                    }
                    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
                        // Only the first connect sets connectedAt and lastPeer, resets beat, stops
                        // the ring, cancels the timeout and starts the ticker. A reconnect after a
                        // flap only clears the watchdog and reports "connected" again.
                        if (s == PeerConnection.IceConnectionState.CONNECTED || s == PeerConnection.IceConnectionState.COMPLETED) {
                            iceDisconnected = false;
                            main.removeCallbacks(deadPeer);
                            if (connectedAt == 0) { connectedAt = System.currentTimeMillis(); lastPeer = System.currentTimeMillis(); beat = 0;
                                stopRing(); main.removeCallbacks(timeout); main.post(ticker); }
                            state("connected", "通话中");
                        } else if (s == PeerConnection.IceConnectionState.FAILED) hangup("连接失败");
                        else if (s == PeerConnection.IceConnectionState.DISCONNECTED) {
                            /* Connectivity flap: arm a watchdog that hangs up if ICE stays disconnected. */
                            iceDisconnected = true;
                            // Each DISCONNECTED event posts another watchdog, and a later
                            // CONNECTED removes all of them through removeCallbacks.
                            main.postDelayed(deadPeer, 15_000);
                        }
                    }
                    @Override public void onAddStream(MediaStream s) {}
                    // Only remote video tracks are kept. The sink is attached on the main thread
                    // when a remote view exists; otherwise attachViews binds it later through
                    // remoteVideoTrack.
                    @Override public void onAddTrack(RtpReceiver r, MediaStream[] streams) {
                        MediaStreamTrack t = r.track();
                        if (t instanceof VideoTrack) {
                            final VideoTrack vt = (VideoTrack) t; remoteVideoTrack = vt;
                            main.post(new Runnable() { @Override public void run() {
                                if (remoteView != null) vt.addSink(remoteView); } });
                        }
                    }
                    @Override public void onRemoveStream(MediaStream s) {}
                    @Override public void onDataChannel(DataChannel d) {}
                    @Override public void onRenegotiationNeeded() {}
                    @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
                    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
                    @Override public void onIceConnectionReceivingChange(boolean b) {}
                    @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
                });
                // Audio is created for every call. Video is attempted only for video calls and may
                // still end up null.
                audioSource = factory.createAudioSource(new MediaConstraints());
                audioTrack = factory.createAudioTrack("audio0", audioSource);
                if (isVideo) startVideo();
                // Posted rather than run here, so the offer or answer code runs on the main
                // thread.
                main.post(onReady);
            } catch (final Throwable t) {
                // The exception message is appended to the ended detail shown to the user.
                state("ended", "通话初始化失败：" + t.getMessage()); cleanup(); }
        }}, "call-setup").start();
    }

    /** Front camera ↔ back camera while in a video call. */
    public boolean switchCamera() {
        // Needs a running video capture; for voice calls or when the camera failed, it returns
        // false without doing anything.
        if (capturer == null || videoSource == null || cameraEnum == null || surfaceHelper == null) return false;
        String[] devices = cameraEnum.getDeviceNames();
        String next = null;
        try {
            // Looks for a device facing the other way from the current one. Example: devices
            // [front0, back0, back1] with front0 current picks back0.
            boolean wantFront = !cameraEnum.isFrontFacing(cameraName);
            for (String d : devices) {
                if (d.equals(cameraName)) continue;
                if (cameraEnum.isFrontFacing(d) == wantFront) { next = d; break; }
            }
        } catch (Throwable ignored) {}
        // If the facing lookup threw or no device matched, any device other than the current one
        // is used.
        if (next == null) { for (String d : devices) if (!d.equals(cameraName)) { next = d; break; } }
        if (next == null) return false;
        // The old capturer is stopped and disposed first. The new one feeds the same surface
        // helper and video source, so the existing track and its sinks keep running without
        // renegotiation.
        try { capturer.stopCapture(); } catch (Throwable ignored) {}
        try { capturer.dispose(); } catch (Throwable ignored) {}
        try {
            VideoCapturer nc = cameraEnum.createCapturer(next, null);
            nc.initialize(surfaceHelper, ctx, videoSource.getCapturerObserver());
            nc.startCapture(480, 640, 20);
            // The fields change only after the new capture has started.
            capturer = nc; cameraName = next;
            // Mirroring follows the new camera's facing and is applied on the main thread, where
            // the view is touched.
            final boolean mirror = cameraEnum.isFrontFacing(next);
            main.post(new Runnable() { @Override public void run() {
                if (localView != null) localView.setMirror(mirror); } });
            return true;
        } catch (Throwable t) { return false; }
    }

    private void startVideo() {
        /* Capture at 480x640, 20 fps, preferring the front camera. */
        CameraEnumerator enumerator;
        // If the Camera2 enumerator cannot be built, the call stays audio only.
        try { enumerator = new Camera2Enumerator(ctx); } catch (Throwable t) { enumerator = null; }
        try {
            // Returning with videoTrack still null makes every later addTrack and sink step skip
            // video.
            if (enumerator == null || enumerator.getDeviceNames().length == 0) return;
            String dev = null;
            for (String d : enumerator.getDeviceNames()) { if (enumerator.isFrontFacing(d)) { dev = d; break; } }
            // With no front camera, the first listed device is used.
            if (dev == null) dev = enumerator.getDeviceNames()[0];
            cameraEnum = enumerator; cameraName = dev;
            capturer = enumerator.createCapturer(dev, null);
            // The argument false marks this source as camera video, not screencast.
            videoSource = factory.createVideoSource(false);
            // Capture frames arrive on the helper's "cap" thread, using the shared EGL context.
            surfaceHelper = SurfaceTextureHelper.create("cap", egl.getEglBaseContext());
            capturer.initialize(surfaceHelper, ctx, videoSource.getCapturerObserver());
            capturer.startCapture(480, 640, 20);
            videoTrack = factory.createVideoTrack("video0", videoSource);
            // The local sink is attached on the main thread, and only if a local view is already
            // attached.
            main.post(new Runnable() { @Override public void run() { if (localView != null) videoTrack.addSink(localView); } });
        } catch (Throwable t) { /* no camera / capture denied -> audio-only */ }
    }

    /**
     * The public Google STUN server is always first. A TURN entry is added only when the API
     * returns a non-empty URL list and username, and any exception leaves STUN alone.
     */
    private List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        out.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        try {
            Map<String, Object> c = Api.turnCredentials(Session.token);
            List<Object> urls = Json.arr(c.get("urls"));
            String user = Json.str(c.get("username")), cred = Json.str(c.get("credential"));
            if (!urls.isEmpty() && !user.isEmpty()) {
                List<String> us = new ArrayList<>();
                for (Object u : urls) us.add(Json.str(u));
                out.add(PeerConnection.IceServer.builder(us).setUsername(user).setPassword(cred).createIceServer());
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Every call message carries type "call", the action, this call's id, its media type and the
     * peer uid. data is left out when null, as for reject and hangup.
     */
    private void signal(String action, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", "call"); m.put("action", action); m.put("call_id", callId);
        m.put("media", isVideo ? "video" : "audio"); m.put("to", peerUid);
        if (data != null) m.put("data", data);
        Session.sendWs(Json.write(m));
    }

    /**
     * Runs incoming "call" messages through the offer, ice, answer, ping, pong and end handlers.
     */
    public void onSignal(Map<String, Object> m) {
        String action = Json.str(m.get("action"));
        // Drops messages from this user's own uid, so an echoed message of our own is never acted
        // on.
        if (Json.num(m.get("from")) == Session.uid) return;
        // With a call active the offer goes to onRemoteOffer for the busy and duplicate checks;
        // otherwise ringIncoming shows the incoming call.
        if ("offer".equals(action)) {
            String id = Json.str(m.get("call_id")), name = Json.str(m.get("nickname"));
            long from = Json.num(m.get("from"));
            boolean video = "video".equals(Json.str(m.get("media")));
            String sdp = Json.str(Json.obj(m.get("data")).get("sdp"));
            if (active) { onRemoteOffer(id, from, name, video, sdp); return; }
            ringIncoming(id, from, name, video, sdp);
        } else if ("ice".equals(action)) {
            // Candidates for another peer or call id are dropped, and an empty candidate line is
            // ignored.
            if (!fromPeer(m)) return;
            Map<String, Object> d = Json.obj(m.get("data"));
            String mid = Json.str(d.get("sdpMid")); int idx = (int) Json.num(d.get("sdpMLineIndex")); String cand = Json.str(d.get("candidate"));
            if (cand.isEmpty()) return;
            IceCandidate ic = new IceCandidate(mid, idx, cand);
            // The check and the queueing share the lock that drainRemoteIce holds, so each
            // candidate is either applied directly once remoteDescSet is true or queued before the
            // next drain.
            synchronized (pendingRemoteIce) {
                if (pc != null && remoteDescSet) { try { pc.addIceCandidate(ic); } catch (Throwable ignored) {} }
                else pendingRemoteIce.add(ic);
            }
        } else if ("answer".equals(action) && pc != null && isCaller && fromPeer(m)) {
            Map<String, Object> d = Json.obj(m.get("data"));
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, Json.str(d.get("sdp")));
            // After the answer is set, queued candidates are applied, mirroring the callee side in
            // accept.
            pc.setRemoteDescription(new SimpleSdpObserver() { @Override public void onSetSuccess() {
                remoteDescSet = true; drainRemoteIce(); } }, sdp);
            state("connecting", "接通中…");
        } else if ("ping".equals(action)) {
            /* Keepalive over the control socket: the ticker hangs up when the
               peer stops being heard from. */
            lastPeer = System.currentTimeMillis();
            // The pong carries this call's id and goes to the current peer, so the pinging side
            // refreshes its own lastPeer.
            Map<String, Object> pong = new LinkedHashMap<>();
            pong.put("t", "call"); pong.put("action", "pong"); pong.put("call_id", callId); pong.put("to", peerUid);
            Session.sendWs(Json.write(pong));
        } else if ("pong".equals(action)) {
            lastPeer = System.currentTimeMillis();
        } else if (("hangup".equals(action) || "reject".equals(action) || "busy".equals(action)) && active && Json.num(m.get("from")) == peerUid) {
            // hangup passes null, which outcomeFor logs as "ended" after a connect and "cancelled"
            // before one.
            cleanup("reject".equals(action) ? "对方已拒绝" : "busy".equals(action) ? "对方忙线中" : null);
        }
    }

    /**
     * An offer while no call is active: the incoming-call notification (full screen) opens the
     * call screen, and the screen opens at once, or in work mode with overlay permission the
     * floating call card shows instead, with the call already ringing here so that the card's
     * 拒绝 and the caller's hangup reach it.
     */
    private void ringIncoming(String id, long from, String name, boolean video, String sdp) {
        // Without a context from Session there is no way to show anything, so the offer is
        // dropped.
        Context c = Session.context();
        if (c == null) return;
        Intent it = CallActivity.incoming(c, id, from, name, video, sdp);
        // The request code matches the notification id, and FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier incoming-call intent with this offer's.
        PendingIntent pi = PendingIntent.getActivity(c, 4400, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, Session.CHANNEL_CALL)
                .setContentTitle(name.isEmpty() ? "来电" : name)
                .setContentText(video ? "邀请你视频通话" : "邀请你语音通话")
                .setSmallIcon(R.drawable.ic_call)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build();
        // Posting with id 4400 replaces any incoming-call notification still shown.
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4400, n); } catch (Throwable ignored) {}
        // Only this path calls onRemoteOffer right away, making the call active so a later reject
        // or hangup reaches it; the other path just opens the call screen.
        if (WorkMode.isEnabled(c) && Overlay.canShow(c)) {
            init(c);
            onRemoteOffer(id, from, name, video, sdp);
            Overlay.showCall(c, name, video, it);
        } else c.startActivity(it);
    }

    /** True if the message comes from the current call's peer and carries this call's id. */
    private boolean fromPeer(Map<String, Object> m) {
        return active && Json.num(m.get("from")) == peerUid && callId.equals(Json.str(m.get("call_id")));
    }

    private void drainRemoteIce() {
        // Without a peer connection the queue is left as it is for a later drain.
        if (pc == null) return;
        // Iterates over a copy, then empties the queue, under the lock the signalling thread queues
        // with. Each failed candidate is skipped so the rest still get applied.
        synchronized (pendingRemoteIce) {
            for (IceCandidate ic : new ArrayList<>(pendingRemoteIce)) { try { pc.addIceCandidate(ic); } catch (Throwable ignored) {} }
            pendingRemoteIce.clear();
        }
    }

    /* ---------------- in-call controls ---------------- */
    public void toggleMute() { muted = !muted; if (audioTrack != null) audioTrack.setEnabled(!muted); }
    public boolean muted() { return muted; }
    /**
     * The flag flips even if the AudioManager call fails, so speaker() may report a state that was
     * never applied.
     */
    public void toggleSpeaker() {
        speakerOn = !speakerOn;
        try { AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setSpeakerphoneOn(speakerOn); } catch (Throwable ignored) {}
    }
    public boolean speaker() { return speakerOn; }

    /**
     * The peer is told only while the socket is up and a call is active; cleanup runs in every
     * case.
     */
    public void hangup(String reason) {
        if (Session.connected() && active) signal("hangup", null);
        cleanup(reason);
    }

    /**
     * A null reason logs "ended" after a connect and "cancelled" before one.
     */
    public void cleanup() { cleanup(null); }

    /**
     * A call that ever connected is always "ended", whatever the reason. Otherwise the reason text
     * decides: reject() passes "已拒绝" and a peer's reject "对方已拒绝", both logging "rejected", the
     * answer timeout's "对方无应答" logs "missed", and any other reason or null logs "cancelled".
     */
    private String outcomeFor(String reason) {
        if (connectedAt > 0) return "ended";
        if (reason != null && reason.contains("拒绝")) return "rejected";
        if (reason != null && (reason.contains("无应答") || reason.contains("未接"))) return "missed";
        return "cancelled";
    }

    /**
     * Safe to call more than once: the log is written only while active with a known peer, and the
     * rest tears down whatever fields are still set.
     */
    public void cleanup(String reason) {
        /* Write a call-log line (incoming or outgoing) before we tear the call down. */
        if (active && peerUid > 0) {
            // Duration in whole seconds, for example 95,400 ms after connect gives 95; it is 0 for
            // calls that never connected. The log request runs on its own thread because it is a
            // network call.
            final long dur = connectedAt > 0 ? (System.currentTimeMillis() - connectedAt) / 1000 : 0;
            final String status = outcomeFor(reason);
            final long pid = peerUid; final String cid = callId; final String med = isVideo ? "video" : "audio";
            new Thread(new Runnable() { @Override public void run() {
                try { Api.logCall(Session.token, pid, cid, med, status, dur); } catch (Exception ignored) {}
            } }, "call-log").start();
        }
        // Removing all three timers keeps a queued tick, timeout or watchdog from acting on the
        // next call.
        main.removeCallbacks(timeout); main.removeCallbacks(ticker); main.removeCallbacks(deadPeer); iceDisconnected = false;
        stopRing(); stopCallService(); leaveCallAudio(); connectedAt = 0; active = false; callId = "";
        /* Drop references now; unbind, dispose media and release the renderers
           after a delay, as in detachViews. */
        final SurfaceViewRenderer lv = localView, rv = remoteView;
        // Resources are copied into locals and the fields nulled at once, so a new call can start
        // while the old media waits for the delayed disposal.
        final VideoTrack vt = videoTrack, rvt = remoteVideoTrack;
        final VideoSource vs = videoSource;
        final CallResourcesHolder h = new CallResourcesHolder(capturer, surfaceHelper, audioTrack, audioSource, pc);
        localView = null; remoteView = null; videoTrack = null; remoteVideoTrack = null; videoSource = null;
        capturer = null; surfaceHelper = null; audioTrack = null; audioSource = null; pc = null;
        // Queued candidates and the saved offer are cleared together with remoteDescSet, ready for
        // the next call.
        pendingOffer = null; pendingRemoteIce.clear(); remoteDescSet = false;
        /* Tell the listener the call has ended, with the reason. */
        if (listener != null) main.post(new Runnable() { @Override public void run() {
            if (listener != null) listener.onState("ended", reason); } });
        // Deferred teardown runs in order: sinks are removed first, then capture, audio and the
        // peer connection are disposed, then the local video track and its source, and the
        // renderers are released last.
        main.postDelayed(new Runnable() { @Override public void run() {
            try { if (rvt != null && rv != null) rvt.removeSink(rv); } catch (Throwable ignored) {}
            try { if (vt != null && lv != null) vt.removeSink(lv); } catch (Throwable ignored) {}
            // Disposes capture, audio and the peer connection in that order, each step guarded on
            // its own.
            h.dispose();
            try { if (vt != null) vt.dispose(); } catch (Throwable ignored) {}
            try { if (vs != null) vs.dispose(); } catch (Throwable ignored) {}
            try { if (lv != null) lv.release(); } catch (Throwable ignored) {}
            try { if (rv != null) rv.release(); } catch (Throwable ignored) {}
        } }, 800);
    }

    /**
     * Holder for the call's capture, audio and peer resources, disposed in the
     * deferred teardown after the renderer sinks have been removed.
     */
    private static final class CallResourcesHolder {
        private final VideoCapturer capturer;
        private final SurfaceTextureHelper helper;
        private final AudioTrack audioTrack;
        private final AudioSource audioSource;
        private final PeerConnection pc;
        /**
         * Takes whatever references cleanup held; any of them may be null, such as the capturer in
         * a voice call.
         */
        CallResourcesHolder(VideoCapturer c, SurfaceTextureHelper h, AudioTrack at, AudioSource as, PeerConnection p) {
            capturer = c; helper = h; audioTrack = at; audioSource = as; pc = p;
        }
        /**
         * Each step has its own try, so a failure in one still lets the later ones release their
         * resources. Capture is stopped before dispose, and the peer connection is closed before
         * dispose.
         */
        void dispose() {
            try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); } } catch (Throwable ignored) {}
            try { if (helper != null) helper.dispose(); } catch (Throwable ignored) {}
            try { if (audioTrack != null) audioTrack.dispose(); } catch (Throwable ignored) {}
            try { if (audioSource != null) audioSource.dispose(); } catch (Throwable ignored) {}
            try { if (pc != null) { pc.close(); pc.dispose(); } } catch (Throwable ignored) {}
        }
    }

    /* Incoming: ring through Sounds (work loop when WorkMode is on).
       Outgoing: play the default ringtone as ringback and vibrate. */
    private void startRing(boolean incoming) {
        // Any earlier ring, vibration or floating card is stopped first, so two ring sources never
        // overlap.
        stopRing();
        if (incoming) {
            if (WorkMode.isEnabled(ctx)) Sounds.startWorkLoop(ctx, 0);
            else Sounds.startRing(ctx);
            return;
        }
        Sounds.stopWorkLoop(-1);
        try {
            // Uses the user's chosen ringtone and falls back to the system default URI when none
            // is set.
            Uri u = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, u);
            if (ringtone != null) {
                // Voice-communication usage routes the ringback through the call audio path set up
                // by enterCallAudio.
                AudioAttributes a = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                ringtone.setAudioAttributes(a);
                ringtone.play();
            }
        } catch (Throwable ignored) {}
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // No initial delay, 300 ms on, 1200 ms off, repeated from index 0 until stopRing
                // cancels it.
                long[] pat = { 0, 300, 1200 };
                vibrator.vibrate(VibrationEffect.createWaveform(pat, 0));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Also hides the floating call card, and is called on accept, on first connect and in cleanup.
     */
    private void stopRing() {
        Sounds.stopRing();
        Sounds.stopWorkLoop(0);
        Overlay.hideCall();
        try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) {}
        ringtone = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
    }

    /**
     * Switch to communication mode, set the speakerphone and take transient
     * audio focus for the call.
     */
    private void enterCallAudio(boolean speaker) {
        // Failures are swallowed, so a call can go on without communication mode or audio focus.
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(speaker);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(aa).build();
            // The request is kept so leaveCallAudio can abandon the same focus request.
            am.requestAudioFocus(req); audioFocus = req;
        } catch (Throwable ignored) {}
    }

    /**
     * Turns the speaker off, returns to normal mode and abandons focus if a request is held;
     * audioFocus is cleared even if this fails.
     */
    private void leaveCallAudio() {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setSpeakerphoneOn(false); am.setMode(AudioManager.MODE_NORMAL);
                if (audioFocus != null) am.abandonAudioFocusRequest((AudioFocusRequest) audioFocus);
            }
        } catch (Throwable ignored) {}
        audioFocus = null;
    }

    /** Minimal SDP observer so call code doesn't write 4 blank overrides each time. */
    static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription s) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetFailure(String e) {}
    }
}
