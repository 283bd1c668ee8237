/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Video decoder choice; decodes nothing here. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
