/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Constraints holder; carries nothing here. */
public class MediaConstraints {
    public MediaConstraints() {}
}
