// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

/** No microphone here: the source only exists to be given to a track and disposed. */
public class AudioSource {
    /**
     * Frees nothing here; the library's dispose releases the native audio source.
     */
    AudioSource() {
    }

    public void dispose() {
    }
}
