/*
 * Runs one-to-one calls over the signalling client as a process-wide singleton that holds at most
 * one call session at a time. init stores the context and registers a handler for the peer-to-peer
 * channel and a registration listener. Each incoming message goes through handleMessage, which
 * matches it by type and call id against the current session, acknowledges requests, passes them
 * to the session and posts state events to the listeners. Outgoing calls start with call, incoming
 * ones are accepted with answer, and both end with hangUp and then release; the session reports
 * media and hang-up back through this class as its listener.
 */
package com.media.rtc.media.p2p;

import android.content.Context;

import app.rtc.RtcRegisterManager;
import app.call.p2p.P2PCallListener;
import app.call.p2p.P2PCallSession;
import p2p.message.P2pMessageBuilder;
import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.listener.P2PListener;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.media.rtc.media.p2p.model.P2PModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class P2PCall implements P2PCallListener {
    /**
     * Current call session, or null when idle. It is volatile so that a session set or cleared on
     * one thread is seen by the others that read it.
     */
    public volatile P2PCallSession handleP2PCall;

    private Context context;

    /**
     * A copy-on-write list, so iterating it while a listener is added or removed does not fail
     * with a concurrent modification error.
     */
    private final List<P2PListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * The instance is created when this nested class is first used, and class initialization
     * guarantees that happens only once.
     */
    public static class InstanceHolder {
        private static final P2PCall instance = new P2PCall();

        private InstanceHolder() {}

        public static P2PCall getInstance() {
            return InstanceHolder.instance;
        }
    }

    public static P2PCall instance() {
        return P2PCall.InstanceHolder.getInstance();
    }


    /**
     * Builds a response for the given call id and type with the result code and optional data,
     * then sends it as a notification on the peer-to-peer channel.
     */
    private void sendAck(String callId, String type, int code, String data) throws JSONException {
        String message = P2pMessageBuilder.createResponseMessage(callId, type, code, data);
        SignalingClient.getInstance().sendNotification(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void handleMessage(Message message) {
        // Read once: release() on the app thread may clear the field while this message is handled.
        P2PCallSession handleP2PCall = this.handleP2PCall;
        LoggerUtils.e("------------------------: " + message.toString());

        try {
            // A JSONException here or in any branch below goes to the catch, which logs it and
            // drops the message without sending an ack.
            P2PModel receiveModel = new P2PModel(message.data);

            if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER.equals(receiveModel.type)) {
                // A different call is already in progress, so the new caller gets a busy reply and
                // the current session is left alone. An offer that repeats the current call id
                // falls through and is acknowledged again.
                if (handleP2PCall != null && !receiveModel.callId.equals(handleP2PCall.callId)) {
                    sendAck(receiveModel.callId, P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }

                // The first offer while idle creates the session from the received model and
                // stores it in both the local variable and the field.
                if (handleP2PCall == null) {
                    handleP2PCall = this.handleP2PCall = new P2PCallSession(context, receiveModel, this);
                }

                sendAck(receiveModel.callId, P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                // Each listener callback is posted through the session's postOnHandler instead of
                // being called directly on this thread.
                for (P2PListener listener : listeners) {
                    handleP2PCall.postOnHandler(() -> listener.onP2PListener(new P2PState.Offer(receiveModel.clientId, receiveModel.data)));
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK.equals(receiveModel.type)) {
                // Acks for an unknown or old call id are dropped without a reply, whereas
                // unmatched requests get a non-exist ack.
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId))
                    return;

                handleP2PCall.onOfferResponse(receiveModel);

                for (P2PListener listener : listeners) {
                    handleP2PCall.postOnHandler(() -> listener.onP2PListener(new P2PState.OfferAck(receiveModel.code, receiveModel.data)));
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER.equals(receiveModel.type)) {
                // An answer with no matching session gets a non-exist code back, so the sender
                // learns that the call is gone.
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId)) {
                    sendAck(receiveModel.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }

                // The answer is acknowledged first, then the session is told the call connected,
                // and then the listeners get an Answer event.
                sendAck(receiveModel.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                handleP2PCall.onCallConnected(receiveModel);

                for (P2PListener listener : listeners) {
                    handleP2PCall.postOnHandler(() -> listener.onP2PListener(new P2PState.Answer()));
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK.equals(receiveModel.type)) {
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId))
                    return;

                handleP2PCall.onAnswerResponse(receiveModel);

                for (P2PListener listener : listeners) {
                    handleP2PCall.postOnHandler(() -> listener.onP2PListener(new P2PState.AnswerAck(receiveModel.code, receiveModel.data)));
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE.equals(receiveModel.type)) {
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId)) {
                    sendAck(
                            receiveModel.callId,
                            P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST,
                            null);
                    return;
                }

                // The parsed candidate goes to the session, and its iceId is returned as the ack
                // data.
                IceCandidateModel candidate = P2pMessageBuilder.parseIceCandidateMessage(receiveModel.data);
                handleP2PCall.onRemoteIceCandidate(candidate);

                sendAck(receiveModel.callId,
                        P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS,
                        candidate.iceId);
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK.equals(receiveModel.type)) {
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId))
                    return;
                handleP2PCall.onIceResponse(receiveModel);
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT.equals(receiveModel.type)) {
                // A heartbeat for an unknown call gets a non-exist ack. A matching heartbeat gets
                // a success ack and resets the session's heartbeat.
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId)) {
                    sendAck(receiveModel.callId,
                            P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST,
                            null);
                    return;
                }

                sendAck(receiveModel.callId,
                        P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT_ACK,
                        MessageConstant.RETURN_CPDE_SUCCESS,
                        null);

                handleP2PCall.resetHeartbeat();
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_HANG_UP.equals(receiveModel.type)) {
                // A remote hang-up only notifies the listeners; the session stays in the field
                // until release is called.
                if (handleP2PCall == null || !receiveModel.callId.equals(handleP2PCall.callId))
                    return;

                for (P2PListener listener : listeners) {
                    handleP2PCall.postOnHandler(() -> listener.onP2PListener(new P2PState.HangUp(receiveModel.code, receiveModel.data)));
                }
            }
        } catch (JSONException e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    public void init(Context context) {
        this.context = context;

        // Whenever registration reports success and a session exists, that session is asked to
        // resend its pending messages.
        RtcRegisterManager.getInstance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String desc) {
                if (code == MessageConstant.RETURN_CPDE_SUCCESS && P2PCall.this.handleP2PCall != null) {
                    P2PCall.this.handleP2PCall.resendPending();
                }
            }
        });

        // Every message on the peer-to-peer channel is passed to handleMessage, and the acceptor
        // is not used.
        SignalingClient.getInstance().addRequestHandler(P2PCallConstant.MEAAGE_TYPE, new MessageListenerAdapter.MessageHandler() {
            @Override
            public void onMessage(Message message, MessageListenerAdapter.MessageAcceptor accept) {
                handleMessage(message);
            }
        });
    }

    public void addListener(P2PListener listener) {
        // A listener that is already present is not added again, so each one receives an event
        // only once per dispatch.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(P2PListener listener) {
        listeners.remove(listener);
    }

    /**
     * The session calls this when remote media arrives. Unlike the events in handleMessage, the
     * listeners are called directly on the calling thread.
     */
    @Override
    public void onStreamCallback(Peer peer, MediaStream stream) {
        for (P2PListener p2PListener : listeners) {
            p2PListener.onP2PListener(new P2PState.Media(peer, stream));
        }
    }

    /**
     * Local hang-up reports also reach the listeners directly, as a HangUp state with the given
     * code and reason.
     */
    @Override
    public void onHangUp(String clientId, int code, String reason) {
        for (P2PListener p2PListener : listeners) {
            p2PListener.onP2PListener(new P2PState.HangUp(code, reason));
        }
    }

    public void call(String toClient) throws Exception {
        // Only one call can run at a time, so any existing session, incoming or outgoing, makes
        // this method throw.
        if (handleP2PCall != null) {
            throw new Exception("当前正在呼叫中!");
        }

        if (!StringUtils.isEmpty(toClient)) {
            P2PModel p2PModel = new P2PModel();
            // A fresh random UUID identifies the call, and every later message is matched against
            // it.
            p2PModel.callId = UUID.randomUUID().toString();
            p2PModel.clientId = toClient;
            handleP2PCall = new P2PCallSession(context, p2PModel, this);
            handleP2PCall.acceptCall();
        } else {
            throw new Exception("呼叫对象必须存在！");
        }
    }

    /**
     * Expects a session that was created when an offer arrived in handleMessage.
     */
    public void answer() {
        handleP2PCall.acceptOffer();
    }

    /**
     * Only sends the hang-up; the session stays set until release.
     */
    public void hangUp() {
        if (handleP2PCall != null) {
            handleP2PCall.sendHangUp();
        }
    }

    /**
     * Releases the session and clears the field, so the next call or incoming offer can create a
     * new session.
     */
    public void release() {
        if (handleP2PCall != null)
            handleP2PCall.release();

        handleP2PCall = null;
    }
}
