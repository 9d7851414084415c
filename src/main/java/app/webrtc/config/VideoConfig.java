/*
 * Video capture and codec options held as plain mutable fields, with a helper that turns the
 * resolution label into pixel dimensions.
 */
package app.webrtc.config;

import android.util.Size;

public class VideoConfig {
    public boolean enableSimulcast = false;
    public boolean enableNoiseSuppression = true;
    public boolean enableVideoRecording = false;
    /**
     * WebRtcManager reads this when building its factory, to choose hardware codecs on the shared
     * EGL context or software ones.
     */
    public boolean useHardwareCodec = true;
    public boolean enableAdaptiveBitrate = true;
    public boolean enableFlexFec = false;
    public int maxBitrateKbps = 512;
    public String codecProfile = "H264 Baseline";
    public String resolution = "VGA (640 x 480)";
    public int frameRate = 30;
    public String cameraName;
    /**
     * Null for a camera, "custom" for frames fed through CMVideoCapturer, else a video file's path.
     */
    public String videoFileAsCamera = null;
    public boolean captureToTexture = true;
    public boolean useCamera2 = true;

    public VideoConfig() {
    }

    /**
     * Labels are matched by exact text. The default VGA label, any unrecognized text and null all
     * fall through to 640 x 480, so a label with different spacing such as "HD (1280x720)" gives
     * VGA.
     */
    public Size getResolutionSize() {
        if ("QVGA (320 x 240)".equals(this.resolution)) {
            return new Size(320, 240);
        } else if ("HD (1280 x 720)".equals(this.resolution)) {
            return new Size(1280, 720);
        } else if ("Full HD (1920 x 1080)".equals(this.resolution)) {
            return new Size(1920, 1080);
        } else {
            return "4K (3840 x 2160)".equals(this.resolution) ? new Size(3840, 2160) : new Size(640, 480);
        }
    }
}
