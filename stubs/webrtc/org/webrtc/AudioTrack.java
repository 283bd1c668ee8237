/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Audio track that carries no sound. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
