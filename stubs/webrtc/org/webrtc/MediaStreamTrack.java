// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

/** A track is LIVE and enabled when made, and ENDED once disposed. */
public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    /** "audio" or "video". */
    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        // Only marks ENDED; the library frees the native track.
        state = State.ENDED;
    }
}
