package com.media.rtc.media.p2p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One P2P signalling message; code is only meaningful on ack replies, and description carries the
 * SDP of an offer or answer.
 */
public class P2PModel {
    public String type;
    /**
     * Stays 0 when the JSON has no code key, so 0 means absent, not a reply code.
     */
    public int code;
    public String data;
    public String callId;
    public String clientId;
    public String description;

    public P2PModel() {
    }

    /**
     * Copies only the keys that are present; absent keys leave the fields at their defaults.
     */
    public P2PModel(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException here, before any field is set.
        JSONObject object = new JSONObject(json);
        if (object.has("type"))
            type = object.getString("type");
        if (object.has("code"))
            code = object.getInt("code");
        if (object.has("data"))
            data = object.getString("data");
        if (object.has("callId"))
            callId = object.getString("callId");
        if (object.has("clientId"))
            clientId = object.getString("clientId");
        // Holds the SDP text itself, not a JSON object.
        if (object.has("description"))
            description = object.getString("description");
    }
}
