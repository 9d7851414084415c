// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

/** The stand-in never changes its candidate pair, so it raises no such event; one can be made. */
public class CandidatePairChangeEvent {
    public final IceCandidate local;
    public final IceCandidate remote;
    public final String reason;

    public CandidatePairChangeEvent(IceCandidate local, IceCandidate remote, String reason) {
        this.local = local;
        this.remote = remote;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason + " (" + local + " / " + remote + ")";
    }
}
