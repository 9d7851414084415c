// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import android.content.Context;

/**
 * A camera without a device: it keeps the camera it is on and the format it was asked for, and
 * delivers no frames. Device "0" faces back, device "1" faces front.
 */
public abstract class CameraCapturer implements CameraVideoCapturer {
    static final String BACK = "0";
    static final String FRONT = "1";
    static final String[] DEVICE_NAMES = {BACK, FRONT};

    private volatile String cameraName;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;
    private volatile boolean capturing;

    CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    static boolean isFront(String deviceName) {
        return FRONT.equals(deviceName);
    }

    static boolean isKnown(String deviceName) {
        return BACK.equals(deviceName) || FRONT.equals(deviceName);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Switches and reports at once; the library does both asynchronously on its camera thread.
        cameraName = isFront(cameraName) ? BACK : FRONT;
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(isFront(cameraName));
        }
    }
}
