/*
 * Converts room-call signaling payloads to and from JSON text. parseRoomModel reads an incoming
 * Message's data string into a RoomModel. Each create method builds a flat JSON object with a
 * RoomCallConstant type, the room id and its own extra keys, and returns it as a string ready to
 * send. No state is kept, and every method is static and passes on the JSONException the JSON
 * library throws.
 */
package app.room.message;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.RoomModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessages {

    /**
     * A key missing from the payload leaves that RoomModel field at its default, so callers must
     * expect unset values. A "code" that is not numeric, or a "clientIds" that is not an array,
     * makes the get call throw.
     */
    public static RoomModel parseRoomModel(Message message) throws JSONException {
        RoomModel roomModel = new RoomModel();
        JSONObject data = new JSONObject(message.data);
        if (data.has("code"))
            roomModel.code = data.getInt("code");
        if (data.has("type"))
            roomModel.type = data.getString("type");
        if (data.has("roomId"))
            roomModel.roomId = data.getString("roomId");
        if (data.has("data"))
            roomModel.data = data.getString("data");
        if (data.has("clientId"))
            roomModel.clientId = data.getString("clientId");
        if (data.has("clientIds")) {
            JSONArray jsonArray = data.getJSONArray("clientIds");
            // Copies the array element by element into a plain String[]; an empty "clientIds"
            // array gives a zero-length array, not an unset field.
            String[] clientIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                clientIds[i] = jsonArray.getString(i);
            roomModel.clientIds = clientIds;
        }
        return roomModel;
    }

    public static String createJoinMessage(String roomId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN);
        object.put("roomId", roomId);
        return object.toString();
    }

    public static String createProducerMessage(String roomId, String sdp) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER);
        object.put("roomId", roomId);
        object.put("data", sdp);
        return object.toString();
    }

    public static String createConsumeMessage(String roomId, String clientId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME);
        object.put("roomId", roomId);
        // The client id goes out under the key "producerId", the same key createProcessMessage
        // uses for its producer.
        object.put("producerId", clientId);
        return object.toString();
    }

    public static String createProcessMessage(String roomId, String producerId, String sdp) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS);
        object.put("roomId", roomId);
        object.put("producerId", producerId);
        object.put("data", sdp);
        return object.toString();
    }

    public static String createLeaveMessage(String roomId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE);
        object.put("roomId", roomId);
        return object.toString();
    }

    public static String createRoomMessage(String roomId, String type, int code, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("roomId", roomId);
        object.put("type", type);
        object.put("code", code);
        // A null or empty data leaves the "data" key out entirely, so the receiver sees no key at
        // all rather than an empty value.
        if (!StringUtils.isEmpty(data))
            object.put("data", data);
        return object.toString();
    }
}
