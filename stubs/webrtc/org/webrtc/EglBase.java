/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Holder of a rendering context; no GL is set up. */
public class EglBase {
    /** Opaque rendering context handed to renderers and factories. */
    public interface Context {
    }

    private final Context context = new Context() {};

    private EglBase() {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
