/*
 * Callbacks a door call session raises for remote media streams and hang-ups.
 */
package app.rtc.door;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface DoorCallListener {

  void onStreamCallback(Peer peer, MediaStream stream);

  void onHangUp(String clientId, int code, String msg);
}
