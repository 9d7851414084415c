/*
 * Builds the JSON strings sent over the socket. Requests and responses carry an id, a type from
 * MessageConstant and a data payload, while createReturn wraps a numeric code with optional data.
 * Each method prints the stack trace and returns null on JSONException.
 */
package com.web.socket.message;

import com.web.socket.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    /**
     * client send message
     */
    public static String createRequest(String id, String method, String clientId, String data) {
        try {
            JSONObject jsonRequest = new JSONObject();
            // id and clientId are left out when StringUtils.isEmpty reports them empty, unlike
            // createResponse, which always writes id.
            if (!StringUtils.isEmpty(id)) {
                jsonRequest.put("id", id);
            }
            jsonRequest.put("type", MessageConstant.MESSAGE_TYPE_REQUEST);

            // A data string that parses as a JSON object is nested as an object; any other text,
            // such as "hello", is caught and stored as a plain string value.
            try {
                jsonRequest.put("data", new JSONObject(data));
            } catch (Exception e) {
                jsonRequest.put("data", data);
            }
            jsonRequest.put("method", method);

            if (!StringUtils.isEmpty(clientId)) {
                jsonRequest.put("clientId", clientId);
            }

            return jsonRequest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * client send message
     */
    public static String createResponse(String id, String data) {
        try {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("id", id);
            jsonRequest.put("type", MessageConstant.MESSAGE_TYPE_RESPONSE);

            try {
                jsonRequest.put("data", new JSONObject(data));
            } catch (Exception e) {
                jsonRequest.put("data", data);
            }

            return jsonRequest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createReturn(int code, String data) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("code", code);
            // An empty data omits the key, so createReturn(200, "") gives {"code":200}. Data is
            // stored as a string and is not parsed as JSON here.
            if (!StringUtils.isEmpty(data)) {
                jsonRequest.put("data", data);
            }
            return jsonRequest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
