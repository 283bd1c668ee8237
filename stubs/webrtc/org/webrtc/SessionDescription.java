/*
 * Plain stand-in for WebRTC that makes no media, for running the app here.
 * Written only from how com.prirelia.chat.CallManager and CallActivity call it.
 */
package org.webrtc;

/** An SDP text with its type. */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        /** Lower-case name as used in signalling, e.g. "offer". */
        public String canonicalForm() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
