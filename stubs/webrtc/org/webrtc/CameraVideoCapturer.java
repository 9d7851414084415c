// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the project passes null, and the stand-in reports none. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    /** Moves to the other camera; the handler, when given, is told synchronously. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
