package app.webrtc.config;

/**
 * Audio options; both are off by default.
 */
public class AudioConfig {
    /**
     * When true, the audio constraints ask for automatic gain control to be off.
     */
    public boolean disableAgc = false;
    /**
     * Writes an AEC dump while a Peer exists; read when a Peer is made and when WebRtcManager is
     * released.
     */
    public boolean aecDumpEnabled = false;

    public AudioConfig() {
    }
}
