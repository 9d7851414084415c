// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

/** The stand-in encodes nothing: a factory is only made and handed to PeerConnectionFactory. */
public interface VideoEncoderFactory {
}
