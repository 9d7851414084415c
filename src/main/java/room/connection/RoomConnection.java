/*
 * Runs one client's session in a room over the signaling channel: joining, publishing local media,
 * subscribing to other members and leaving. Join, producer, consume and process messages go out
 * through SignalingClient and are kept in resendQueue until their responses mark them
 * acknowledged, so resendPendingMessages can repeat them. The on...Response methods feed the
 * answers and offers to peerManager, while the PeerCallback overrides send local offers and
 * answers back out. A main-looper Handler carries the connect and heartbeat timeouts and every
 * call into RoomCallback; release stops it and drops the shared state.
 */
package room.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.call.peer.PeerCallback;
import app.call.peer.PeerEventRelay;
import app.room.message.RoomMessages;
import app.signal.SignalingClient;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.ClientDescription;
import com.media.rtc.media.room.model.ResendModel;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * 1、负责连接的创建、信令的构造解析、资源释放
 */
public class RoomConnection extends PeerCallback {
    //房间唯一标识
    public String roomId;
    //客户端唯一标识
    public String clientId = SignalingClient.getInstance().registerConfig.clientId;
    //点对点资源管理者
    private PeerEventRelay peerManager;
    //成员列表
    private final Hashtable<String, ClientDescription> clientDescriptions = new Hashtable<>();
    //会议回调
    private final RoomCallback callback;
    //信令重发队列
    private final Hashtable<String, HashMap<String, ResendModel>> resendQueue = new Hashtable<>();
    //连接超时时间
    private final int connectTimeoutMillis = 60 * 1000;
    //连接超时事件
    private final int connectTimeoutMessage = 1;
    //心跳事件
    private final int heartbeatMessage = 2;
    /**
     * Runs on the main looper, so both timeouts reach the callback on the UI thread; either
     * timeout ends the session with the time-out code. Returning false does not stop any other
     * delivery path.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case connectTimeoutMessage:
                    callback.onLeave(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
                    break;
                case heartbeatMessage:
                    callback.onLeave(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
                    break;
            }

            return false;
        }
    });

    /**
     * Both timers start at 60 seconds; a successful join response cancels only the connect timer,
     * and the heartbeat timer keeps running until resetHeartbeat pushes it back.
     */
    public RoomConnection(Context context, String roomId, RoomCallback callback) {
        peerManager = new PeerEventRelay(context, this);
        this.roomId = roomId;
        this.callback = callback;
        //启动流程超时定时器
        handler.sendEmptyMessageDelayed(connectTimeoutMessage, connectTimeoutMillis);
        //启动定时器Iice心跳离线，保持在线状态
        handler.sendEmptyMessageDelayed(heartbeatMessage, connectTimeoutMillis);
    }

    //添加待发送信令到队列
    private void queueResend(String type, String clientId, String data) {
        // Entries are keyed first by message type, then by client: join and producer use this
        // client's own id, consume and process use the remote member's id. A second queueing for
        // the same pair reuses the entry, raising count and replacing data. Example: producer
        // queued twice gives count 1 and the newer message.
        HashMap<String, ResendModel> clientData = resendQueue.get(type);
        if (clientData == null) {
            clientData = new HashMap<>();
        }

        ResendModel resend = clientData.get(clientId);
        if (resend == null) {
            resend = new ResendModel();
        } else {
            resend.count++;
        }
        // State 0 marks the entry as waiting for a response; markResendAcked sets it to 1.
        resend.state = 0;
        resend.data = data;

        clientData.put(clientId, resend);

        // Needed because a newly created inner map is not in the queue until it is put here.
        resendQueue.put(type, clientData);
    }

    //更新队列中待发送信令状态
    private void markResendAcked(String type, String clientId) {
        // Does nothing when the type or client was never queued, so a stray response is harmless
        // here.
        HashMap<String, ResendModel> clientData = resendQueue.get(type);
        if (clientData != null) {
            ResendModel resend = clientData.get(clientId);
            if (resend != null) {
                resend.state = 1;
            }
        }
    }

    //发送加入会议消息
    private void sendJoinMessage(String joinMessage) {
        SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE, joinMessage);
        //保存加入会议信令
        queueResend(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, clientId, joinMessage);
    }

    //发送发布媒体请求
    private void sendProduceRequest(String offerSdp) {
        try {
            String message = RoomMessages.createProducerMessage(roomId, offerSdp);
            sendProducerMessage(message);
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    //发送发布媒体信令
    private void sendProducerMessage(String message) {
        SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE, message);
        //保存发布媒体信令
        queueResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, clientId, message);
    }

    //发送订阅媒体信令
    private void sendConsumeMessage(String senderId, String message) {
        SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE, message);
        //保存订阅媒体信令
        queueResend(RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, senderId, message);
    }

    //发送订阅应答信令
    private void sendProcessRequest(Peer peer, String answerSdp) {
        try {
            String message = RoomMessages.createProcessMessage(roomId, peer.id, answerSdp);
            sendProcessMessage(peer.id, message);
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    //发送订阅应答信令
    private void sendProcessMessage(String senderId, String message) {
        SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE, message);
        //保存订阅应答信令
        queueResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, senderId, message);
    }

    @Override
    public void onRemoteStream(Peer peer, MediaStream stream) {
        // Passes the stream to the callback on the main thread, whichever thread peerManager
        // reported it on.
        postToHandler(new Runnable() {
            @Override
            public void run() {
                callback.onStreamCallback(peer, stream);
            }
        });
    }

    @Override
    public void onLocalOffer(Peer peer, String offerSdp) {
        //先现实本地画面
        onRemoteStream(peer, null);
        sendProduceRequest(offerSdp);
    }

    @Override
    public void onLocalAnswer(Peer peer, String answerSdp) {
        sendProcessRequest(peer, answerSdp);
    }

    public void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    //重发待发送信令
    public void resendPendingMessages() {
        // Only entries still at state 0 are repeated. Each resend goes back through the matching
        // send method, which queues the entry again, so it returns to state 0 with count raised by
        // one until a response acknowledges it.
        for (Map.Entry<String, HashMap<String, ResendModel>> entry : resendQueue.entrySet()) {
            HashMap<String, ResendModel> clients = entry.getValue();
            for (Map.Entry<String, ResendModel> resend : clients.entrySet()) {
                if (resend.getValue().state == 0) {
                    resend.getValue().state = 1;

                    // Join and producer resend with the stored data only, since their key is
                    // always this client's id; consume and process pass the stored remote id back
                    // as the key.
                    if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(entry.getKey())) {
                        sendJoinMessage(resend.getValue().data);
                    } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(entry.getKey())) {
                        sendProducerMessage(resend.getValue().data);
                    } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsumeMessage(resend.getKey(), resend.getValue().data);
                    } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS.equals(entry.getKey())) {
                        sendProcessMessage(resend.getKey(), resend.getValue().data);
                    }
                }
            }
        }
    }

    public void resetHeartbeat() {
        handler.removeMessages(heartbeatMessage);
        // After the first reset the heartbeat window is 30 seconds, half the initial 60.
        handler.sendEmptyMessageDelayed(heartbeatMessage, connectTimeoutMillis / 2);
    }

    //加入会议
    public void joinRoom() {
        try {
            sendJoinMessage(RoomMessages.createJoinMessage(roomId));
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    //成员添加入列表
    public void addClient(RoomModel model) {
        // Overwrites any existing description for that client with a fresh one, discarding its
        // previous media state.
        clientDescriptions.put(model.clientId, new ClientDescription());
    }

    public void onJoinResponse(RoomModel model) throws JSONException {
        markResendAcked(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, clientId);

        // A failed join is reported through the main-thread handler with the server's code and
        // data as the reason.
        if (model.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("room", model.code + ":" + model.data);
            postToHandler(() -> {
                callback.onLeave(clientId, model.code, model.data);
            });
        } else {
            // Only a successful join cancels the connect timeout.
            handler.removeMessages(connectTimeoutMessage);
            //已在会议房间
            if (model.data != null) {
                // data holds a JSON array of existing members, each with a clientId and a
                // mediaState.
                JSONArray jsonArray = new JSONArray(model.data);

                //解析已存在会议房间成员
                for (int index = 0; index < jsonArray.length(); ++index) {
                    JSONObject clientObj = jsonArray.getJSONObject(index);

                    // This local clientId names the listed member and shadows the field, so
                    // entries are keyed by the other member's id.
                    String clientId = clientObj.getString("clientId");

                    ClientDescription clientDescription = new ClientDescription();
                    clientDescription.mediaState = clientObj.getInt("mediaState");

                    clientDescriptions.put(clientId, clientDescription);
                }
            }
        }
    }

    public void setVideoEnabled(boolean videoEnabled) throws Exception {
        //添加本地音视频到点对点管理者
        peerManager.startCall(clientId, videoEnabled);
    }

    //更新媒体状态
    public void markClientReady(String clientId) {
        // mediaState 1 marks a member whose media is ready to be consumed; an unknown or empty id
        // is ignored.
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clientDescriptions.get(clientId);
            if (clientDescription != null) {
                clientDescription.mediaState = 1;
            }
        }
    }

    public void onProducerResponse(RoomModel model) {
        markResendAcked(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, clientId);

        try {
            if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // On success data is the server's SDP answer to the offer sent from onLocalOffer,
                // applied to this client's own peer.
                SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm("answer");
                SessionDescription remoteDescription = new SessionDescription(type, model.data);
                peerManager.setRemoteDescription(clientId, remoteDescription);
            } else {
                LoggerUtils.e("producer", model.code + ":" + model.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    //请求订阅流
    public void startConsume(String clientId) throws Exception {
        // Every member at state 1 is consumed exactly once: the old peer is removed, the state
        // moves to 2 so later calls skip it, and a consume message is queued for resend. The loop
        // also covers the named client, which the first block only handles first. Example: A at 1,
        // B at 2, C at 1 sends consume for A and C only.
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clientDescriptions.get(clientId);
            if (clientDescription != null && clientDescription.mediaState == 1) {
                peerManager.removePeer(clientId);
                clientDescription.mediaState = 2;

                sendConsumeMessage(clientId, RoomMessages.createConsumeMessage(roomId, clientId));
            }
        }

        for (String tmpClientId : clientDescriptions.keySet()) {
            ClientDescription clientDescription = clientDescriptions.get(tmpClientId);
            if (clientDescription != null && clientDescription.mediaState == 1) {
                peerManager.removePeer(tmpClientId);
                clientDescription.mediaState = 2;

                sendConsumeMessage(tmpClientId, RoomMessages.createConsumeMessage(roomId, tmpClientId));
            }
        }
    }


    public void onConsumeResponse(RoomModel model) {
        markResendAcked(RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, model.clientId);

        try {
            if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // On success data is the remote member's offer; the answer for it is sent from
                // onLocalAnswer as a process message keyed by the peer id.
                peerManager.handleRemoteOffer(model.clientId, model.data);
            } else {
                LoggerUtils.e("consume:error", model.code + ":" + model.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    public void onProcessResponse(RoomModel model) {
        // A process response only acknowledges the queued answer; a failure is just logged.
        markResendAcked(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, model.clientId);

        if (model.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("process", model.code + ":" + model.data);
        }
    }

    /**
     * Leave is sent once and never queued, so resendPendingMessages will not repeat it.
     */
    public void sendLeaveMessage() {
        try {
            String message = RoomMessages.createLeaveMessage(roomId);
            SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPeerLeft(RoomModel model) {
        try {
            // A leave notice for this client's own id is ignored; any other member loses its peer
            // and its entry.
            if (!model.clientId.equals(clientId)) {
                peerManager.removePeer(model.clientId);
                clientDescriptions.remove(model.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //释放
    public void release() {
        // Cancels both timers and any posted callbacks first so none fire after release.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        if (peerManager != null) {
            peerManager.closeAll();
        }
        peerManager = null;

        clientDescriptions.clear();
        resendQueue.clear();
    }
}
