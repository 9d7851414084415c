/*
 * Runs one door call end to end against SdkHarness: the SDK calls doris, she acks and answers, the
 * SDK produces its local stream and then consumes hers. Each step pairs a message doris reads with
 * a DoorState the listener records, so notify, next and await must follow that order. tearDown
 * removes the listener before releasing the module and closing doris.
 */
package com.media.rtc;

import static com.media.rtc.GroupCallTest.connection;
import static com.media.rtc.GroupCallTest.sendingSdp;
import static com.media.rtc.SdkHarness.ME;
import static com.media.rtc.SdkHarness.await;
import static com.media.rtc.SdkHarness.message;
import static com.media.rtc.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.rtc.media.door.listener.DoorListener;
import com.media.rtc.media.door.listener.state.DoorState;
import com.media.rtc.webrtc.peer.Peer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group call's path through the door module, with doris played by a Party. */
@RunWith(RobolectricTestRunner.class)
public class DoorCallTest {
    /**
     * The message type of every notification doris sends to the SDK here.
     */
    static final String DOOR = "door:message";

    /**
     * The listener writes here while the test thread reads through await, so a copy-on-write list
     * avoids ConcurrentModificationException.
     */
    private final List<DoorState> states = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown removes the very instance setUp added; a fresh states::add would
     * be a different object.
     */
    private final DoorListener listener = states::add;
    private SdkHarness.Party doris;

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        MediaSDK.door().addListener(listener);
        doris = new SdkHarness.Party("doris");
    }

    @After
    public void tearDown() throws Exception {
        MediaSDK.door().removeListener(listener);
        MediaSDK.door().release();
        doris.closeBlocking();
    }

    @Test
    public void callConnectsProducesAndConsumesAMembersStream() throws Exception {
        // As in group: string arguments to call are ambiguous, so the ids go as an array.
        assertFalse(MediaSDK.door().call(new String[0]));

        assertTrue(MediaSDK.door().call(new String[] {"doris"}));
        JSONObject offer = doris.next("offer");
        assertEquals(ME, offer.getString("clientId"));
        assertEquals("[\"doris\"]", offer.getJSONArray("clientIds").toString());
        // Every later notification from doris reuses this callId, and hang_up must echo it.
        String callId = offer.getString("callId");

        // Code 200 on offer_ack, then an answer, makes the SDK reply answer_ack 200 and record
        // OfferAck and Answer.
        doris.notify(DOOR, message("offer_ack", callId).put("code", 200));
        doris.notify(DOOR, message("answer", callId));
        assertEquals(200, doris.next("answer_ack").getInt("code"));
        assertEquals(200, await(states, DoorState.OfferAck.class, ack -> true).code);
        assertEquals("doris", await(states, DoorState.Answer.class, answer -> true).clientId);

        MediaSDK.door().producer(true);
        assertEquals(ME, doris.next("producer").getString("clientId"));
        // producer(true) first hands over the local peer as Media with a null stream.
        Peer local = await(states, DoorState.Media.class, media -> media.stream == null).peer;
        assertEquals(200, await(states, DoorState.ProducerAck.class, ack -> true).code);
        waitFor(() -> connection(local).getRemoteDescription() != null, 5_000);
        assertTrue(connection(local).getRemoteDescription().description.contains("a=recvonly"));

        // Doris's producer notice carries a sending SDP, which the SDK surfaces as a Producer
        // state before consume.
        doris.notify(DOOR, message("producer", callId).put("data", sendingSdp("doris")));
        assertEquals("doris", await(states, DoorState.Producer.class, producer -> true).clientId);
        MediaSDK.door().consume("doris");
        // The consumed stream takes doris's id as its stream id and has one video track.
        DoorState.Media remote = await(states, DoorState.Media.class, media -> media.stream != null);
        assertEquals("doris", remote.stream.getId());
        assertEquals(1, remote.stream.videoTracks.size());
        // process_ack, unlike consume_ack, carries no SDP.
        assertTrue(await(states, DoorState.ConsumeAck.class, ack -> ack.code == 200).data.contains("a=sendonly"));
        await(states, DoorState.ProcessAck.class, ack -> ack.code == 200 && ack.data == null);
        assertTrue(connection(remote.peer).getLocalDescription().description.contains("a=recvonly"));

        MediaSDK.door().hangUp();
        assertEquals(callId, doris.next("hang_up").getString("callId"));
    }
}
