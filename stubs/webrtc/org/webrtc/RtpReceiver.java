// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

public class RtpReceiver {
    private volatile MediaStreamTrack track;

    RtpReceiver() {
    }

    /** The remote track, or null until a remote description brings media for it. */
    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
