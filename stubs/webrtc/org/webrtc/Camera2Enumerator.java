// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import android.content.Context;

/** The same two cameras as Camera1Enumerator; Camera2 is always supported. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * The library checks the device's Camera2 support.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    /** Null for a name that is not listed. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.isKnown(deviceName) ? new Camera2Capturer(deviceName) : null;
    }
}
