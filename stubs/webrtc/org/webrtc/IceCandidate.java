/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** An ICE candidate as signalled between peers. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
