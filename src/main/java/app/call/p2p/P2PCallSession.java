/*
 * Runs one side of a one-to-one call over the signaling client. It drives a PeerEventRelay in p2p
 * mode, sends its local offer, answer and ICE candidates as notifications, and reports streams and
 * hang-ups to a P2PCallListener on the main thread. Each offer, answer and candidate it sends
 * stays in pendingResends until the matching response marks it acknowledged, and resendPending
 * sends whatever is still unacknowledged. Local candidates are held until the call state becomes
 * connected. Two main-looper timers, connect and heartbeat, end the call through the listener
 * unless onCallConnected cancels the first or resetHeartbeat reschedules the second.
 */
package app.call.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import p2p.message.P2pMessageBuilder;
import app.call.peer.PeerCallback;
import app.call.peer.PeerEventRelay;
import app.signal.SignalingClient;

import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.media.rtc.media.p2p.model.P2PModel;
import com.media.rtc.media.p2p.model.ResendModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class P2PCallSession extends PeerCallback {

    /**
     * Both timers come from this value: the connect timeout and the first heartbeat fire after 60
     * s, and each later heartbeat deadline comes after half of it, 30 s.
     */
    private final int connectTimeoutMs = 60 * 1000;

    public String callId;

    /**
     * Read from the signaling client's registerConfig at construction, so registration must
     * already be set. It is also the peer key in the relay and the resend sign for offers and
     * answers.
     */
    public String localClientId = SignalingClient.getInstance().registerConfig.clientId;

    public String remoteClientId;

    /**
     * The remote offer SDP taken from the incoming P2PModel. Only acceptOffer uses it.
     */
    private String remoteDescription;

    /**
     * Only onCallConnected changes this, to the connect state. Until then, local ICE candidates
     * are held back.
     */
    private String callState = P2PCallConstant.CALL_STATE_CALLING;

    private P2PCallListener listener;

    private PeerEventRelay peerRelay;

    private final int connectMessageWhat = 1;

    private final int heartbeatMessageWhat = 2;

    /**
     * Runs on the main looper, so both timer messages and everything passed to postOnHandler reach
     * the listener on that thread. Either timer reports a hang-up with the local client id and the
     * timeout code. release sets this to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {

            if (msg.what == connectMessageWhat) {

                listener.onHangUp(localClientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
            } else if (msg.what == heartbeatMessageWhat) {

                listener.onHangUp(localClientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
            }

            return false;
        }
    });

    /**
     * Maps message type to sign to ResendModel, where state 0 means awaiting an ack and 1 means
     * acked. Offers and answers use localClientId as sign, so a newer offer replaces the older
     * entry. Candidates use their own iceId.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> pendingResends = new Hashtable<>();

    /**
     * Keyed by each candidate's random iceId. Here state 0 means not yet sent and 1 means sent.
     * Entries are never removed.
     */
    private final Hashtable<String, IceCandidateModel> pendingIceCandidates = new Hashtable<>();

    public P2PCallSession(Context context, P2PModel p2pModel, P2PCallListener listener) {

        this.callId = p2pModel.callId;

        this.remoteClientId = p2pModel.clientId;

        this.remoteDescription = p2pModel.description;

        this.listener = listener;

        this.peerRelay = new PeerEventRelay(context, this, true);

        // Both timers start with the session, so a call that never connects ends after 60 s from
        // the connect timer.
        this.handler.sendEmptyMessageDelayed(connectMessageWhat, connectTimeoutMs);

        this.handler.sendEmptyMessageDelayed(heartbeatMessageWhat, connectTimeoutMs);
    }

    @Override
    public void onLocalOffer(Peer peer, String description) {

        try {

            String notification = P2pMessageBuilder.createOfferMessage(this.callId, this.remoteClientId, description);

            this.sendOfferMessage(notification);

            // The resend entry is queued only after a successful send call. If building the
            // message throws, nothing is queued and a hang-up with the system code is posted
            // instead.
            this.queueResend(P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, this.localClientId, notification);

            // hand the peer to the listener before any remote stream arrives
            this.onRemoteStream(peer, null);
        } catch (Exception e) {

            LoggerUtils.e("error", e.getMessage(), e);

            postOnHandler(() -> listener.onHangUp(localClientId, MessageConstant.RETURN_CPDE_SYSTEM, e.getMessage()));
        }
    }

    @Override
    public void onLocalAnswer(Peer peer, String description) {

        try {

            String notification = P2pMessageBuilder.createAnswerMessage(this.callId, description);

            this.sendAnswerMessage(notification);

            this.queueResend(P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, this.localClientId, notification);

            this.onRemoteStream(peer, null);
        } catch (Exception e) {

            LoggerUtils.e("answer:error", e.getMessage(), e);

            postOnHandler(() -> listener.onHangUp(localClientId, MessageConstant.RETURN_CPDE_SYSTEM, e.getMessage()));
        }
    }

    @Override
    public void onIceCandidate(Peer peer, IceCandidate candidate) {

        super.onIceCandidate(peer, candidate);

        try {

            IceCandidateModel iceCandidateModel = new IceCandidateModel();
            // A fresh id per candidate gives each one its own resend entry, so onIceResponse can
            // acknowledge them one by one.
            iceCandidateModel.iceId = UUID.randomUUID().toString();
            iceCandidateModel.iceCandidate = candidate;

            this.pendingIceCandidates.put(iceCandidateModel.iceId, iceCandidateModel);

            // Before connecting, candidates only accumulate. onCallConnected later flushes all of
            // them.
            if (P2PCallConstant.CALL_STATE_CONNECT.equals(callState)) {

                this.flushIceCandidates();
            }
        } catch (Exception e) {

            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    @Override
    public void onRemoteStream(Peer peer, MediaStream stream) {

        // stream is null when this is called from onLocalOffer or onLocalAnswer, so the listener
        // must accept a peer with no stream.
        postOnHandler(() -> listener.onStreamCallback(peer, stream));
    }

    public void postOnHandler(Runnable runnable) {

        handler.post(runnable);
    }

    /**
     * Example: the first offer for sign X creates a model with state 0. A second offer for X
     * increments count, replaces data and resets state to 0, even if the first one had been acked.
     */
    private void queueResend(String type, String sign, String data) {

        HashMap<String, ResendModel> resends = pendingResends.get(type);

        if (resends == null) {

            resends = new HashMap<>();
        }

        ResendModel resendModel = resends.get(sign);

        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count++;
        }
        resendModel.state = 0;
        resendModel.data = data;

        resends.put(sign, resendModel);

        // The inner map is put back every time, which also registers a map created just above.
        pendingResends.put(type, resends);
    }

    /**
     * An unknown type or sign is ignored. Acked entries stay in the map at state 1, which is how
     * resendPending skips them.
     */
    private void markResendAcked(String type, String sign) {

        HashMap<String, ResendModel> resends = pendingResends.get(type);

        if (resends != null) {

            ResendModel resendModel = resends.get(sign);

            if (resendModel != null) {

                resendModel.state = 1;
            }
        }
    }

    private void sendOfferMessage(String message) {

        SignalingClient.getInstance().sendNotification(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void sendAnswerMessage(String message) {

        SignalingClient.getInstance().sendNotification(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void sendIceMessage(String message) {

        SignalingClient.getInstance().sendNotification(P2PCallConstant.MEAAGE_TYPE, message);
    }

    public void acceptCall() throws Exception {

        // Creates the local peer with a video track and starts an offer. The resulting SDP comes
        // back through onLocalOffer.
        this.peerRelay.startCall(this.localClientId, true);
    }

    public void onOfferResponse(P2PModel message) {

        // The offer is acknowledged whatever the code. Any code other than success ends the call
        // with the server's code and data.
        this.markResendAcked(P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, this.localClientId);

        if (message.code != MessageConstant.RETURN_CPDE_SUCCESS) {

            LoggerUtils.e("call", message.code + ":" + message.data);

            postOnHandler(() -> listener.onHangUp(localClientId, message.code, message.data));
        }
    }

    public void acceptOffer() {

        // Applies the stored remote offer and creates an answer, which comes back through
        // onLocalAnswer.
        this.peerRelay.handleRemoteOffer(this.localClientId, this.remoteDescription);
    }

    public void onAnswerResponse(P2PModel message) {

        // The answer is acknowledged whatever the code, but only success moves the call to
        // connected.
        this.markResendAcked(P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, this.localClientId);

        if (message.code == MessageConstant.RETURN_CPDE_SUCCESS) {

            this.onCallConnected(message);
        }
    }

    public void onRemoteIceCandidate(IceCandidateModel remoteIceCandidate) {

        // The relay drops the candidate when no peer exists yet for localClientId.
        this.peerRelay.addRemoteIceCandidate(this.localClientId, remoteIceCandidate.iceCandidate);
    }

    /**
     * Sends only candidates at state 0 and marks them 1 first, so calling this again does not send
     * them twice; repeats are left to resendPending. An exception stops the loop and is only
     * logged.
     */
    public void flushIceCandidates() {

        try {

            Iterator<Map.Entry<String, IceCandidateModel>> iterator = pendingIceCandidates.entrySet().iterator();

            while (iterator.hasNext()) {

                Map.Entry<String, IceCandidateModel> entry = iterator.next();

                IceCandidateModel candidate = entry.getValue();

                if (candidate.state == 0) {

                    candidate.state = 1;

                    String notification = P2pMessageBuilder.createIceCandidateMessage(this.callId, candidate.iceCandidate);

                    this.sendIceMessage(notification);

                    this.queueResend(P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE, candidate.iceId, notification);
                }
            }
        } catch (Exception e) {

            LoggerUtils.e(e.getMessage(), e);
        }
    }

    public void onIceResponse(P2PModel message) {

        // The response's data must equal the candidate's iceId, because that is the sign the
        // candidate was queued under.
        this.markResendAcked(P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE, message.data);
    }

    public void onCallConnected(P2PModel message) {

        // The guard makes later connected messages skip the state change, timer removal and remote
        // description. The flush below still runs on every call.
        if (!P2PCallConstant.CALL_STATE_CONNECT.equals(callState)) {

            this.callState = P2PCallConstant.CALL_STATE_CONNECT;

            handler.removeMessages(connectMessageWhat);

            if (!StringUtils.isEmpty(message.description)) {

                // A non-empty description is applied as the remote answer for the local peer.
                SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), message.description);

                this.peerRelay.setRemoteDescription(this.localClientId, remoteDescription);
            }
        }

        this.flushIceCandidates();
    }

    public void resendPending() {

        Iterator<Map.Entry<String, HashMap<String, ResendModel>>> iterator = pendingResends.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, HashMap<String, ResendModel>> entry = iterator.next();

            HashMap<String, ResendModel> resends = entry.getValue();

            // Anything still at state 0 is sent again and stays at 0, with count increased, so it
            // goes out on every re-registration until its ack marks it.
            for (Map.Entry<String, ResendModel> resend : resends.entrySet()) {

                ResendModel resendModel = resend.getValue();

                if (resendModel.state == 0) {

                    // Entries of any other type still get their count raised here but are not
                    // sent.
                    resendModel.count++;

                    if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {

                        this.sendOfferMessage(resendModel.data);
                    } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {

                        this.sendAnswerMessage(resendModel.data);
                    } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE.equals(entry.getKey())) {

                        this.sendIceMessage(resendModel.data);
                    }
                }
            }
        }
    }

    public void resetHeartbeat() {

        // Example: a reset at t = 10 s moves the heartbeat deadline to t = 40 s. With no further
        // reset, the call then ends with the timeout code.
        handler.removeMessages(heartbeatMessageWhat);

        handler.sendEmptyMessageDelayed(heartbeatMessageWhat, connectTimeoutMs / 2);
    }

    /**
     * Not tracked for resending. A failure to build or send the message is only printed.
     */
    public void sendHangUp() {

        try {

            String message = P2pMessageBuilder.createHangUpMessage(this.callId);

            SignalingClient.getInstance().sendNotification(P2PCallConstant.MEAAGE_TYPE, message);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Stops both timers and any pending posts, closes every peer in the relay and drops the resend
     * queue. Because handler and listener become null, nothing that posts or notifies may be
     * called afterwards.
     */
    public void release() {

        if (this.handler != null) {

            this.handler.removeCallbacksAndMessages(null);

            this.handler = null;
        }

        if (this.peerRelay != null) {

            this.peerRelay.closeAll();
        }

        this.peerRelay = null;

        this.listener = null;

        this.pendingResends.clear();
    }
}
