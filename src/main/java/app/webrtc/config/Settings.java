/*
 * Holds the WebRTC configuration groups in one process-wide instance, which the holder class
 * creates on the first getInstance call. WebRtcManager reads its audio, video and debug groups.
 */
package app.webrtc.config;

public class Settings {
    /**
     * volatile makes a replaced config object visible to other threads, but the fields inside each
     * object are not covered by it.
     */
    public volatile AudioConfig audioConfig;
    public volatile VideoConfig videoConfig;
    public volatile SessionConfig sessionConfig;
    public volatile DebugSettings debugSettings;

    public Settings() {
        this.audioConfig = new AudioConfig();
        this.videoConfig = new VideoConfig();
        this.sessionConfig = new SessionConfig();
        this.debugSettings = new DebugSettings();
    }

    public static Settings getInstance() {
        return SettingsHolder.getInstance();
    }

    public static class SettingsHolder {
        private static final Settings instance = new Settings();

        private SettingsHolder() {
        }

        public static Settings getInstance() {
            return instance;
        }
    }
}
