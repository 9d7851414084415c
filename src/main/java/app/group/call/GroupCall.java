/*
 * Drives one group call over the signaling server: it sends offer, answer, producer, consume,
 * process and hang-up notifications, and handles the server's responses to them. Each sent message
 * is recorded per type and client until its response marks it acknowledged, and resendPending
 * sends again whatever is still unacknowledged. Peer callbacks from PeerEventRelay feed the flow:
 * a local offer is sent as producer SDP and the server's answer is set back on the local peer,
 * while consume responses hand remote offers to peers whose answers go out as process messages. A
 * main-looper Handler runs connect and heartbeat timeouts that release cancels.
 */
package app.group.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.call.group.message.GroupMessageBuilder;
import app.call.peer.PeerCallback;
import app.call.peer.PeerEventRelay;
import app.signal.SignalingClient;

import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.model.ClientDescription;
import com.media.rtc.media.group.model.GroupModel;
import com.media.rtc.media.group.model.ResendModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class GroupCall extends PeerCallback {

    public String callId;
    /**
     * Read from the signaling client's register config when the object is created, before the
     * constructor body runs; every check that skips or targets the local side compares against it.
     */
    public String localClientId = SignalingClient.getInstance().registerConfig.clientId;
    public String initiator;
    /**
     * Starts as calling and only markConnected moves it to connect; startConsuming does nothing
     * until then.
     */
    private String callState = GroupCallConstant.CALL_STATE_CALLING;//通话状态

    private PeerEventRelay peerManager;
    /**
     * Remote clients keyed by id, never including the local id; mediaState 1 means ready to
     * consume and 2 means a consume was sent.
     */
    private final Hashtable<String, ClientDescription> clientDescriptions = new Hashtable<>();

    /**
     * Message type to client id to last sent message; state 0 means awaiting a response and 1
     * means acknowledged.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resendMessages = new Hashtable<>();

    private final GroupCallCallback callback;

    private final int timeoutMillis = 60000;//超时1分钟
    private final int connectTimeoutWhat = 1;
    private final int heartbeatWhat = 2;
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // The connect timeout sends a hang-up to the server before reporting it, while the
            // heartbeat timeout only reports; returning false lets the Handler's own handleMessage
            // also run.
            if (msg.what == connectTimeoutWhat) {
                sendHangUp();
                callback.onHangUp(localClientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
            } else if (msg.what == heartbeatWhat) {
                callback.onHangUp(localClientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
            }
            return false;
        }
    });

    public GroupCall(Context context, String callId, String initiator, String[] participants, GroupCallCallback callback) {
        peerManager = new PeerEventRelay(context, this);

        this.callId = callId;
        this.callback = callback;
        this.initiator = initiator;
        // The initiator is tracked as a remote client unless it is the local side; participants
        // must not contain null, and a repeated id just overwrites its entry.
        if (!localClientId.equals(initiator)) {
            clientDescriptions.put(initiator, new ClientDescription());
        }
        for (String participant : participants) {
            if (!participant.equals(localClientId)) {
                clientDescriptions.put(participant, new ClientDescription());
            }
        }
        // Both timers start at 60000 ms; markConnected cancels the first, and refreshHeartbeat
        // must be called to keep the second from firing.
        handler.sendEmptyMessageDelayed(connectTimeoutWhat, timeoutMillis);
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMillis);

    }

    /**
     * 存储重发类型
     *
     * @param type     消息类型
     * @param clientId 客户端id
     * @param data     消息内容
     */
    private void recordResend(String type, String clientId, String data) {
        // A missing type map or entry is created, while an existing entry has its count raised by
        // one. Either way the entry is reset to state 0 with the new message text and stored back.
        HashMap<String, ResendModel> resends = resendMessages.get(type);
        if (resends == null) resends = new HashMap<>();
        ResendModel resendModel = resends.get(clientId);
        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count += 1;
        }
        resendModel.state = 0;
        resendModel.data = data;
        resends.put(clientId, resendModel);
        resendMessages.put(type, resends);
    }

    /**
     * 标记重发类型
     *
     * @param type     消息类型
     * @param clientId 客户端id
     */
    private void markResendAcked(String type, String clientId) {
        HashMap<String, ResendModel> resends = resendMessages.get(type);
        // Responses for a type or client that was never recorded are ignored.
        if (resends == null) return;
        ResendModel resendModel = resends.get(clientId);
        if (resendModel == null) return;
        resendModel.state = 1;
    }

    private void sendOffer(String message) {
        try {
            SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
            recordResend(GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER, localClientId, message);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    private void sendProducerSdp(String data) {
        try {
            String message = GroupMessageBuilder.buildProducerMessage(callId, data);
            transmitProducer(message);
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    private void transmitProducer(String message) {
        SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
        recordResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER, localClientId, message);
    }

    private void sendConsume(String clientId, String message) {
        SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
        recordResend(GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME, clientId, message);
    }

    private void sendProcessSdp(Peer peer, String data) {
        try {
            String message = GroupMessageBuilder.buildProcessMessage(callId, peer.id, data);
            transmitProcess(peer.id, message);
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    private void transmitProcess(String clientId, String message) {
        SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
        recordResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS, clientId, message);
    }

    @Override
    public void onRemoteStream(Peer peer, MediaStream stream) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                callback.onStreamCallback(peer, stream);
            }
        });
    }

    /**
     * The offer SDP goes to the server as a producer message recorded under the local id; the
     * server's reply arrives in onProducerResponse.
     */
    @Override
    public void onLocalOffer(Peer peer, String sdp) {
        //本地视频流回调为远端
        onRemoteStream(peer, null);
        //offer生成成功
        sendProducerSdp(sdp);
    }

    /**
     * Fires after onConsumeResponse hands a remote offer to a peer; the answer is sent as a
     * process message recorded under that peer's id.
     */
    @Override
    public void onLocalAnswer(Peer peer, String sdp) {
        sendProcessSdp(peer, sdp);
    }

    public void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * 重新发送尚未确认的消息
     */
    public void resendPending() {
        // Entries are marked 1 before resending, then the send records them again at state 0 with
        // count raised. Those puts hit keys already present, so neither map is structurally
        // changed while it is being iterated.
        for (Map.Entry<String, HashMap<String, ResendModel>> entry : resendMessages.entrySet()) {
            for (Map.Entry<String, ResendModel> resend : entry.getValue().entrySet()) {
                if (resend.getValue().state == 0) {
                    resend.getValue().state = 1;
                    if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {
                        sendOffer(resend.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {
                        // The answer is rebuilt from callId rather than taken from the stored
                        // text.
                        sendAnswer();
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER.equals(entry.getKey())) {
                        transmitProducer(resend.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsume(resend.getKey(), resend.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS.equals(entry.getKey())) {
                        transmitProcess(resend.getKey(), resend.getValue().data);
                    }
                }
            }
        }
    }

    /**
     * 重置心跳超时时间
     */
    public void refreshHeartbeat() {
        handler.removeMessages(heartbeatWhat);
        // After the first refresh the heartbeat window is half the timeout: 60000 / 2 = 30000 ms.
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMillis / 2);
    }

    /**
     * 向所有客户端发送offer消息
     *
     * @param data 消息内容
     */
    public void broadcastOffer(String data) {
        try {
            // Participants are every remote id in clientDescriptions, so the local id is never
            // listed.
            List<String> keys = new ArrayList<>(clientDescriptions.keySet());
            String[] participants = new String[keys.size()];
            keys.toArray(participants);
            String message = GroupMessageBuilder.buildOfferMessage(callId, data, participants);
            sendOffer(message);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    public void onOfferResponse(GroupModel groupModel) {
        markResendAcked(GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER, localClientId);
        // Any non-success code ends the call by posting onHangUp to the main thread.
        if (groupModel.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("call", groupModel.code + ":" + groupModel.data);
            postToHandler(() -> callback.onHangUp(localClientId, groupModel.code, groupModel.data));
        }
    }

    public void sendAnswer() {
        try {
            String message = GroupMessageBuilder.buildAnswerMessage(callId);
            SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
            recordResend(GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER, localClientId, message);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    /**
     * 本端为发起者时，标记通话已连接
     */
    public void startAsInitiator() {
        // Only the initiator connects without an answer round trip; other clients connect in
        // onAnswerResponse.
        if (initiator.equals(localClientId)) {
            markConnected();
        }
    }

    public void onAnswerResponse(GroupModel groupModel) {
        markResendAcked(GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER, localClientId);
        if (groupModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            markConnected();
        }
    }

    /**
     * 启动本地通话
     *
     * @param isEnable 是否启用视频
     */
    public void setVideoEnabled(boolean isEnable) throws Exception {
        // Starts the local peer under the local id; once it creates its offer, onLocalOffer
        // continues with the producer step.
        peerManager.startCall(localClientId, isEnable);
    }

    /**
     * 标记客户端媒体已就绪，供后续消费
     *
     * @param clientId 客户端id
     */
    public void markMediaReady(String clientId) {
        // Empty ids and clients not in the call are ignored, so a client must be known before it
        // can be marked ready.
        if (StringUtils.isEmpty(clientId)) return;
        ClientDescription clientDescription = clientDescriptions.get(clientId);
        if (clientDescription == null) return;
        clientDescription.mediaState = 1;
    }

    /**
     * 处理推流响应，成功时设置远端answer
     */
    public void onProducerResponse(GroupModel groupModel) {
        markResendAcked(GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER, localClientId);
        try {
            if (groupModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // The server's data is taken as the SDP answer to the local peer's offer.
                SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), groupModel.data);
                peerManager.setRemoteDescription(localClientId, description);
            } else {
                LoggerUtils.e("producer", groupModel.code + ":" + groupModel.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    /**
     * 消费媒体已就绪的客户端，clientId为空时处理全部客户端
     */
    public void startConsuming(String clientId) throws JSONException {
        //没有通话连接成功时不进行消费
        if (!callState.equals(GroupCallConstant.CALL_STATE_CONNECT)) {
            return;
        }
        // With an id, only that client is consumed, and only if its media is ready; without one,
        // every ready client is. Each consume closes the client's old peer first and moves it to
        // state 2, so a client is not consumed again until it is marked ready again.
        if (!StringUtils.isEmpty(clientId)) {
            //对指定客户端进行消费
            ClientDescription clientDescription = clientDescriptions.get(clientId);
            if (clientDescription == null) return;
            if (clientDescription.mediaState == 1) {
                peerManager.removePeer(clientId);
                clientDescription.mediaState = 2;
                String message = GroupMessageBuilder.buildConsumeMessage(callId, clientId);
                sendConsume(clientId, message);
            }
            return;
        }
        for (String remoteClientId : clientDescriptions.keySet()) {
            ClientDescription clientDescription = clientDescriptions.get(remoteClientId);
            if (clientDescription == null) continue;
            if (clientDescription.mediaState != 1) continue;
            //关闭上一个peer
            peerManager.removePeer(remoteClientId);
            clientDescription.mediaState = 2;
            String message = GroupMessageBuilder.buildConsumeMessage(callId, remoteClientId);
            sendConsume(remoteClientId, message);
        }
    }

    /**
     * 服务器返回其他客户端的sdp，交给对应peer处理
     */
    public void onConsumeResponse(GroupModel groupModel) {
        // Consume and process acknowledgements are keyed by the remote client id from the
        // response, matching how they were recorded.
        markResendAcked(GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME, groupModel.clientId);
        try {
            if (groupModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                peerManager.handleRemoteOffer(groupModel.clientId, groupModel.data);
            } else {
                LoggerUtils.e("consume:error", groupModel.code + ":" + groupModel.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    /**
     * 处理process消息的响应
     */
    public void onProcessResponse(GroupModel groupModel) {
        markResendAcked(GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS, groupModel.clientId);
        if (groupModel.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("process", groupModel.code + ":" + groupModel.data);
        }
    }

    public void markConnected() {
        // Cancelling the connect timer stops the timeout hang-up; the heartbeat timer keeps
        // running.
        handler.removeMessages(connectTimeoutWhat);
        callState = GroupCallConstant.CALL_STATE_CONNECT;
    }

    public void sendHangUp() {
        try {
            String message = GroupMessageBuilder.buildHangUpMessage(callId);
            // Hang-up is not recorded for resend.
            SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对应客户端离开，释放对应peer，移除客户端
     */
    public void onClientLeft(GroupModel groupModel) {
        try {
            // A left message for the local id is ignored; for others the peer is closed and the
            // client dropped, so broadcastOffer and startConsuming no longer include it.
            if (!groupModel.clientId.equals(localClientId)) {
                peerManager.removePeer(groupModel.clientId);
                clientDescriptions.remove(groupModel.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放
     */
    public void release() {
        // Pending timeouts and posted runnables are cancelled first; release must be the final
        // call on this object, since the handler and peer manager are then set to null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (peerManager != null) {
            peerManager.closeAll();
        }
        peerManager = null;
        clientDescriptions.clear();
        resendMessages.clear();
    }
}
