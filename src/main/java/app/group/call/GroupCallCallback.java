/*
 * Receives a group call's media streams and hang-up reports.
 */
package app.group.call;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface GroupCallCallback {

    void onStreamCallback(Peer peer, MediaStream stream);

    void onHangUp(String clientId, int code, String info);

}
