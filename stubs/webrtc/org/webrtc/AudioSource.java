/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Audio source that captures nothing. */
public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
