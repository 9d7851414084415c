/*
 * Debug switches, all off by default; WebRtcManager reads enableInternalTracing to decide whether
 * to capture a trace file.
 */
package app.webrtc.config;

public class DebugSettings {
    public boolean enableDebugLog = false;
    public boolean enableInternalTracing = false;
    public boolean enableStats = false;
    public boolean rtcEventLogEnabled = false;

    public DebugSettings() {
    }
}
