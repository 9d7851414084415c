package com.media.rtc.media.p2p.model;

import org.webrtc.IceCandidate;

/**
 * A local or remote ICE candidate under its message id; state 1 once it was sent.
 */
public class IceCandidateModel {
    public String iceId;
    public IceCandidate iceCandidate;
    /**
     * Starts at the int default 0 and becomes 1 once sent.
     */
    public int state;
}
