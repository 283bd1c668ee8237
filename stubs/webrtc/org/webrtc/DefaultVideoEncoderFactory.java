/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Video encoder choice; encodes nothing here. */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean firstOption, boolean secondOption) {}
}
