/*
 * Converts group-call signaling messages between JSON text and models. parseGroupModel turns the
 * data of an incoming socket Message into a GroupModel. Each build method produces one outgoing
 * message as a JSON string holding a GroupCallConstant type and the callId, plus fields for that
 * type. Every method is static and keeps no state, and each can throw org.json's JSONException.
 */
package app.call.group.message;

import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.model.GroupModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessageBuilder {

    /**
     * Copies only the keys present in message.data, so absent keys keep GroupModel's defaults. new
     * JSONObject throws JSONException when the text is not a JSON object. Example:
     * {"type":"t","clientIds":["a","b"]} yields type t and clientIds of length 2, while code,
     * callId, data and clientId stay untouched.
     */
    public static GroupModel parseGroupModel(Message message) throws JSONException {

        JSONObject resObject = new JSONObject(message.data);

        GroupModel resModel = new GroupModel();

        if (resObject.has("code")) {

            resModel.code = resObject.getInt("code");
        }

        if (resObject.has("type")) {

            resModel.type = resObject.getString("type");
        }

        if (resObject.has("callId")) {

            resModel.callId = resObject.getString("callId");
        }

        if (resObject.has("data")) {

            resModel.data = resObject.getString("data");
        }

        if (resObject.has("clientId")) {
            resModel.clientId = resObject.getString("clientId");
        }

        if (resObject.has("clientIds")) {

            // getJSONArray throws when clientIds is not an array. The elements are copied in their
            // original order.
            JSONArray tmpArray = resObject.getJSONArray("clientIds");

            String[] tmpClientIds = new String[tmpArray.length()];

            for (int i = 0; i < tmpArray.length(); i++) {

                tmpClientIds[i] = tmpArray.getString(i);
            }

            resModel.clientIds = tmpClientIds;
        }

        return resModel;
    }

    /**
     * Same as the four-argument form with data passed as null.
     */
    public static String buildTypedMessage(String callId, String type, int code) throws JSONException {

        return buildTypedMessage(callId, type, code, null);
    }

    public static String buildTypedMessage(String callId, String type, int code, String data) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("callId", callId);

        object.put("type", type);

        object.put("code", code);

        // data is written only when StringUtils.isEmpty does not report it empty, so an empty
        // string produces no data key.
        if (!StringUtils.isEmpty(data)) {

            object.put("data", data);
        }

        return object.toString();
    }

    /**
     * clientIds is always written, even with no varargs, which gives an empty array. Example: ids
     * "a" and "b" give clientIds ["a","b"] in argument order.
     */
    public static String buildOfferMessage(String callId, String data, String... clientIds) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER);

        object.put("callId", callId);

        if (!StringUtils.isEmpty(data)) {

            object.put("data", data);
        }

        JSONArray array = new JSONArray();

        for (String clientId : clientIds) {

            array.put(clientId);
        }

        object.put("clientIds", array);

        return object.toString();
    }

    public static String buildAnswerMessage(String callId) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER);

        object.put("callId", callId);

        return object.toString();
    }

    public static String buildConsumeMessage(String callId, String clientId) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME);

        object.put("callId", callId);

        // The clientId argument is sent under the producerId key, not under clientId.
        object.put("producerId", clientId);

        return object.toString();
    }

    public static String buildProducerMessage(String callId, String data) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER);

        object.put("callId", callId);

        // Unlike buildTypedMessage and buildOfferMessage, data is put here with no emptiness
        // check.
        object.put("data", data);

        return object.toString();
    }

    public static String buildProcessMessage(String callId, String producerId, String data) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS);

        object.put("callId", callId);

        object.put("producerId", producerId);

        object.put("data", data);

        return object.toString();
    }

    public static String buildHangUpMessage(String callId) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_HANG_UP);

        object.put("callId", callId);

        return object.toString();
    }
}
