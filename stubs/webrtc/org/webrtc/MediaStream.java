/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** A stream of tracks; this stand-in never creates one. */
public class MediaStream {
    MediaStream() {}
}
