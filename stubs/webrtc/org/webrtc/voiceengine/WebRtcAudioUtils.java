// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc.voiceengine;

/** The stand-in has no audio processing: the switches are only kept. */
public class WebRtcAudioUtils {
    private static volatile boolean webRtcBasedAcousticEchoCanceler;
    private static volatile boolean webRtcBasedNoiseSuppressor;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }
}
