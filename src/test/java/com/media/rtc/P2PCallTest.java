/*
 * Drives whole P2P calls through MediaSDK.p2p() against the SdkHarness server, with bob as a
 * scripted Party that reads what the SDK sends and notifies replies on the p2p topic. The states
 * the SDK reports are collected in a list and awaited by type and predicate, so assertions wait
 * for asynchronous delivery. Tests cover the calling side (offer, acks, ICE ordering around the
 * answer), the called side (ack, answer, a busy second offer, heartbeat, hang up), resending an
 * offer after reconnecting, frames from a custom camera, and peer controls. tearDown releases the
 * call and clears the custom camera setting so the next test doesn't inherit them.
 */
package com.media.rtc;

import static com.media.rtc.SdkHarness.ME;
import static com.media.rtc.SdkHarness.await;
import static com.media.rtc.SdkHarness.message;
import static com.media.rtc.SdkHarness.server;
import static com.media.rtc.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.webrtc.ExecutorSingleton;
import app.webrtc.config.Settings;

import com.media.rtc.media.p2p.listener.P2PListener;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.media.rtc.webrtc.peer.Peer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.VideoFrame;

/** A P2P call from both sides, resend, custom camera, peer controls. */
@RunWith(RobolectricTestRunner.class)
public class P2PCallTest {
    /**
     * The topic on which bob and the SDK exchange P2P messages.
     */
    static final String P2P = "p2p:message";
    /** What bob's side would offer or answer: audio and video, sent and received, as stream "bob". */
    static final String BOB_SDP = "v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:bob b-audio\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:bob b-video\r\na=rtpmap:96 VP8/90000\r\n";

    /**
     * The listener appends states on whatever thread the SDK calls it from while await reads them;
     * a copy-on-write list lets both happen without locking.
     */
    private final List<P2PState> states = new CopyOnWriteArrayList<>();
    private final P2PListener listener = states::add;
    private SdkHarness.Party bob;

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        MediaSDK.p2p().addListener(listener);
        bob = new SdkHarness.Party("bob");
    }

    @After
    public void tearDown() throws Exception {
        MediaSDK.p2p().removeListener(listener);
        MediaSDK.p2p().release();
        Settings.getInstance().videoConfig.videoFileAsCamera = null;
        bob.closeBlocking();
    }

    /** Calls bob, who acks and answers; the call's callId. */
    private String connectedCall() throws Exception {
        // The same exchange as the first test, without ICE.
        MediaSDK.p2p().call("bob");
        String callId = bob.next("offer").getString("callId");
        bob.notify(P2P, message("offer_ack", callId).put("code", 200));
        bob.notify(P2P, message("answer", callId).put("description", BOB_SDP));
        // Waiting for answer_ack means the SDK has handled the answer before the test goes on.
        bob.next("answer_ack");
        return callId;
    }

    @Test
    public void callingSideOffersAppliesTheAnswerAndSendsIceAfterIt() throws Exception {
        // An empty callee id is refused.
        assertThrows(Exception.class, () -> MediaSDK.p2p().call(""));
        // A listener that leaves on its first state, as the iteration hands it out.
        MediaSDK.p2p().addListener(new P2PListener() {
            @Override
            public void onP2PListener(P2PState state) {
                // The states listener must still get every state while the set of listeners
                // changes during delivery.
                MediaSDK.p2p().removeListener(this);
            }
        });

        MediaSDK.p2p().call("bob");
        JSONObject offer = bob.next("offer");
        assertEquals(ME, offer.getString("clientId"));
        assertTrue(offer.getString("description").startsWith("v=0"));
        assertTrue(offer.getString("description").contains("m=video"));
        String callId = offer.getString("callId");
        P2PState.Media local = await(states, P2PState.Media.class, media -> true);
        // The first Media state is the local peer's and has no stream; the remote one comes with
        // the answer.
        assertNull(local.stream);
        // A second call while one is open throws.
        assertThrows(Exception.class, () -> MediaSDK.p2p().call("bob"));

        bob.notify(P2P, message("offer_ack", callId).put("code", 200));
        assertEquals(200, await(states, P2PState.OfferAck.class, ack -> true).code);
        // Candidates wait for the answer.
        assertFalse(bob.inbox.toString().contains("ice_candidate"));
        // Bob's candidate before his answer waits for it, then reaches the connection.
        bob.notify(P2P, message("ice_candidate", callId).put("data", new JSONObject().put("iceId", "b0")
                .put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:0 1 udp 1 bob.local 8 typ host")));
        // Only the ack is expected now; whether the candidate reached the connection is checked
        // after the answer.
        bob.next("ice_candidate_ack");

        bob.notify(P2P, message("answer", callId).put("description", BOB_SDP));
        assertEquals(200, bob.next("answer_ack").getInt("code"));
        await(states, P2PState.Answer.class, answer -> true);
        P2PState.Media remote = await(states, P2PState.Media.class, media -> media.stream != null);
        assertEquals("bob", remote.stream.getId());
        assertEquals(1, remote.stream.videoTracks.size());
        // Reads the connection's remoteCandidates by reflection. The list is fetched once and read
        // again inside waitFor, so this relies on the connection adding to that same list.
        Field field = PeerConnection.class.getDeclaredField("remoteCandidates");
        field.setAccessible(true);
        List<?> candidates = (List<?>) field.get(GroupCallTest.connection(local.peer));
        waitFor(() -> candidates.toString().contains("bob.local 8"), 5_000);
        // Our own candidate goes out only now, after the answer, matching the earlier check that
        // none was sent.
        JSONObject ice = bob.next("ice_candidate").getJSONObject("data");
        assertTrue(ice.getString("candidate").contains("typ host"));

        bob.notify(P2P, message("ice_candidate", callId).put("data", new JSONObject().put("iceId", "b1")
                .put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 bob.local 9 typ host")));
        // A candidate after the answer is acked with 200 and its iceId, here b1, as data.
        JSONObject iceAck = bob.next("ice_candidate_ack");
        assertEquals(200, iceAck.getInt("code"));
        assertEquals("b1", iceAck.getString("data"));

        MediaSDK.p2p().hangUp();
        assertEquals(callId, bob.next("hang_up").getString("callId"));
    }

    @Test
    public void calledSideAcksAnswersTurnsAwayASecondCallerAndHearsTheHangUp() throws Exception {
        // A fresh callId, so this call can't match one left from another test.
        String callId = UUID.randomUUID().toString();
        // Though the clientId key here is ME, the Offer state below reports bob.
        bob.notify(P2P, message("offer", callId).put("clientId", ME).put("description", BOB_SDP));
        assertEquals(200, bob.next("offer_ack").getInt("code"));
        assertEquals("bob", await(states, P2PState.Offer.class, offer -> true).clientId);

        MediaSDK.p2p().answer();
        String answer = bob.next("answer").getString("description");
        assertTrue(answer.startsWith("v=0"));
        // The answer's SDP carries a=msid lines, so it sends local media.
        assertTrue(answer.contains("a=msid:"));
        assertEquals("bob", await(states, P2PState.Media.class, media -> media.stream != null).stream.getId());

        // A second offer while a call is open is acked under its own callId with 486.
        bob.notify(P2P, message("offer", "another-call").put("clientId", ME).put("description", BOB_SDP));
        JSONObject busy = bob.next("offer_ack");
        assertEquals("another-call", busy.getString("callId"));
        assertEquals(486, busy.getInt("code"));

        // A heartbeat for the open call is acked with 200.
        bob.notify(P2P, message("heartbeat", callId));
        assertEquals(200, bob.next("heartbeat_ack").getInt("code"));

        bob.notify(P2P, message("hang_up", callId));
        await(states, P2PState.HangUp.class, hangUp -> true);
    }

    @Test
    public void anUnackedOfferGoesOutAgainAfterReRegistering() throws Exception {
        MediaSDK.p2p().call("bob");
        String callId = bob.next("offer").getString("callId");

        // Closing our connection on the server with code 1011 makes the SDK connect again; the
        // offer bob never acked is sent again with the same callId.
        server.connection(ME).close(1011, "restart");
        JSONObject again = bob.next("offer");
        assertEquals(callId, again.getString("callId"));
    }

    @Test
    public void customCameraFramesReachTheLocalSink() throws Exception {
        // With "custom" set, the video comes from frames pushed through MediaSDK.capturer().
        Settings.getInstance().videoConfig.videoFileAsCamera = "custom";
        MediaSDK.p2p().call("bob");
        Peer peer = await(states, P2PState.Media.class, media -> true).peer;
        List<VideoFrame> frames = new CopyOnWriteArrayList<>();
        peer.setLocalSink(frames::add);

        waitFor(() -> {
            // Frames are pushed again on each poll, since early ones may come before the source
            // runs; the buffer is width*height*3/2 bytes, a 4:2:0 YUV frame, 115200 bytes for 320
            // x 240.
            MediaSDK.capturer().onData(90, 320, 240, new byte[320 * 240 * 3 / 2]);
            return !frames.isEmpty();
        }, 5_000);
        assertEquals(320, frames.get(0).getBuffer().getWidth());
        assertEquals(240, frames.get(0).getBuffer().getHeight());
        // The rotation passed to onData, 90, comes out on the frame.
        assertEquals(90, frames.get(0).getRotation());

        // Stopped, then started again: frames of another size come through.
        peer.stopVideoSource();
        // Waiting for an empty task drains what was queued on the shared executor before
        // startVideoSource is called.
        ExecutorSingleton.getInstance().executor.submit(() -> { }).get();
        peer.startVideoSource();
        waitFor(() -> {
            MediaSDK.capturer().onData(0, 176, 144, new byte[176 * 144 * 3 / 2]);
            // A 176-wide frame shows the restarted source takes frames of a new size.
            return frames.stream().anyMatch(frame -> frame.getBuffer().getWidth() == 176);
        }, 5_000);
    }

    @Test
    public void peerControlsChangeWhatThePeerReports() throws Exception {
        connectedCall();
        // The first Media state, with no stream, carries the local peer.
        Peer peer = await(states, P2PState.Media.class, media -> media.stream == null).peer;
        await(states, P2PState.Media.class, media -> media.stream != null);

        // microphoneMute takes whether the microphone stays on: false mutes it.
        peer.microphoneMute(false);
        peer.videoEnabled(false);
        peer.speakerphone(true);
        // The controls take effect asynchronously, so their results are polled.
        waitFor(() -> peer.isMicrophoneMute() && !peer.isVideoEnabled() && peer.isSpeakerphone(), 5_000);
        // Speakerphone is also switched back off, to show it goes both ways.
        peer.speakerphone(false);
        waitFor(() -> !peer.isSpeakerphone(), 5_000);

        // The argument is in kbps: 300 becomes 300000 bps on the sender.
        peer.setVideoMaxBitrate(300);
        Field field = Peer.class.getDeclaredField("localVideoSender");
        field.setAccessible(true);
        RtpSender sender = (RtpSender) field.get(peer);
        // The limit is read from the first encoding of the video sender's parameters.
        waitFor(() -> Integer.valueOf(300_000).equals(sender.getParameters().encodings.get(0).maxBitrateBps), 5_000);
    }
}
