/*
 * Singleton that routes group call signaling and holds at most one active session in
 * handleGroupCall. init stores the context and registers a SignalingClient handler for the group
 * message type. Each incoming message is parsed into a GroupModel and branched on its type: offer,
 * answer, producer and heartbeat requests get an ack sent back; offer_ack, answer_ack,
 * producer_ack, consume_ack and process_ack go to the session's response methods; types without a
 * branch are ignored. Listener notices for signaling are posted through the session's handler.
 * Outgoing actions delegate to the current session, and release clears it so a new call can start.
 */
package com.media.rtc.media.group;

import android.content.Context;

import app.rtc.RtcRegisterManager;
import app.group.call.GroupCallCallback;
import app.call.group.message.GroupMessageBuilder;
import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.listener.GroupListener;
import com.media.rtc.media.group.listener.state.GroupState;
import com.media.rtc.media.group.model.GroupModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

/**
 * Implementing GroupCallCallback lets each session report streams and hang-ups back here, so they
 * reach every registered listener.
 */
public class GroupCall implements GroupCallCallback {
    /**
     * Set by init and passed to every session created by call or by an incoming offer, so init has
     * to run first.
     */
    private Context context;

    /**
     * 当前正在处理的音视频通话
     */
    public volatile app.group.call.GroupCall handleGroupCall;

    /**
     * The JVM initializes this holder class once, on first access, so every caller gets the same
     * lazily created GroupCall.
     */
    public static class GroupCallHolder {
        private static final GroupCall instance = new GroupCall();

        private GroupCallHolder() {}

        public static GroupCall getInstance() {
            return instance;
        }
    }

    /**
     * 获取单例对象
     */
    public static GroupCall instance() {
        // Returns the holder's instance, so this and GroupCallHolder.getInstance give the same
        // object.
        return GroupCall.GroupCallHolder.getInstance();
    }

    /**
     * 监听支持多个
     */
    private final List<GroupListener> groupListeners = new CopyOnWriteArrayList<GroupListener>();

    /**
     * Duplicates are detected with equals, so a listener added twice is notified only once.
     */
    public void addListener(GroupListener groupListener) {
        // 监听不存在才添加
        if (!this.groupListeners.contains(groupListener)) {
            this.groupListeners.add(groupListener);
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeListener(GroupListener groupListener) {
        this.groupListeners.remove(groupListener);
    }

    public void init(Context context) {
        this.context = context;
        // 设置身份注册注册监听
        RtcRegisterManager.getInstance().addListener(new RegisterListener() {
            // Fires on every registration result. Only the success code acts, and only when a
            // session exists.
            @Override
            public void onRegister(int code, String msg) {
                // 注册成功后通知当前会话
                if (code == MessageConstant.RETURN_CPDE_SUCCESS) {
                    if (null != handleGroupCall) {
                        // Asks the current session to resend what it still has pending, after the
                        // identity registration succeeds again.
                        handleGroupCall.resendPending();
                    }
                }
            }
        });
        // 设置呼叫消息处理
        SignalingClient.getInstance().addRequestHandler(GroupCallConstant.MEAAGE_TYPE,
                new MessageListenerAdapter.MessageHandler() {
            @Override
            public void onMessage(Message message, MessageListenerAdapter.MessageAcceptor messageAcceptor) {
                // Every incoming group message is logged at error level before it is parsed.
                LoggerUtils.e(GroupCallConstant.MEAAGE_TYPE, message.toString());
                // 解析呼叫信息
                handleCall(message);
            }
        });
    }

    // 发送消息
    private void sendAck(String callId, String type, int code, String data) throws JSONException {
        // 呼叫ACK应答消息
        String message = GroupMessageBuilder.buildTypedMessage(callId, type, code, data);
        // 发送ACK消息
        SignalingClient.getInstance().sendNotification(GroupCallConstant.MEAAGE_TYPE, message);
    }

    // 消息处理
    private void handleCall(Message message) {
        // Read once: release() on the app thread may clear the field while this message is handled.
        app.group.call.GroupCall handleGroupCall = this.handleGroupCall;
        // Only JSONException is caught. It ends handling of this message, but acks already sent by
        // then stay sent.
        try {
            GroupModel groupModel = GroupMessageBuilder.parseGroupModel(message);
            // 类型为offer，初始化音视频会话,调用offerAck通知对端
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER.equals(groupModel.type)) {
                // 会话正在使用
                if (null != handleGroupCall && !handleGroupCall.callId.equals(groupModel.callId)) {
                    // 忙-发送忙ACK
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK,
                            MessageConstant.RETURN_CODE_BUSY, null);
                    // 不处理
                    return;
                }
                // 会话未被占用，启动新会话准备接听
                if (null == handleGroupCall) {
                    // 创建新的音视频会话
                    handleGroupCall = this.handleGroupCall = new app.group.call.GroupCall(context, groupModel.callId,
                            groupModel.clientId, groupModel.clientIds, this);
                }
                // 发送ack消息
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS, null);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // A repeated offer with the current callId passes the busy check, so it is
                    // acked with success again and listeners get a second Offer for the same
                    // session. Notices run on the session's handler, not on the signaling thread.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.Offer(groupModel.clientId, groupModel.data)));
                }
            }
            // 类型为offerAck,监听接听响应ack,请求第一个结果
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // An ack with no session, or for another callId, is dropped silently. A
                    // request in that case gets a NON_EXIST ack instead.
                    return;
                }
                // offer请求应答
                handleGroupCall.onOfferResponse(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // The session handles the ack first. Listeners then get its code and data.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.OfferAck(groupModel.code, groupModel.data)));
                }
            }
            // 类型为answer,对端应答呼叫
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER.equals(groupModel.type)) {
                // 如果会话不存在,或者会话ID不一致，发送answerAck不存在
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // 发送ack消息
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    // An answer for an unknown call gets a NON_EXIST answer_ack and nothing else
                    // runs.
                    return;
                }
                // 发送ack消息 -> 呼通,成功
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS, null);
                // 开始answer初始化
                handleGroupCall.startAsInitiator();
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // startAsInitiator runs only after the success answer_ack is sent. Listeners
                    // learn which client answered.
                    handleGroupCall.postToHandler(
                            () -> groupListener.onGroupListener(new GroupState.Answer(groupModel.clientId)));
                }
            }
            // 类型为answerAck,监听接听响应ack,请求第二次结果
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // A stale answer_ack is dropped like the other acks.
                    return;
                }
                // 应答消息请求处理
                handleGroupCall.onAnswerResponse(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // Notified after onAnswerResponse has processed the code and data.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.AnswerAck(groupModel.code, groupModel.data)));
                }
            }
            // 类型为producerAck,监听媒体响应ack,请求第三次结果
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // A producer_ack for another or missing call is ignored.
                    return;
                }
                // 应答消息请求处理
                handleGroupCall.onProducerResponse(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // Listeners see the same code and data that onProducerResponse received.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.ProducerAck(groupModel.code, groupModel.data)));
                }
            }
            // 类型为producer,处理对端媒体生产消息
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER.equals(groupModel.type)) {
                // 如果会话不存在,或者会话ID不一致，发送producerAck不存在
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // 发送ack消息
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    // A producer message for an unknown call gets a NON_EXIST producer_ack.
                    return;
                }
                // 标记客户端媒体状态
                handleGroupCall.markMediaReady(groupModel.clientId);
                // 发送ack消息
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS, groupModel.clientId);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // markMediaReady runs before the ack. The ack's data is the producing client's
                    // id rather than null, unlike the other acks sent here.
                    handleGroupCall.postToHandler(
                            () -> groupListener.onGroupListener(new GroupState.Producer(groupModel.clientId)));
                }
            }
            // 类型consumeAck,媒体信息回调反馈,请求第四次结果
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME_ACK.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // A consume_ack that does not match the current call is ignored.
                    return;
                }
                // 媒体信息应答后反馈
                handleGroupCall.onConsumeResponse(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // Notified after onConsumeResponse.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.ConsumeAck(groupModel.code, groupModel.data)));
                }
            }
            // 类型：processAck,处理反馈
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS_ACK.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // A process_ack that does not match the current call is ignored.
                    return;
                }
                // 处理反馈
                handleGroupCall.onProcessResponse(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // Notified after onProcessResponse, with its code and data.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.ProcessAck(groupModel.code, groupModel.data)));
                }
            }
            // 类型heartbeat,连接心跳
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT.equals(groupModel.type)) {
                // 如果会话不存在,或者会话ID不一致，发送heartbeatAck不存在
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // 发送ack消息
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    // A heartbeat for an unknown call gets NON_EXIST. A matching one is acked,
                    // then refreshHeartbeat is called, and listeners are not told about
                    // heartbeats.
                    return;
                }
                // 发送ack消息
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS, null);
                // 更新心跳
                handleGroupCall.refreshHeartbeat();
            }
            // 类型hang_up,挂断消息类型处理
            else if (GroupCallConstant.GROUP_MESSAGE_TYPE_HANG_UP.equals(groupModel.type)) {
                // 如果会话不存在，不做处理,如果会话ID不等，不做处理
                if (null == handleGroupCall || !handleGroupCall.callId.equals(groupModel.callId)) {
                    // A hang_up for another call is ignored without reply, since no hang_up ack
                    // type exists.
                    return;
                }
                // 客户端挂断
                handleGroupCall.onClientLeft(groupModel);
                // 通知所有监听
                for (GroupListener groupListener : groupListeners) {
                    // onClientLeft runs first. The session stays in handleGroupCall after a
                    // hang-up, and only release clears it.
                    handleGroupCall.postToHandler(() -> groupListener.onGroupListener(
                            new GroupState.HangUp(groupModel.clientId, groupModel.code, groupModel.data)));
                }
            }
        } catch (JSONException exception) {
            // For example, if the offer ack cannot be built, the exception skips the Offer
            // notices, though a session created just before stays stored.
            LoggerUtils.e("error", exception.getMessage(), exception);
        }
    }

    /**
     * Called by the session. Unlike the signaling notices, listeners here are invoked directly on
     * the calling thread.
     */
    @Override
    public void onStreamCallback(Peer peer, MediaStream mediaStream) {
        // 通知所有监听
        for (GroupListener groupListener : groupListeners) {
            groupListener.onGroupListener(new GroupState.Media(peer, mediaStream));
        }
    }

    /**
     * Also invoked directly, with the id of the client that hung up.
     */
    @Override
    public void onHangUp(String fromId, int code, String data) {
        // 通知所有监听
        for (GroupListener groupListener : groupListeners) {
            groupListener.onGroupListener(new GroupState.HangUp(fromId, code, data));
        }
    }

    /**
     * 呼叫指定客户端
     */
    public boolean call(String... clientIds) {
        // Same as calling with callData set to null.
        return call(null, clientIds);
    }

    // 携带数据呼叫指定客户端
    public boolean call(String callData, String... clientIds) {
        // 当前正在呼叫
        if (null != handleGroupCall) {
            // Rejected while any session exists, including an incoming call that has not been
            // released yet.
            LoggerUtils.e("当前正在呼叫中...");
            return false;
        }
        // 呼叫对象为空
        if (null == clientIds || 0 == clientIds.length) {
            // Checked after the busy check, so a busy state is reported before an empty target
            // list.
            LoggerUtils.e("呼叫对象必须存在！");
            return false;
        }
        // 初始化音视频会话
        // The new call is stored before the offer is broadcast, so offer_ack replies that arrive
        // quickly already find a matching callId.
        handleGroupCall = new app.group.call.GroupCall(context,
                UUID.randomUUID().toString(),
                SignalingClient.getInstance().registerConfig.clientId, clientIds, this);
        // 发送启动会话,offer
        handleGroupCall.broadcastOffer(callData);
        // true only means a session was created and broadcastOffer returned. The peers' replies
        // arrive later as offer_ack and answer messages.
        return true;
    }

    /**
     * 接听-发送接听EVENT
     */
    public void answer() {
        // Every action method, this one included, does nothing when no session exists.
        if (null != handleGroupCall) {
            // 发送应答
            handleGroupCall.sendAnswer();
        }
    }

    /**
     * 发送生产者EVENT
     */
    public void producer(boolean enableVideo) throws Exception {
        // Forwards the flag to setVideoEnabled. Any exception it throws reaches the caller.
        if (null != handleGroupCall) {
            // 发送生产者信息
            handleGroupCall.setVideoEnabled(enableVideo);
        }
    }

    /**
     * 开始消费
     */
    public void consume(String clientId) throws Exception {
        if (null != handleGroupCall) {
            // Starts consuming the media of the given client in the current session.
            handleGroupCall.startConsuming(clientId);
        }
    }

    /**
     * 挂断
     */
    public void hangUp() {
        // Sends the hang-up but keeps the session. release must follow before call can start a new
        // one.
        if (null != handleGroupCall) {
            // 发送挂断事件
            handleGroupCall.sendHangUp();
        }
    }

    /**
     * 将会话状态清空
     */
    public void release() {
        // handleCall works on its own copy of the field, so a message already being handled still
        // uses the old session after this clears it.
        if (null != handleGroupCall){
            handleGroupCall.release();
        }
        // Cleared even when already null, leaving no session, so call and incoming offers can
        // create a new one.
        this.handleGroupCall = null;
    }
}
