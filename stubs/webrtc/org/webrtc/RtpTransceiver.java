// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

public class RtpTransceiver {
    final String kind;
    /** Null for a transceiver that only receives. */
    final RtpSender sender;
    private final RtpReceiver receiver = new RtpReceiver();
    /** Set once the transceiver has an m= section in a description. */
    String mid;

    RtpTransceiver(String kind, RtpSender sender) {
        this.kind = kind;
        this.sender = sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
