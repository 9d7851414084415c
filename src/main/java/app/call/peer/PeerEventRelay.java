/*
 * Owns a WebRtcManager pool of peers keyed by client id and relays their connection events to a
 * single PeerCallback. startCall and handleRemoteOffer get or create a peer, then produce an offer
 * or an answer. The resulting local SDP returns through onLocalDescription and is routed to
 * onLocalOffer or onLocalAnswer. Remote descriptions and candidates are passed to an existing peer
 * and ignored when none exists. In p2p mode, new peers get STUN servers and always a local track.
 * Otherwise they get an empty server list, and an answering peer gets no local track.
 */
package app.call.peer;

import android.content.Context;

import app.webrtc.WebRtcManager;

import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class PeerEventRelay implements PeerConnectionEvents {

    private final PeerCallback callback;

    /**
     * One pool per relay, so closeAll affects only the peers this relay created.
     */
    private final WebRtcManager peerPool;

    private final boolean p2p;

    /**
     * Defaults to non-p2p mode: no ICE servers, and no local track when answering.
     */
    public PeerEventRelay(Context context, PeerCallback callback) {

        this(context, callback, false);
    }

    public PeerEventRelay(Context context, PeerCallback callback, boolean p2p) {

        this.callback = callback;

        this.peerPool = new WebRtcManager(context);

        this.p2p = p2p;
    }

    /**
     * Two public STUN servers. They are only used for peers created in p2p mode.
     */
    private List<PeerConnection.IceServer> buildIceServers() {

        PeerConnection.IceServer normalIceServer = PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();

        PeerConnection.IceServer simpleIceServer = PeerConnection.IceServer.builder("stun:23.21.150.121").createIceServer();

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        iceServers.add(normalIceServer);

        iceServers.add(simpleIceServer);

        return iceServers;
    }

    //=========================== connect ===========================
    public void startCall(String clientId, boolean video) throws Exception {

        // An existing peer is reused without a new local track. Only a fresh offer is created.
        Peer peer = this.peerPool.getPeer(clientId);

        if (peer == null) {

            this.peerPool.createPeer(clientId, this, p2p ? buildIceServers() : new ArrayList<>());

            // This relies on createPeer registering the new peer under the same clientId,
            // otherwise the next line would dereference null.
            peer = this.peerPool.getPeer(clientId);

            peer.createLocalTrack(video);
        }

        peer.createOffer();
    }

    public void handleRemoteOffer(String clientId, String remoteDescription) {

        Peer peer = this.peerPool.getPeer(clientId);

        if (peer == null) {

            this.peerPool.createPeer(clientId, this, p2p ? buildIceServers() : new ArrayList<>());

            peer = this.peerPool.getPeer(clientId);

            // In p2p mode the answering side always adds a video-capable local track. In group
            // mode it answers with no local media.
            if (p2p) {

                peer.createLocalTrack(true);
            }
        }

        // The remote offer must be set before createAnswer, since WebRTC derives the answer from
        // it.
        peer.setRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), remoteDescription));

        peer.createAnswer();
    }

    public void setRemoteDescription(String clientId, SessionDescription remoteDescription) {

        Peer peer = this.peerPool.getPeer(clientId);

        // With no peer for clientId, the description is silently dropped.
        if (peer == null) {

            return;
        }

        peer.setRemoteDescription(remoteDescription);
    }

    public void addRemoteIceCandidate(String clientId, IceCandidate candidate) {

        Peer peer = this.peerPool.getPeer(clientId);

        if (peer == null) {

            return;
        }

        peer.addRemoteIceCandidate(candidate);
    }

    @Override
    public void onLocalDescription(Peer peer, SessionDescription description) {

        // Only offer and answer descriptions are relayed. Any other SDP type is ignored.
        if (description.type == SessionDescription.Type.OFFER) {

            callback.onLocalOffer(peer, description.description);
        } else if (description.type == SessionDescription.Type.ANSWER) {

            callback.onLocalAnswer(peer, description.description);
        }
    }

    @Override
    public void onIceCandidate(Peer peer, IceCandidate candidate) {

        callback.onIceCandidate(peer, candidate);
    }

    @Override
    public void onIceCandidatesRemoved(Peer peer, IceCandidate[] candidates) {

    }

    @Override
    public void onIceConnected(Peer peer) {

    }

    @Override
    public void onIceDisconnected(Peer peer) {

    }

    @Override
    public void onConnected(Peer peer) {

    }

    @Override
    public void onDisconnected(Peer peer) {

    }

    @Override
    public void onPeerConnectionClosed(Peer peer) {

    }

    @Override
    public void onPeerConnectionStatsReady(Peer peer, StatsReport[] reports) {

    }

    @Override
    public void onPeerConnectionError(Peer peer, String description) {

    }

    @Override
    public void onMediaStreamCallback(MediaStream mediaStream, Peer peer) {

        // Only streams with at least one video track reach the callback. Audio-only streams are
        // never forwarded.
        if (mediaStream.videoTracks.size() > 0) {

            callback.onRemoteStream(peer, mediaStream);
        } else {

            if (mediaStream.audioTracks.size() > 0) {

                // audio-only "probator" streams are muted
                if ("probator".equals(mediaStream.getId())) {

                    AudioTrack audioTrack = mediaStream.audioTracks.get(0);

                    audioTrack.setEnabled(false);
                }
            }
        }
    }

    //=========================== release ===========================
    public void removePeer(String clientId) {

        // Closes only the peer for this clientId. Other peers in the pool stay open.
        peerPool.closePeer(clientId);
    }

    public void closeAll() {

        // Releases the whole pool, which is what P2PCallSession.release relies on to end its peer.
        this.peerPool.release();
    }
}
