/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Camera list that is always empty, so video calls go on with audio only. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(android.content.Context context) {}

    @Override public String[] getDeviceNames() { return new String[0]; }

    @Override public boolean isFrontFacing(String deviceName) { return false; }

    /** There are no cameras, so every name is unknown. */
    @Override public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        throw new IllegalArgumentException("No camera named " + deviceName);
    }
}
