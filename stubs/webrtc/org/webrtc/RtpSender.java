// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    final String streamId;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A copy: no encoding until the connection has negotiated, one from then on. */
    public synchronized RtpParameters getParameters() {
        return copy(parameters);
    }

    /** Keeps a copy of what it is given; fails if the number of encodings differs. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = copy(parameters);
        return true;
    }

    synchronized void negotiated() {
        if (parameters.encodings.isEmpty()) {
            parameters.encodings.add(new RtpParameters.Encoding());
        }
    }

    private static RtpParameters copy(RtpParameters from) {
        RtpParameters to = new RtpParameters();
        for (RtpParameters.Encoding encoding : from.encodings) {
            RtpParameters.Encoding copy = new RtpParameters.Encoding();
            copy.maxBitrateBps = encoding.maxBitrateBps;
            to.encodings.add(copy);
        }
        return to;
    }
}
