// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import android.content.Context;

/** Lists one back camera ("0") and one front camera ("1"); Camera2 is always supported. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return true;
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
        return CameraCapturer.isKnown(deviceName) ? new Camera2Capturer(deviceName) : null;
    }
}
