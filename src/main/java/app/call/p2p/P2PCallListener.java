/*
 * Receives a P2P call's peer or stream notifications and its hang-up events.
 */
package app.call.p2p;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface P2PCallListener {

    void onStreamCallback(Peer peer, MediaStream stream);

    void onHangUp(String clientId, int code, String message);
}
