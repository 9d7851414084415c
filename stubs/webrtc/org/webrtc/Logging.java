// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_INFO }

    /** The stand-in has no native log to route; its messages always go to android.util.Log. */
    public static void enableLogToDebugOutput(Severity severity) {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
