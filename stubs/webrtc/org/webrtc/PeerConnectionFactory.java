/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Builds peer connections, sources and tracks that carry no media. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    /** Options for {@link #initialize}; nothing in them changes behaviour here. */
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(android.content.Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public Builder setEnableInternalTracer(boolean enable) { return this; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    /** Must be called once before a factory is built. */
    public static void initialize(InitializationOptions options) {
        if (options == null) throw new IllegalArgumentException("options must not be null");
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private Builder() {}

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        if (config == null || observer == null) throw new IllegalArgumentException("config and observer are required");
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
