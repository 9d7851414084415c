// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * Lacks WebRTC's PRANSWER: "pranswer" throws here.
         */
        OFFER, ANSWER;

        /** "offer" or "answer", in any case. */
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
