/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Video source that receives no frames. */
public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() {}
}
