// Stand-in for the WebRTC Android library, which can't load here.
// Holds an SDP text and its type.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    /** The kind of description; the canonical form is the lower-case name used in signaling. */
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.US); }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
