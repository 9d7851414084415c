/*
 * Runs a single door call session over the signaling channel. init stores the context and
 * subscribes handleCall to the door message type. It also has pending session messages re-sent
 * after each successful registration. An incoming offer or call() creates the one DoorCallSession
 * kept in handleDoorCall. answer, producer, consume and hangUp act on that session, and release
 * tears it down so a new call can start. Protocol events are posted to the main thread through the
 * session, but the session's stream and hang-up callbacks reach listeners on the thread that
 * delivers them.
 */
package com.media.rtc.media.door;

import android.content.Context;

import app.door.signal.DoorMessageBuilder;
import app.rtc.RtcRegisterManager;
import app.rtc.door.DoorCallListener;
import app.rtc.door.DoorCallSession;
import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.listener.DoorListener;
import com.media.rtc.media.door.listener.state.DoorState;
import com.media.rtc.media.door.model.DoorModel;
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
 * 门禁通话模块。
 *
 * <p>负责发起呼叫、接听、推流、拉流和挂断，并处理信令服务器下发的门禁消息。
 */
public class DoorCall implements DoorCallListener {

    /**
     * Listeners are iterated directly on the signaling and stream callback paths; copy-on-write
     * lets one be added or removed while a callback runs.
     */
    private final List<DoorListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The current session, or null when idle; it is volatile because the signaling handler and
     * app-thread methods such as call and release read and write it from different threads.
     */
    public volatile DoorCallSession handleDoorCall;
    /**
     * The application context from init; sessions are built with it, so it is null if a session is
     * created before init.
     */
    private Context context;

    /**
     * Holder idiom: the JVM creates INSTANCE once, lazily, when this class is first used by
     * instance().
     */
    public static class InstanceHolder {
        private static final DoorCall INSTANCE = new DoorCall();

        private InstanceHolder() {
        }

        public static DoorCall getInstance() {
            return INSTANCE;
        }
    }

    public static DoorCall instance() {
        return DoorCall.InstanceHolder.getInstance();
    }

    /**
     * Builds the door JSON reply for callId and sends it as a notification under the door message
     * type; a JSONException propagates to handleCall's catch.
     */
    private void sendAck(String callId, String type, int code, String data) throws JSONException {
        String message = DoorMessageBuilder.buildMessage(callId, type, code, data);
        SignalingClient.getInstance().sendNotification(DoorCallConstant.MEAAGE_TYPE, message);
    }

    /**
     * 按消息类型分发门禁信令，只处理属于当前会话的消息。
     */
    private void handleCall(Message message) {
        // Read once: release() on the app thread may clear the field while this message is handled.
        DoorCallSession handleDoorCall = this.handleDoorCall;
        try {
            // Each branch below keys on the parsed type and callId; a type that matches no branch
            // is ignored.
            DoorModel model = DoorMessageBuilder.parseDoorModel(message);
            if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals(model.type)) {

                // An offer for a different call while one is active gets a busy ack and changes
                // nothing. An offer repeating the current callId skips this check and is
                // acknowledged and announced again.
                if (handleDoorCall != null && !handleDoorCall.callId.equals(model.callId)) {
                    //忙
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }
                if (null == handleDoorCall) {
                    // This is the first offer, so the session takes the sender's clientId and
                    // clientIds, and both the local copy and the field are set so that later
                    // messages find it.
                    handleDoorCall = this.handleDoorCall = new DoorCallSession(context, model.callId, model.clientId, model.clientIds, this);
                }
                sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                for (DoorListener listener : listeners) {
                    // Each listener gets its own post, and the lambda captures model, so the state
                    // object is built on the main thread.
                    handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.Offer(model.clientId, model.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK.equals(model.type)) {
                // Acks for another callId, or with no session, are dropped silently, while
                // requests such as answer, producer and heartbeat are answered with a non-exist
                // code.
                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    handleDoorCall.onOfferResponse(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.OfferAck(model.code, model.data)));
                    }
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals(model.type)) {

                if (handleDoorCall != null && handleDoorCall.callId.equals(model.callId)) {
                    // The success ack goes out before connectIfInitiator, and listeners then learn
                    // which client answered.
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                    handleDoorCall.connectIfInitiator();
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.Answer(model.clientId)));
                    }
                } else {
                    // With no session or a different callId, the answer is refused with a
                    // non-exist code.
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }

            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK.equals(model.type)) {
                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    handleDoorCall.onAnswerResponse(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.AnswerAck(model.code, model.data)));
                    }
                }

            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK.equals(model.type)) {
                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    handleDoorCall.onProducerResponse(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.ProducerAck(model.code, model.data)));
                    }

                }

            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals(model.type)) {

                if (handleDoorCall != null && handleDoorCall.callId.equals(model.callId)) {
                    // The producing client is marked media-ready before the ack, and the ack's
                    // data echoes that clientId back.
                    handleDoorCall.markMediaReady(model.clientId);
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, model.clientId);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.Producer(model.clientId)));
                    }

                } else {
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME_ACK.equals(model.type)) {
                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    handleDoorCall.onConsumeResponse(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.ConsumeAck(model.code, model.data)));
                    }

                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS_ACK.equals(model.type)) {
                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    handleDoorCall.onProcessResponse(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.ProcessAck(model.code, model.data)));
                    }

                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT.equals(model.type)) {

                if (handleDoorCall != null && handleDoorCall.callId.equals(model.callId)) {
                    // A heartbeat for the current call is acked and restarts the session's
                    // heartbeat timer; listeners are not told about heartbeats.
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                    handleDoorCall.resetHeartbeatTimer();
                } else {
                    sendAck(model.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }

            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP.equals(model.type)) {

                if (handleDoorCall != null) {
                    if (!handleDoorCall.callId.equals(model.callId)) {
                        return;
                    }
                    // A remote hang-up goes to the session through onClientLeft, but this branch
                    // does not clear handleDoorCall; only release does.
                    handleDoorCall.onClientLeft(model);
                    for (DoorListener listener : listeners) {
                        handleDoorCall.postToMain(() -> listener.onDoorListener(new DoorState.HangUp(model.clientId, model.code, model.data)));
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSON failures from parsing or from building acks are caught; the message is
            // logged and dropped, and any ack not yet sent stays unsent.
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    public void addListener(DoorListener listener) {
        // Listeners equal to one already present are skipped, so adding the same listener twice
        // still gives one notification per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DoorListener listener) {
        listeners.remove(listener);
    }

    public void init(Context application) {
        // Stored before the handlers are added, so a session created by the first incoming offer
        // gets the context.
        this.context = application;

        RtcRegisterManager.getInstance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String data) {
                // After a successful registration, a live session re-sends its pending messages;
                // the field is read when the callback runs, not captured at init.
                if (code == MessageConstant.RETURN_CPDE_SUCCESS && handleDoorCall != null) {
                    handleDoorCall.resendPending();
                }
            }
        });

        SignalingClient.getInstance().addRequestHandler(DoorCallConstant.MEAAGE_TYPE, new MessageListenerAdapter.MessageHandler() {
            @Override
            public void onMessage(Message message, MessageListenerAdapter.MessageAcceptor accept) {
                // Every door message is logged at error level before dispatch.
                LoggerUtils.e(DoorCallConstant.MEAAGE_TYPE, message.toString());
                handleCall(message);
            }
        });
    }

    @Override
    public void onStreamCallback(Peer peer, MediaStream stream) {
        // Stream callbacks reach listeners directly on the calling thread, not posted to main as
        // the events from handleCall are.
        for (DoorListener listener : listeners) {
            listener.onDoorListener(new DoorState.Media(peer, stream));
        }
    }

    @Override
    public void onHangUp(String clientId, int code, String data) {
        // A hang-up raised by the session itself is also delivered without posting to main.
        for (DoorListener listener : listeners) {
            listener.onDoorListener(new DoorState.HangUp(clientId, code, data));
        }
    }

    /**
     * 开始呼叫指定对端。
     */
    public boolean call(String... clientIds) {
        return call(null, clientIds);
    }

    public boolean call(String data, String... clientIds) {
        // Only one session exists at a time, so any current one, incoming or outgoing, makes this
        // return false.
        if (handleDoorCall != null) {
            LoggerUtils.e("当前正在呼叫中...");
            return false;
        }
        if (null == clientIds || clientIds.length == 0) {
            LoggerUtils.e("呼叫对象必须存在！");
            return false;
        }
        // A fresh random UUID becomes the callId and the locally registered clientId is the
        // caller. The field is set before createOffer so that an offer ack arriving quickly
        // matches this session.
        final DoorCallSession call = new DoorCallSession(context, UUID.randomUUID().toString(), SignalingClient.getInstance().registerConfig.clientId, clientIds, this);
        handleDoorCall = call;
        call.createOffer(data);
        return true;
    }

    public void answer() {

        // Expects a current session, normally the one created by an incoming offer.
        handleDoorCall.sendAnswer();
    }


    public void producer(boolean videoEnabled) throws Exception {

        // producer, consume and hangUp do nothing when there is no session.
        if (null != handleDoorCall) {
            handleDoorCall.setVideoEnabled(videoEnabled);
        }
    }


    public void consume(String clientId) throws Exception {

        if (null != handleDoorCall) {
            handleDoorCall.startConsuming(clientId);
        }
    }

    /**
     * 主动挂断当前会话。
     */
    public void hangUp() {
        if (null != handleDoorCall) {
            // Sends the hang-up only; the session stays current until release.
            handleDoorCall.sendHangUp();
        }
    }

    /**
     * 释放当前会话资源并清空当前会话。
     */
    public void release() {
        if (null != handleDoorCall) {
            // The session is released first and the field is then cleared, so call() and new
            // offers are accepted again.
            handleDoorCall.release();
        }
        handleDoorCall = null;
    }
}
