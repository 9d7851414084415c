// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each frame given to the capturer observer goes, on the capturing thread, to the sinks of every
 * video track made from this source, until the source is disposed.
 */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;
    private final CapturerObserver capturerObserver = frame -> {
        if (!disposed) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
    }
}
