/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * A peer connection that sends nothing. Offers and answers are plain SDP texts; every
 * observer callback runs on this connection's own worker thread, in call order. Once both a
 * local and a remote description are set, ICE reports CONNECTED shortly afterwards; close()
 * and dispose() report CLOSED.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /** Callbacks from the connection. This stand-in only calls onIceConnectionChange. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN/TURN server entry; stored, never contacted. */
    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    /** Connection settings; stored, they change nothing here. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        private final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /** Delay between having both descriptions and reporting CONNECTED, as a real check would take. */
    private static final long CONNECT_DELAY_MS = 50;

    private final Observer observer;
    private final ScheduledThreadPoolExecutor worker;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean connectScheduled;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "webrtc-stand-in-signaling");
            t.setDaemon(true);
            return t;
        });
        worker.setKeepAliveTime(1, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /** Adds a local track; its kind decides the m= lines of later offers and answers. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) throw new NullPointerException("No track or stream ids given");
        synchronized (this) {
            if (closed) throw new IllegalStateException("PeerConnection is closed");
            tracks.add(track);
        }
        return new RtpSender(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) { sdp = null; } else { sdp = buildSdp(hasTrack(VideoTrack.class)); }
            }
            if (sdp == null) sdpObserver.onCreateFailure("PeerConnection is closed");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Needs a remote offer; the answer has the offer's media kinds (plus video if a video track was added). */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp = null, error = null;
            synchronized (this) {
                if (closed) error = "PeerConnection is closed";
                else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    error = "CreateAnswer called without a remote offer";
                } else {
                    String offer = remoteDescription.description;
                    boolean video = hasTrack(VideoTrack.class) || (offer != null && offer.contains("m=video"));
                    sdp = buildSdp(video);
                }
            }
            if (error != null) sdpObserver.onCreateFailure(error);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> setDescription(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> setDescription(sdpObserver, sdp, false));
    }

    /** Accepted (and ignored) once a remote description is set; false before that or after close. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            return candidate != null && !closed && remoteDescription != null;
        }
    }

    /** Ends the connection and reports CLOSED to the observer. Later calls do nothing. */
    public void close() {
        IceConnectionState previous;
        synchronized (this) {
            if (closed) return;
            closed = true;
            previous = iceState;
            iceState = IceConnectionState.CLOSED;
        }
        if (previous != IceConnectionState.CLOSED) post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        worker.shutdown();
    }

    /** Closes the connection if still open. */
    public void dispose() { close(); }

    // ---------------------------------------------------------------------------------------

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        String error = null;
        synchronized (this) {
            if (closed) error = "PeerConnection is closed";
            else if (sdp == null || sdp.type == null || sdp.description == null) error = "SessionDescription is null";
            else if (local) localDescription = sdp;
            else remoteDescription = sdp;
        }
        if (error != null) { sdpObserver.onSetFailure(error); return; }
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    private void maybeConnect() {
        synchronized (this) {
            if (closed || connectScheduled || localDescription == null || remoteDescription == null) return;
            connectScheduled = true;
        }
        worker.schedule(guard(() -> {
            synchronized (this) {
                if (closed) return;
                iceState = IceConnectionState.CONNECTED;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private boolean hasTrack(Class<? extends MediaStreamTrack> kind) {
        for (MediaStreamTrack t : tracks) if (kind.isInstance(t)) return true;
        return false;
    }

    private String buildSdp(boolean video) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n")
          .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
          .append("s=-\r\n")
          .append("t=0 0\r\n");
        sb.append("m=audio 9 RTP/AVP 0\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=mid:0\r\n")
          .append(hasTrack(AudioTrack.class) ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        if (video) {
            sb.append("m=video 9 RTP/AVP 96\r\n")
              .append("c=IN IP4 0.0.0.0\r\n")
              .append("a=rtpmap:96 VP8/90000\r\n")
              .append("a=mid:1\r\n")
              .append(hasTrack(VideoTrack.class) ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        }
        return sb.toString();
    }

    /** Runs a task on the worker; once the worker has shut down, runs it on the caller's thread. */
    private void post(Runnable task) {
        Runnable guarded = guard(task);
        try {
            worker.execute(guarded);
        } catch (java.util.concurrent.RejectedExecutionException shutDown) {
            guarded.run();
        }
    }

    /** Hands an exception thrown by a callback to the thread's uncaught-exception handler, as a crash would. */
    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Thread th = Thread.currentThread();
                Thread.UncaughtExceptionHandler h = th.getUncaughtExceptionHandler();
                if (h != null) h.uncaughtException(th, t); else t.printStackTrace();
            }
        };
    }
}
