/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** A capturer that belongs to a camera. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera event callbacks; never called here. */
    interface CameraEventsHandler {
    }
}
