/*
 * Converts door-unit signaling between JSON text and DoorModel objects. parseDoorModel reads an
 * incoming Message's data string into a DoorModel. Each build method creates a fresh JSONObject
 * holding a message type and callId plus the fields that type needs, and returns its string form.
 * All methods are static and keep no state, so they can be called in any order, and every one can
 * throw JSONException.
 */
package app.door.signal;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.DoorModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门口机消息构建器
 */
public class DoorMessageBuilder {

    /**
     * message.data must hold JSON object text, or the JSONObject constructor throws. Each key is
     * copied only when present, so absent fields keep whatever DoorModel sets by default.
     */
    public static DoorModel parseDoorModel(Message message) throws JSONException {
        DoorModel doorModel = new DoorModel();
        JSONObject object = new JSONObject(message.data);
        if (object.has("code")) {
            doorModel.code = object.getInt("code");
        }
        if (object.has("type")) {
            doorModel.type = object.getString("type");
        }
        if (object.has("callId")) {
            doorModel.callId = object.getString("callId");
        }
        if (object.has("data")) {
            doorModel.data = object.getString("data");
        }
        if (object.has("clientId")) {
            doorModel.clientId = object.getString("clientId");
        }
        // The JSON array is copied element by element into a String array of the same length; for
        // example ["a","b"] becomes a two-element array, and an empty JSON array gives a
        // zero-length one.
        if (object.has("clientIds")) {
            JSONArray jsonArray = object.getJSONArray("clientIds");
            String[] clientIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                clientIds[i] = jsonArray.getString(i);
            }

            doorModel.clientIds = clientIds;
        }

        return doorModel;
    }

    /**
     * State messages carry no payload: passing null as data makes buildMessage leave the data key
     * out.
     */
    public static String buildStateMessage(String callId, String type, int code) throws JSONException {
        return buildMessage(callId, type, code, null);
    }

    public static String buildMessage(String callId, String type, int code, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("callId", callId);
        object.put("type", type);
        object.put("code", code);
        // Null or empty data is dropped rather than written as an empty field.
        if (!StringUtils.isEmpty(data)) {
            object.put("data", data);
        }
        return object.toString();
    }

    public static String buildOfferMessage(String callId, String data, String... participants) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER);
        json.put("callId", callId);
        if (!StringUtils.isEmpty(data)) {
            json.put("data", data);
        }
        // clientIds is always written, as an empty array when no participants are given.
        JSONArray array = new JSONArray();
        for (String participant : participants) {
            array.put(participant);
        }
        json.put("clientIds", array);
        return json.toString();
    }

    public static String buildAnswerMessage(String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER);
        jsonObject.put("callId", callId);
        return jsonObject.toString();
    }

    public static String buildConsumeMessage(String callId, String clientId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME);
        jsonObject.put("callId", callId);
        // The target client's id is sent under the producerId key.
        jsonObject.put("producerId", clientId);
        return jsonObject.toString();
    }

    public static String buildProducerMessage(String callId, String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER);
        jsonObject.put("callId", callId);
        // data is written without the emptiness check that buildMessage and buildOfferMessage
        // apply.
        jsonObject.put("data", data);
        return jsonObject.toString();
    }

    public static String buildProcessMessage(String callId, String producerId, String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS);
        jsonObject.put("callId", callId);
        jsonObject.put("producerId", producerId);
        jsonObject.put("data", data);
        return jsonObject.toString();
    }

    public static String buildHangUpMessage(String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP);
        jsonObject.put("callId", callId);
        return jsonObject.toString();
    }

}
