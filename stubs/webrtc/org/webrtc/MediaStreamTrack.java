/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** Base of audio and video tracks: keeps its enabled flag, carries no media. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    /** Sets the enabled flag; returns true. Throws once the track is disposed. */
    public synchronized boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    /** The flag last given to setEnabled (true at first). */
    public synchronized boolean enabled() {
        checkNotDisposed();
        return enabled;
    }

    public synchronized void dispose() { disposed = true; }

    synchronized void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack " + id + " has been disposed.");
    }
}
