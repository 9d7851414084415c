// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

/** Lists one back camera ("0") and one front camera ("1"). */
public class Camera1Enumerator implements CameraEnumerator {
    /**
     * Ignores captureToTexture, which the library uses for frame output.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFront(deviceName);
    }

    /** Null for a name that is not listed. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.isKnown(deviceName) ? new Camera1Capturer(deviceName) : null;
    }
}
