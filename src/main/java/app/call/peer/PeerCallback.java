/*
 * Receives a peer's local offer and answer SDP strings, its ICE candidates and its remote streams.
 * ICE handling defaults to doing nothing.
 */
package app.call.peer;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

public abstract class PeerCallback {

    public abstract void onLocalOffer(Peer peer, String sdp);

    public abstract void onLocalAnswer(Peer peer, String sdp);

    public void onIceCandidate(Peer peer, IceCandidate candidate) {

    }

    public abstract void onRemoteStream(Peer peer, MediaStream stream);
}
