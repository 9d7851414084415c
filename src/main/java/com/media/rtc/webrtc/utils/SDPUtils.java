package com.media.rtc.webrtc.utils;

import app.webrtc.config.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.webrtc.SessionDescription;

public class SDPUtils {

    /**
     * In a video call, the payload types of the codec named by the first word of
     * VideoConfig.codecProfile ("H264 Baseline" and "H264 High" name H264) move to the front of
     * each m=video line. Otherwise, or when the codec is not offered, the text is unchanged.
     */
    public static SessionDescription getLocalSessionDescription(SessionDescription sdp, boolean videoCall) {
        String codecProfile = Settings.getInstance().videoConfig.codecProfile;
        if (!videoCall || codecProfile == null || codecProfile.trim().isEmpty()) {
            return sdp;
        }
        // Only the first word is used: "H264 High" gives "H264".
        String codec = codecProfile.trim().split("\\s+")[0];
        return new SessionDescription(sdp.type, preferVideoCodec(sdp.description, codec));
    }

    private static String preferVideoCodec(String description, String codec) {
        // The input's own line ending, CRLF or LF, is used again when the lines are joined.
        String separator = description.contains("\r\n") ? "\r\n" : "\n";
        // Limit -1 keeps trailing empty strings, so a final line ending survives the join.
        String[] lines = description.split(separator, -1);
        // Matches a line such as "a=rtpmap:96 H264/90000", regardless of case; the slash keeps
        // "H264" from matching a longer name.
        String rtpmapPrefix = " " + codec.toUpperCase(Locale.US) + "/";
        for (int mLine = 0; mLine < lines.length; mLine++) {
            if (!lines[mLine].startsWith("m=video ")) {
                continue;
            }
            // The section's payload types whose a=rtpmap names the codec, up to the next m= line.
            List<String> codecTypes = new ArrayList<>();
            for (int i = mLine + 1; i < lines.length && !lines[i].startsWith("m="); i++) {
                if (lines[i].startsWith("a=rtpmap:") && lines[i].toUpperCase(Locale.US).contains(rtpmapPrefix)) {
                    // The payload type lies between the colon and the first space: "96" in
                    // "a=rtpmap:96 H264/90000".
                    codecTypes.add(lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' ')));
                }
            }
            // m=video <port> <proto> <payload types...>
            String[] words = lines[mLine].split(" ");
            // A section with no payload types, or without the codec, is left unchanged.
            if (codecTypes.isEmpty() || words.length < 4) {
                continue;
            }
            List<String> front = new ArrayList<>();
            List<String> rest = new ArrayList<>();
            // Each group keeps its order: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with H264 on 98
            // becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97".
            for (int i = 3; i < words.length; i++) {
                (codecTypes.contains(words[i]) ? front : rest).add(words[i]);
            }
            front.addAll(rest);
            lines[mLine] = words[0] + " " + words[1] + " " + words[2] + " " + String.join(" ", front);
        }
        return String.join(separator, lines);
    }
}
