/*
 * Session-level defaults held as plain mutable fields; Settings creates one instance and exposes
 * it as sessionConfig.
 */
package app.webrtc.config;

public class SessionConfig {
    public int sessionLimit = 2;
    public boolean enableHeartbeat = false;
    public String defaultLabel = "sdsdsd";
    public boolean enableLogging = true;
    public String authToken = "";
    public boolean useTurnServer = false;
    public int maxBitrate = -1;
    public int minBitrate = -1;
    public boolean dataChannelEnabled = true;
}
