package com.media.rtc.webrtc.peer.i;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Events a Peer raises about its connection.
 */
public interface PeerConnectionEvents {
    /**
     * The local offer or answer has been set and is ready to send.
     */
    void onLocalDescription(Peer peer, SessionDescription description);

    /**
     * Each local candidate as it is found, to pass to the other side.
     */
    void onIceCandidate(Peer peer, IceCandidate candidate);

    /**
     * Candidates withdrawn locally, which the other side should drop too.
     */
    void onIceCandidatesRemoved(Peer peer, IceCandidate[] candidates);

    void onIceConnected(Peer peer);

    void onIceDisconnected(Peer peer);

    void onConnected(Peer peer);

    void onDisconnected(Peer peer);

    /**
     * Raised once the connection has closed, after which the Peer no longer carries media.
     */
    void onPeerConnectionClosed(Peer peer);

    void onPeerConnectionStatsReady(Peer peer, StatsReport[] reports);

    void onPeerConnectionError(Peer peer, String description);

    /**
     * A remote stream arrived.
     */
    void onMediaStreamCallback(MediaStream mediaStream, Peer peer);
}
