// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

/** Opens the file to check that it can be read; the stand-in plays no frames from it. */
public class FileVideoCapturer implements VideoCapturer {
    /**
     * The library also parses a Y4M header here.
     */
    public FileVideoCapturer(String inputFile) throws IOException {
        new FileInputStream(inputFile).close();
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
