/*
 * Callback from RoomConnection for remote streams and for leaving the room.
 */
package room.connection;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface RoomCallback {
    //流回调
    void onStreamCallback(Peer peer, MediaStream stream);

    //请求离房
    void onLeave(String clientId,int code,String message);
}
