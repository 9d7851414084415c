/*
 * Builds and parses the JSON text messages of a one-to-one call. Each create method fills a new
 * JSONObject with a type constant from P2PCallConstant, the callId and its payload, and returns
 * the serialised string. parseIceCandidateMessage turns the inner candidate object back into a
 * WebRTC IceCandidate.
 */
package p2p.message;

import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.web.socket.utils.StringUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * 消息构造工具
 */
public class P2pMessageBuilder {

    /**
     * Carries the sender's clientId alongside the SDP text so the receiver knows who is offering;
     * the answer message below omits it.
     */
    public static String createOfferMessage(String callId, String clientId, String description) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type",P2PCallConstant.P2P_MESSAGE_TYPE_OFFER);
        object.put("callId",callId);
        object.put("clientId",clientId);
        object.put("description",description);

        return object.toString();
    }

    public static String createAnswerMessage(String callId, String description) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type",P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER);
        object.put("callId",callId);
        object.put("description",description);

        return object.toString();
    }

    /**
     * Reads the same sdpMid, sdpMLineIndex, candidate and iceId fields that
     * createIceCandidateMessage writes into its nested data object, so it expects that inner
     * object rather than the whole message; a missing field makes getString or getInt throw
     * JSONException.
     */
    public static IceCandidateModel parseIceCandidateMessage(String data) throws JSONException {
        IceCandidateModel model = new IceCandidateModel();

        JSONObject dataJson = new JSONObject(data);
        model.iceId = dataJson.getString("iceId");
        model.iceCandidate = new IceCandidate(
                dataJson.getString("sdpMid"),
                dataJson.getInt("sdpMLineIndex"),
                dataJson.getString("candidate")
        );

        return model;
    }

    public static String createIceCandidateMessage(String callId, IceCandidate iceCandidate) throws JSONException {
        JSONObject dataJson = new JSONObject();
        // A fresh random UUID per candidate gives each message its own iceId.
        dataJson.put("iceId", UUID.randomUUID().toString());
        dataJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        dataJson.put("sdpMid", iceCandidate.sdpMid);
        dataJson.put("candidate", iceCandidate.sdp);

        JSONObject rootJson = new JSONObject();
        rootJson.put("type",P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE);
        rootJson.put("callId",callId);
        rootJson.put("data",dataJson);

        return rootJson.toString();
    }

    public static String createResponseMessage(String callId, String type, int code, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("callId",callId);
        object.put("type",type);
        object.put("code",code);

        // A null or empty data leaves the key out entirely, so receivers must treat data as
        // optional.
        if (!StringUtils.isEmpty(data))
            object.put("data",data);
        return object.toString();
    }

    public static String createHangUpMessage(String callId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type",P2PCallConstant.P2P_MESSAGE_TYPE_HANG_UP);
        object.put("callId",callId);

        return object.toString();
    }
}
