/*
 * Checks two rules outside any call: SDPUtils.getLocalSessionDescription reorders the payload list
 * on m=video lines so the payload types of the codec named by Settings' videoConfig.codecProfile
 * come first, and VideoConfig.getResolutionSize turns a resolution label into a Size. The codec
 * test changes the process-wide Settings singleton, so restoreProfile sets the profile back after
 * each test and later tests don't inherit a changed one.
 */
package com.media.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Size;

import app.webrtc.config.Settings;
import app.webrtc.config.VideoConfig;

import com.media.rtc.webrtc.utils.SDPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

/** SDPUtils' codec preference and VideoConfig's resolution labels. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /**
     * Two audio payload types; this section must come back byte for byte, which shows that only
     * video lines are reordered.
     */
    private static final String AUDIO = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n";
    /**
     * %s takes the m=video payload order. Per the rtpmap lines, 102 and 127 are both H264 (written
     * in different case), 96 is VP8, 97 rtx and 98 VP9.
     */
    private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF %s\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:97 rtx/90000\r\na=rtpmap:98 VP9/90000\r\n"
            + "a=rtpmap:102 H264/90000\r\na=fmtp:102 profile-level-id=42e01f\r\na=rtpmap:127 h264/90000\r\n";

    @After
    public void restoreProfile() {
        // The first assertion of the codec test relies on "H264 Baseline", which later steps
        // change.
        Settings.getInstance().videoConfig.codecProfile = "H264 Baseline";
    }

    /**
     * Wraps the text as an ANSWER, runs the rewrite, checks the type is kept and returns only the
     * text.
     */
    private static String local(String description, boolean videoCall) {
        SessionDescription out = SDPUtils.getLocalSessionDescription(
                new SessionDescription(SessionDescription.Type.ANSWER, description), videoCall);
        assertEquals(SessionDescription.Type.ANSWER, out.type);
        return out.description;
    }

    @Test
    public void theProfilesCodecMovesToTheFrontOfVideoLinesOnly() {
        String offered = AUDIO + String.format(VIDEO, "96 97 98 102 127");
        // "H264 Baseline": both H264 payload types, in their order, ahead of the rest; audio untouched.
        assertEquals(AUDIO + String.format(VIDEO, "102 127 96 97 98"), local(offered, true));
        // VP9 matches payload 98 only, so 98 moves first and the rest keep their order: 96 97 102
        // 127.
        Settings.getInstance().videoConfig.codecProfile = "VP9";
        assertEquals(AUDIO + String.format(VIDEO, "98 96 97 102 127"), local(offered, true));
        // Not offered, not a video call, or no video section: the text stays as it is.
        Settings.getInstance().videoConfig.codecProfile = "AV1";
        // No payload type matches AV1, so no line changes.
        assertEquals(offered, local(offered, true));
        Settings.getInstance().videoConfig.codecProfile = "H264 High";
        // With videoCall false, the text is left as it is even for a profile that is offered.
        assertEquals(offered, local(offered, false));
        assertEquals(AUDIO, local(AUDIO, true));
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offered);
        // With videoCall false, the very same object comes back.
        assertSame(sdp, SDPUtils.getLocalSessionDescription(sdp, false));
    }

    @Test
    public void resolutionLabelsGiveTheirSizesAndAnythingElseVga() {
        VideoConfig config = new VideoConfig();
        // Only exact labels map to their sizes: "HD (1280x720)" without spaces, "1080p" and null
        // all give 640 x 480.
        String[] labels = {"QVGA (320 x 240)", "VGA (640 x 480)", "HD (1280 x 720)", "Full HD (1920 x 1080)",
                "4K (3840 x 2160)", "HD (1280x720)", "1080p", null};
        Size[] sizes = {new Size(320, 240), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080),
                new Size(3840, 2160), new Size(640, 480), new Size(640, 480), new Size(640, 480)};
        for (int i = 0; i < labels.length; i++) {
            config.resolution = labels[i];
            assertEquals(labels[i], sizes[i], config.getResolutionSize());
        }
    }
}
