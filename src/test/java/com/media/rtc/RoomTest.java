/*
 * Drives the SDK's room client through one scenario against the harness's server, with a second
 * member, rita, played over a plain WebSocket. The listener collects every RoomState into a list,
 * and await reads that list. await returns the first matching entry, so each await names the kind
 * and fields of the event it wants. Rita sends notifications through the server and reads its
 * replies with next(), which skips other messages. The test has rita join first so the SDK's
 * join_ack lists her, then covers producing, consuming, her leaving and rejoining, and the SDK
 * leaving.
 */
package com.media.rtc;

import static com.media.rtc.GroupCallTest.connection;
import static com.media.rtc.GroupCallTest.sendingSdp;
import static com.media.rtc.SdkHarness.ME;
import static com.media.rtc.SdkHarness.await;
import static com.media.rtc.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.media.rtc.media.room.listener.RoomListener;
import com.media.rtc.media.room.listener.state.RoomState;
import com.media.rtc.webrtc.peer.Peer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import room.connection.RoomConnection;

/** A room that the app joins after rita, played by a Party. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The method the server's room handler answers to; rita's join, producer and leave go out
     * under it.
     */
    static final String ROOM = "room:message";

    /**
     * A copy-on-write list, so await can iterate it while the listener appends.
     */
    private final List<RoomState> states = new CopyOnWriteArrayList<>();
    private final RoomListener listener = states::add;
    private SdkHarness.Party rita;

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        MediaSDK.room().addListener(listener);
        rita = new SdkHarness.Party("rita");
    }

    @After
    public void tearDown() throws Exception {
        MediaSDK.room().removeListener(listener);
        // The SDK and the server live for the whole run, so the room is released here to keep its
        // state out of the next test.
        MediaSDK.room().release();
        rita.closeBlocking();
    }

    @Test
    public void joinListsTheMembersProducesConsumesAndHearsAMemberLeave() throws Exception {
        String roomId = UUID.randomUUID().toString();
        // An empty id throws before any connection is made, so handleRoomCall stays null.
        assertThrows(Exception.class, () -> MediaSDK.room().join(""));
        assertNull(MediaSDK.room().handleRoomCall);

        rita.notify(ROOM, message("join", roomId));
        rita.next("join_ack");
        MediaSDK.room().join(roomId);
        assertEquals(ME, rita.next("join").getString("clientId"));
        RoomState.JoinAck joined = await(states, RoomState.JoinAck.class, ack -> true);
        assertEquals(200, joined.code);
        JSONArray members = new JSONArray(joined.data);
        // One entry, because the server's join_ack lists only the members other than the one
        // joining.
        assertEquals(1, members.length());
        assertEquals("rita", members.getJSONObject(0).getString("clientId"));
        RoomConnection current = MediaSDK.room().handleRoomCall;
        // A second join throws and keeps the same connection object.
        assertThrows(Exception.class, () -> MediaSDK.room().join(roomId));
        assertSame(current, MediaSDK.room().handleRoomCall);

        MediaSDK.room().producer(true);
        assertEquals(ME, rita.next("producer").getString("clientId"));
        Peer local = await(states, RoomState.Media.class, media -> media.stream == null).peer;
        assertEquals(200, await(states, RoomState.ProducerAck.class, ack -> true).code);
        waitFor(() -> connection(local).getRemoteDescription() != null, 5_000);
        // The server answers a producer with the offer's own SDP, its direction lines rewritten to
        // recvonly.
        assertTrue(connection(local).getRemoteDescription().description.contains("a=recvonly"));

        rita.notify(ROOM, message("producer", roomId).put("data", sendingSdp("rita")));
        assertEquals("rita", await(states, RoomState.Producer.class, producer -> true).clientId);
        MediaSDK.room().consume("rita");
        RoomState.Media remote = await(states, RoomState.Media.class, media -> media.stream != null);
        assertEquals("rita", remote.stream.getId());
        assertEquals(1, remote.stream.videoTracks.size());
        await(states, RoomState.ProcessAck.class, ack -> ack.code == 200 && ack.data == null);

        // Rita leaves: we hear it and her peer is closed.
        rita.notify(ROOM, message("leave", roomId));
        assertEquals("rita", await(states, RoomState.Leave.class, leave -> true).clientId);
        assertNull(connection(remote.peer));

        // Rita joins again and finds us there; we leave and she hears it.
        rita.notify(ROOM, message("join", roomId));
        // The server dropped rita when she left, so the SDK is the only other member in her new
        // join_ack.
        assertEquals(ME, new JSONArray(rita.next("join_ack").getString("data")).getJSONObject(0).getString("clientId"));
        MediaSDK.room().leave();
        assertEquals(ME, rita.next("leave").getString("clientId"));
    }

    private static JSONObject message(String type, String roomId) throws Exception {
        return new JSONObject().put("type", type).put("roomId", roomId);
    }
}
