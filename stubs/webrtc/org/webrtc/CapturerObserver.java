/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Where a capturer would deliver frames; nothing is delivered here. */
public interface CapturerObserver {
}
