package com.media.rtc;

import static com.media.rtc.SdkHarness.ME;
import static com.media.rtc.SdkHarness.await;
import static com.media.rtc.SdkHarness.message;
import static com.media.rtc.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.rtc.media.group.listener.GroupListener;
import com.media.rtc.media.group.listener.state.GroupState;
import com.media.rtc.webrtc.peer.Peer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

/**
 * A group call that the app places, with carol played by a Party. Its party's SDP and the peer's
 * connection serve RoomTest and DoorCallTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    static final String GROUP = "group:message";

    /**
     * SDK threads add states while await() iterates the list, so it needs a list that is safe to
     * read while it is being written.
     */
    private final List<GroupState> states = new CopyOnWriteArrayList<>();
    private final GroupListener listener = states::add;
    private SdkHarness.Party carol;

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        MediaSDK.group().addListener(listener);
        carol = new SdkHarness.Party("carol");
    }

    @After
    public void tearDown() throws Exception {
        // MediaSDK.group() outlives this test instance. Taking the listener off before release
        // stops it collecting the release's states and later tests' states.
        MediaSDK.group().removeListener(listener);
        MediaSDK.group().release();
        carol.closeBlocking();
    }

    @Test
    public void callConnectsProducesAndConsumesAMembersStream() throws Exception {
        // call(String...) beside call(String callData, String...): string arguments are ambiguous,
        // so an app hands the ids over as an array.
        assertFalse(MediaSDK.group().call(new String[0]));

        assertTrue(MediaSDK.group().call(new String[] {"carol"}));
        JSONObject offer = carol.next("offer");
        assertEquals(ME, offer.getString("clientId"));
        // clientIds holds exactly the ids handed to call(), as a JSON array.
        assertEquals("[\"carol\"]", offer.getJSONArray("clientIds").toString());
        String callId = offer.getString("callId");

        carol.notify(GROUP, message("offer_ack", callId).put("code", 200));
        carol.notify(GROUP, message("answer", callId));
        assertEquals(200, carol.next("answer_ack").getInt("code"));
        assertEquals(200, await(states, GroupState.OfferAck.class, ack -> true).code);
        assertEquals("carol", await(states, GroupState.Answer.class, answer -> true).clientId);

        // Our producer: the server tells carol and answers us; the answer lands on the local peer.
        MediaSDK.group().producer(true);
        assertEquals(ME, carol.next("producer").getString("clientId"));
        // The local peer's Media state has no stream. The member's Media state, awaited below, has
        // one.
        Peer local = await(states, GroupState.Media.class, media -> media.stream == null).peer;
        assertEquals(200, await(states, GroupState.ProducerAck.class, ack -> true).code);
        // The producer's answer is applied asynchronously, so this polls for up to 5 s.
        waitFor(() -> connection(local).getRemoteDescription() != null, 5_000);
        // The answer only receives, because the server takes our media and sends none back.
        assertTrue(connection(local).getRemoteDescription().description.contains("a=recvonly"));

        // Carol's producer, then consuming it: her stream arrives and our answer goes back as process.
        carol.notify(GROUP, message("producer", callId).put("data", sendingSdp("carol")));
        assertEquals("carol", await(states, GroupState.Producer.class, producer -> true).clientId);
        MediaSDK.group().consume("carol");
        GroupState.Media remote = await(states, GroupState.Media.class, media -> media.stream != null);
        assertEquals("carol", remote.stream.getId());
        assertEquals(1, remote.stream.videoTracks.size());
        // consume_ack carries the server's SDP; process_ack, the server's ack of our process, none.
        assertTrue(await(states, GroupState.ConsumeAck.class, ack -> ack.code == 200).data.contains("a=sendonly"));
        await(states, GroupState.ProcessAck.class, ack -> ack.code == 200 && ack.data == null);
        assertTrue(connection(remote.peer).getLocalDescription().description.contains("a=recvonly"));

        MediaSDK.group().hangUp();
        assertEquals(callId, carol.next("hang_up").getString("callId"));
    }

    /** What a member's producer offers: audio and video it sends, as stream {@code streamId}. */
    static String sendingSdp(String streamId) {
        // One audio and one video m-line, both sendonly, with msid set to streamId. A receiver
        // gets a stream with that id and exactly one video track. Lines end in \r\n, as SDP
        // requires.
        return "v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\na=msid:" + streamId + " a0\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\na=msid:" + streamId + " v0\r\n"
                + "a=rtpmap:96 VP8/90000\r\n";
    }

    /** The peer's connection, to see which descriptions it has applied. */
    static PeerConnection connection(Peer peer) {
        try {
            // This reads the private field by name, so renaming peerConnection in Peer breaks this
            // helper and the tests that reuse it.
            Field field = Peer.class.getDeclaredField("peerConnection");
            field.setAccessible(true);
            return (PeerConnection) field.get(peer);
        } catch (ReflectiveOperationException e) {
            // Rethrown as an AssertionError so the test fails without callers declaring a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
