/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/** Video track that keeps its sinks but sends them no frames. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) { super(id); }

    public synchronized void addSink(VideoSink sink) {
        checkNotDisposed();
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }
}
