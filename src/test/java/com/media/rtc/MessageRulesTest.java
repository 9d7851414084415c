/*
 * Checks, with no server, the JSON each signalling module builds and the models its parsers fill:
 * P2P, group, door and room messages, MessageUtils' request, response and return envelope, and
 * ListenerUtils' lookups by interface. Builder output goes through the is helper, which compares
 * every expected key and rejects extra ones. Parser cases cover full input, absent keys left at
 * their defaults, and malformed input, which must throw JSONException.
 */
package com.media.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.call.group.message.GroupMessageBuilder;
import app.door.signal.DoorMessageBuilder;
import app.room.message.RoomMessages;
import app.signal.listener.MessageListenerAdapter;
import app.signal.listener.MessageListenerAdapter.CloseListener;
import app.signal.listener.MessageListenerAdapter.ConnectionListener;

import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.media.group.model.GroupModel;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.media.rtc.media.p2p.model.P2PModel;
import com.media.rtc.media.room.model.RoomModel;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;
import com.web.socket.utils.ListenerUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;

import p2p.message.P2pMessageBuilder;

/** The message builders and parsers of each module, MessageUtils' envelope, ListenerUtils' lookups. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    /** The JSON has exactly these keys and values (a List for an array, a JSONObject for an object). */
    private static void is(String json, Object... keyValues) throws JSONException {
        // Parsing first makes the check independent of key order; the length check rejects extra
        // keys, since keyValues holds pairs (8 entries means exactly 4 keys).
        JSONObject o = new JSONObject(json);
        assertEquals(json, keyValues.length / 2, o.length());
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object want = keyValues[i + 1];
            // Arrays and objects are compared as printed text; a List is wrapped in a JSONArray so
            // both sides print the same way.
            if (want instanceof List) {
                assertEquals(json, new JSONArray((List<?>) want).toString(), o.getJSONArray(key).toString());
            } else if (want instanceof JSONObject) {
                assertEquals(json, want.toString(), o.getJSONObject(key).toString());
            } else {
                // Scalars compare with equals, so the type counts: code must read back as the
                // Integer 200, not the string "200".
                assertEquals(json + " " + key, want, o.get(key));
            }
        }
    }

    @Test
    public void p2pMessagesCarryTheirKeysAndAnIceCandidateIsReadBackFromItsDataObject() throws Exception {
        // The offer carries the caller's clientId next to the SDP in description.
        is(P2pMessageBuilder.createOfferMessage("c1", "me", "v=0"),
                "type", "offer", "callId", "c1", "clientId", "me", "description", "v=0");
        // Unlike the offer, the answer carries no clientId.
        is(P2pMessageBuilder.createAnswerMessage("c1", "v=1"), "type", "answer", "callId", "c1", "description", "v=1");
        is(P2pMessageBuilder.createHangUpMessage("c1"), "type", "hang_up", "callId", "c1");
        // A reply echoes the given type; empty data is left out.
        is(P2pMessageBuilder.createResponseMessage("c1", "offer_ack", 200, ""), "callId", "c1", "type", "offer_ack", "code", 200);
        // Non-empty data is added under data.
        is(P2pMessageBuilder.createResponseMessage("c1", "offer_ack", 486, "busy"),
                "callId", "c1", "type", "offer_ack", "code", 486, "data", "busy");

        IceCandidate candidate = new IceCandidate("0", 1, "candidate:1 1 udp 9 10.0.0.1 5000 typ host");
        String ice = P2pMessageBuilder.createIceCandidateMessage("c1", candidate);
        JSONObject data = new JSONObject(ice).getJSONObject("data");
        // data is nested as an object, not a string; passing the parsed object back lets is accept
        // whatever iceId was generated.
        is(ice, "type", "ice_candidate", "callId", "c1", "data", data);
        // iceId isn't chosen by the caller, so its own value is echoed back; sdpMLineIndex stays a
        // number.
        is(data.toString(), "iceId", data.getString("iceId"), "sdpMid", "0", "sdpMLineIndex", 1, "candidate", candidate.sdp);
        // Two messages for the same candidate get different iceIds, so the id is made anew for
        // each message.
        assertNotEquals(data.getString("iceId"),
                new JSONObject(P2pMessageBuilder.createIceCandidateMessage("c1", candidate)).getJSONObject("data").getString("iceId"));

        // The receiver's path: P2PModel keeps data as text, parseIceCandidateMessage reads it.
        IceCandidateModel parsed = P2pMessageBuilder.parseIceCandidateMessage(new P2PModel(ice).data);
        // The parser reads back the same iceId and a candidate equal to the one sent.
        assertEquals(data.getString("iceId"), parsed.iceId);
        assertEquals(candidate, parsed.iceCandidate);
        // Without a candidate key, parsing throws instead of returning a partial model.
        assertThrows(JSONException.class, () -> P2pMessageBuilder.parseIceCandidateMessage("{\"iceId\":\"i\",\"sdpMid\":\"0\",\"sdpMLineIndex\":1}"));

        // P2PModel reads every key present and leaves absent ones at their defaults.
        P2PModel offer = new P2PModel("{\"type\":\"offer_ack\",\"code\":200,\"callId\":\"c1\",\"clientId\":\"me\",\"description\":\"v=0\"}");
        // data is null because the JSON has none; code reads as the int 200.
        assertEquals(Arrays.asList("offer_ack", 200, "c1", "me", "v=0", null),
                Arrays.asList(offer.type, offer.code, offer.callId, offer.clientId, offer.description, offer.data));
        P2PModel bare = new P2PModel("{\"type\":\"hang_up\"}");
        // An absent code reads 0 and absent strings read null.
        assertEquals(Arrays.asList(0, null, null, null), Arrays.asList(bare.code, bare.callId, bare.clientId, bare.description));
    }

    @Test
    public void groupMessagesKeepClientIdsInOrderAndLeaveEmptyDataOut() throws Exception {
        // Empty data is left out, and clientIds keep argument order, b before a.
        is(GroupMessageBuilder.buildOfferMessage("g1", "", "b", "a"), "type", "offer", "callId", "g1", "clientIds", List.of("b", "a"));
        // With no ids, clientIds is still written, as an empty array.
        is(GroupMessageBuilder.buildOfferMessage("g1", "sdp"), "type", "offer", "callId", "g1", "data", "sdp", "clientIds", List.of());
        is(GroupMessageBuilder.buildTypedMessage("g1", "answer_ack", 200, ""), "callId", "g1", "type", "answer_ack", "code", 200);
        is(GroupMessageBuilder.buildTypedMessage("g1", "offer_ack", 486, "x"), "callId", "g1", "type", "offer_ack", "code", 486, "data", "x");
        is(GroupMessageBuilder.buildAnswerMessage("g1"), "type", "answer", "callId", "g1");
        is(GroupMessageBuilder.buildHangUpMessage("g1"), "type", "hang_up", "callId", "g1");
        is(GroupMessageBuilder.buildConsumeMessage("g1", "b"), "type", "consume", "callId", "g1", "producerId", "b");
        // Unlike the offer and the typed replies, producer keeps data even when it is empty.
        is(GroupMessageBuilder.buildProducerMessage("g1", ""), "type", "producer", "callId", "g1", "data", "");
        is(GroupMessageBuilder.buildProcessMessage("g1", "b", "sdp"), "type", "process", "callId", "g1", "producerId", "b", "data", "sdp");

        // code is given as the string "200" and still parses to the int 200.
        GroupModel m = GroupMessageBuilder.parseGroupModel(new Message("1",
                "{\"code\":\"200\",\"type\":\"offer\",\"callId\":\"g1\",\"data\":\"d\",\"clientId\":\"a\",\"clientIds\":[\"b\",\"a\"]}"));
        assertEquals(Arrays.asList(200, "offer", "g1", "d", "a", List.of("b", "a")),
                Arrays.asList(m.code, m.type, m.callId, m.data, m.clientId, Arrays.asList(m.clientIds)));
        // An empty array gives a zero-length array, not null.
        assertEquals(0, GroupMessageBuilder.parseGroupModel(new Message("1", "{\"clientIds\":[]}")).clientIds.length);
        GroupModel bare = GroupMessageBuilder.parseGroupModel(new Message("1", "{\"type\":\"hang_up\"}"));
        // An absent clientIds stays null, unlike an empty array.
        assertEquals(Arrays.asList(0, null, null, null, null), Arrays.asList(bare.code, bare.callId, bare.data, bare.clientId, bare.clientIds));
        // A string where an array is expected throws, and so does text that isn't JSON.
        assertThrows(JSONException.class, () -> GroupMessageBuilder.parseGroupModel(new Message("1", "{\"clientIds\":\"b\"}")));
        assertThrows(JSONException.class, () -> GroupMessageBuilder.parseGroupModel(new Message("1", "not json")));
    }

    @Test
    public void doorMessagesKeepClientIdsInOrderAndLeaveEmptyDataOut() throws Exception {
        // The same cases as the group test, under DoorMessageBuilder's names (buildMessage for
        // typed replies).
        is(DoorMessageBuilder.buildOfferMessage("d1", "", "b", "a"), "type", "offer", "callId", "d1", "clientIds", List.of("b", "a"));
        is(DoorMessageBuilder.buildOfferMessage("d1", "sdp"), "type", "offer", "callId", "d1", "data", "sdp", "clientIds", List.of());
        is(DoorMessageBuilder.buildMessage("d1", "answer_ack", 200, ""), "callId", "d1", "type", "answer_ack", "code", 200);
        is(DoorMessageBuilder.buildMessage("d1", "offer_ack", 486, "x"), "callId", "d1", "type", "offer_ack", "code", 486, "data", "x");
        is(DoorMessageBuilder.buildAnswerMessage("d1"), "type", "answer", "callId", "d1");
        is(DoorMessageBuilder.buildHangUpMessage("d1"), "type", "hang_up", "callId", "d1");
        is(DoorMessageBuilder.buildConsumeMessage("d1", "b"), "type", "consume", "callId", "d1", "producerId", "b");
        is(DoorMessageBuilder.buildProducerMessage("d1", ""), "type", "producer", "callId", "d1", "data", "");
        is(DoorMessageBuilder.buildProcessMessage("d1", "b", "sdp"), "type", "process", "callId", "d1", "producerId", "b", "data", "sdp");

        // code is a JSON number here, where the group case used a string.
        DoorModel m = DoorMessageBuilder.parseDoorModel(new Message("1",
                "{\"code\":200,\"type\":\"offer\",\"callId\":\"d1\",\"data\":\"d\",\"clientId\":\"a\",\"clientIds\":[\"b\",\"a\"]}"));
        assertEquals(Arrays.asList(200, "offer", "d1", "d", "a", List.of("b", "a")),
                Arrays.asList(m.code, m.type, m.callId, m.data, m.clientId, Arrays.asList(m.clientIds)));
        assertEquals(0, DoorMessageBuilder.parseDoorModel(new Message("1", "{\"clientIds\":[]}")).clientIds.length);
        DoorModel bare = DoorMessageBuilder.parseDoorModel(new Message("1", "{\"type\":\"hang_up\"}"));
        assertEquals(Arrays.asList(0, null, null, null, null), Arrays.asList(bare.code, bare.callId, bare.data, bare.clientId, bare.clientIds));
        // A top-level JSON array instead of an object throws.
        assertThrows(JSONException.class, () -> DoorMessageBuilder.parseDoorModel(new Message("1", "[\"b\"]")));
    }

    @Test
    public void roomMessagesCarryRoomIdAndProducerIdAndLeaveEmptyDataOut() throws Exception {
        // Room messages are keyed by roomId instead of callId.
        is(RoomMessages.createJoinMessage("r1"), "type", "join", "roomId", "r1");
        is(RoomMessages.createLeaveMessage("r1"), "type", "leave", "roomId", "r1");
        is(RoomMessages.createProducerMessage("r1", "sdp"), "type", "producer", "roomId", "r1", "data", "sdp");
        is(RoomMessages.createConsumeMessage("r1", "b"), "type", "consume", "roomId", "r1", "producerId", "b");
        is(RoomMessages.createProcessMessage("r1", "b", "sdp"), "type", "process", "roomId", "r1", "producerId", "b", "data", "sdp");
        // Empty data is left out here as in the other typed replies; the next line shows it kept
        // when non-empty.
        is(RoomMessages.createRoomMessage("r1", "join_ack", 200, ""), "roomId", "r1", "type", "join_ack", "code", 200);
        is(RoomMessages.createRoomMessage("r1", "join_ack", 200, "x"), "roomId", "r1", "type", "join_ack", "code", 200, "data", "x");

        RoomModel m = RoomMessages.parseRoomModel(new Message("1",
                "{\"code\":200,\"type\":\"join_ack\",\"roomId\":\"r1\",\"data\":\"d\",\"clientId\":\"a\",\"clientIds\":[\"b\",\"a\"]}"));
        assertEquals(Arrays.asList(200, "join_ack", "r1", "d", "a", List.of("b", "a")),
                Arrays.asList(m.code, m.type, m.roomId, m.data, m.clientId, Arrays.asList(m.clientIds)));
        assertEquals(0, RoomMessages.parseRoomModel(new Message("1", "{\"clientIds\":[]}")).clientIds.length);
        RoomModel bare = RoomMessages.parseRoomModel(new Message("1", "{\"type\":\"leave\"}"));
        assertEquals(Arrays.asList(0, null, null, null, null), Arrays.asList(bare.code, bare.roomId, bare.data, bare.clientId, bare.clientIds));
        // A code that isn't numeric throws instead of defaulting to 0.
        assertThrows(JSONException.class, () -> RoomMessages.parseRoomModel(new Message("1", "{\"code\":\"ok\"}")));
    }

    @Test
    public void envelopeNestsJsonDataKeepsOtherDataRawAndLeavesEmptyIdsOut() throws Exception {
        // A request has type 0 and a response type 1; data that is JSON object text is nested as
        // an object.
        is(MessageUtils.createRequest("7", "call", "peer", "{\"a\":1}"),
                "id", "7", "type", 0, "data", new JSONObject("{\"a\":1}"), "method", "call", "clientId", "peer");
        // Empty id and clientId are left out, and data that isn't JSON stays a string.
        is(MessageUtils.createRequest("", "call", "", "plain text"), "type", 0, "data", "plain text", "method", "call");
        is(MessageUtils.createResponse("7", "{\"accept\":true}"), "id", "7", "type", 1, "data", new JSONObject("{\"accept\":true}"));
        // Only object text is nested: the array text "[1,2]" stays a string.
        is(MessageUtils.createResponse("7", "[1,2]"), "id", "7", "type", 1, "data", "[1,2]");
        // A return carries only code, plus data when it is non-empty; it has no id or type.
        is(MessageUtils.createReturn(408, ""), "code", 408);
        is(MessageUtils.createReturn(200, "ok"), "code", 200, "data", "ok");
    }

    @Test
    public void listenerLookupsMatchByClass() {
        // Two separate instances of the same interface, so the lookup must return both.
        ConnectionListener open1 = handshake -> { };
        ConnectionListener open2 = handshake -> { };
        CloseListener close = (code, reason, remote) -> { };
        List<MessageListenerAdapter> all = List.of(open1, close, open2);
        // getListeners keeps only the instances of the given interface, in list order: open1, then
        // open2.
        assertEquals(List.of(open1, open2), ListenerUtils.getListeners(ConnectionListener.class, all));
        assertEquals(List.of(close), ListenerUtils.getListeners(CloseListener.class, all));

        Map<String, MessageListenerAdapter> byName = Map.of("connection", open1, "close", close);
        // getListener returns the very instance stored under the name.
        assertSame(open1, ListenerUtils.getListener(ConnectionListener.class, "connection", byName));
        // A name mapped to a listener of another interface gives null, as does an unknown name.
        assertNull(ListenerUtils.getListener(ConnectionListener.class, "close", byName));
        assertNull(ListenerUtils.getListener(ConnectionListener.class, "error", byName));
    }
}
