/*
 * Routes room signaling messages between the signaling client and the RoomConnection created by
 * join, and passes room events on to the registered listeners. init must run before join, because
 * it stores the Context handed to the connection and registers the room-message handler and the
 * registration hook. Each incoming message is parsed, checked against the current room id,
 * answered with an ack where the peer expects one, applied to the connection, then posted to
 * listeners. onLeave and release clear the connection so a later join can start again.
 */
package com.media.rtc.media.room;

import android.content.Context;

import app.rtc.RtcRegisterManager;
import room.connection.RoomCallback;
import room.connection.RoomConnection;
import app.room.message.RoomMessages;
import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.listener.RoomListener;
import com.media.rtc.media.room.listener.state.RoomState;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class RoomCall implements RoomCallback {
    // Holds the single shared RoomCall instance
    public static class InstanceHolder{
        /**
         * Created when InstanceHolder is first initialised; JVM class initialisation makes this
         * happen once, even with concurrent first calls.
         */
        private static final RoomCall instance=new RoomCall();
        private InstanceHolder() {
        }
        public static RoomCall getInstance(){
            return instance;
        }
    }
    public static RoomCall instance(){
        return RoomCall.InstanceHolder.getInstance();
    }
    /**
     * Volatile so the signaling thread sees join and release assignments; null means not in a
     * room, and join refuses to run while it is set.
     */
    public volatile RoomConnection handleRoomCall;
    /**
     * Copy-on-write lets handleCall iterate on the signaling thread while listeners are added or
     * removed elsewhere; each loop sees a snapshot, so no ConcurrentModificationException.
     */
    private final List<RoomListener> listeners =new CopyOnWriteArrayList<>();
    private Context context;
  
    public void addListener(RoomListener listener){
        // An already registered listener (by equals) is ignored, so it gets each event once.
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
    public void removeListener(RoomListener listener){
        listeners.remove(listener);
    }
    public void init(Context context){
        this.context=context;
        RtcRegisterManager.getInstance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String message) {
                // After a successful registration, pending messages are resent only while a
                // connection exists; with no room the event is ignored.
                if (code==MessageConstant.RETURN_CPDE_SUCCESS&&null!=handleRoomCall){
                    handleRoomCall.resendPendingMessages();
                }
            }
        });
        SignalingClient.getInstance().addRequestHandler(RoomCallConstant.MEAAGE_TYPE, new MessageListenerAdapter.MessageHandler() {
            @Override
            public void onMessage(Message message, MessageListenerAdapter.MessageAcceptor accept) {
                LoggerUtils.e(RoomCallConstant.MEAAGE_TYPE,message.toString());
                // Runs on whatever thread the signaling client delivers on, not on the
                // connection's handler thread.
                RoomCall.this.handleCall(message);
            }
        });
    }

    private void handleCall(Message message) {
        // Read once: release() on the app thread may clear the field while this message is handled.
        RoomConnection handleRoomCall = this.handleRoomCall;
        try {
            // A malformed message throws JSONException, which the catch at the end logs, so the
            // message is dropped.
            RoomModel roomModel=RoomMessages.parseRoomModel(message);
            if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(roomModel.type)){
                // Join requests are accepted only for the current room; another room id, or no
                // room at all, gets a BUSY ack. Example: in room "a", a JOIN for "b" answers BUSY
                // for "b".
                if (handleRoomCall!=null&&handleRoomCall.roomId.equals(roomModel.roomId)){
                    handleRoomCall.addClient(roomModel);
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK,MessageConstant.RETURN_CPDE_SUCCESS,null);
                    for (RoomListener listener:listeners){
                        // Listener callbacks are posted through the connection's handler instead
                        // of being called on the signaling thread; each listener gets its own
                        // RoomState.
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.Join(roomModel.clientId,roomModel.data)));
                    }
                }else {
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK,MessageConstant.RETURN_CODE_BUSY,null);
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK.equals(roomModel.type)){
                if (handleRoomCall!=null){
                    // Acks for another room return without a reply; acks arriving outside any room
                    // are also ignored, whereas requests get a negative ack.
                    if (!handleRoomCall.roomId.equals(roomModel.roomId)) return;
                    handleRoomCall.onJoinResponse(roomModel);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.JoinAck(roomModel.code,roomModel.data)));
                    }
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK.equals(roomModel.type)){
                if (handleRoomCall!=null){
                    if (!handleRoomCall.roomId.equals(roomModel.roomId)) return;
                    handleRoomCall.onProducerResponse(roomModel);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.ProducerAck(roomModel.code,roomModel.data)));
                    }
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(roomModel.type)){
                // The client is marked ready before the ack, which echoes its clientId as data; a
                // mismatched room gets NON_EXIST.
                if (handleRoomCall!=null&&handleRoomCall.roomId.equals(roomModel.roomId)){
                    handleRoomCall.markClientReady(roomModel.clientId);
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK,MessageConstant.RETURN_CPDE_SUCCESS,roomModel.clientId);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.Producer(roomModel.clientId)));
                    }
                }else {
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK,MessageConstant.RETURN_CPDE_NON_EXIST,null);
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME_ACK.equals(roomModel.type)){
                if (handleRoomCall!=null){
                    if (!handleRoomCall.roomId.equals(roomModel.roomId)) return;
                    handleRoomCall.onConsumeResponse(roomModel);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.ConsumeAck(roomModel.code,roomModel.data)));
                    }
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS_ACK.equals(roomModel.type)){
                if (handleRoomCall!=null){
                    if (!handleRoomCall.roomId.equals(roomModel.roomId)) return;
                    handleRoomCall.onProcessResponse(roomModel);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.ProcessAck(roomModel.code,roomModel.data)));
                    }
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT.equals(roomModel.type)){
                if (handleRoomCall!=null&&handleRoomCall.roomId.equals(roomModel.roomId)){
                    // The ack is sent before the heartbeat timer is reset; if sendAck throws, the
                    // reset is skipped.
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK,MessageConstant.RETURN_CPDE_SUCCESS,null);
                    handleRoomCall.resetHeartbeat();
                }else {
                    sendAck(roomModel.roomId,RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK,MessageConstant.RETURN_CPDE_NON_EXIST,null);
                }
            }else if (RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE.equals(roomModel.type)){
                if (handleRoomCall!=null){
                    if (!handleRoomCall.roomId.equals(roomModel.roomId)) return;
                    // A peer's LEAVE is applied to the connection; this RoomCall keeps its
                    // connection, unlike onLeave.
                    handleRoomCall.onPeerLeft(roomModel);
                    for (RoomListener listener:listeners){
                        handleRoomCall.postToHandler(()->listener.onRoomListener(new RoomState.Leave(roomModel.clientId,roomModel.code,roomModel.data)));
                    }
                }
            }
        } catch (JSONException exception) {
            LoggerUtils.e("error",exception.getMessage(),exception);
        }
    }
    /**
     * A JSONException here propagates to handleCall's catch and ends that branch early. Example:
     * in the JOIN branch addClient has already run, but listeners get no Join event.
     */
    private void sendAck(String roomId,String type,int code,String data) throws JSONException {
        String json=RoomMessages.createRoomMessage(roomId, type, code, data);
        SignalingClient.getInstance().sendNotification(RoomCallConstant.MEAAGE_TYPE,json);
    }

    @Override
    public void onStreamCallback(Peer peer, MediaStream stream) {
        // Called by the connection; listeners run directly on the calling thread, without
        // postToHandler.
        for (RoomListener listener:listeners){
            listener.onRoomListener(new RoomState.Media(peer,stream));
        }
    }

    @Override
    public void onLeave(String clientId,int code,String message) {
        for (RoomListener listener:listeners){
            listener.onRoomListener(new RoomState.Leave(clientId,code,message));
        }
        // Listeners hear Leave first; release then tears down the connection and clears the field
        // so join can be called again.
        release();
    }

    public void join(String roomId) throws Exception {
        // Throws if a connection already exists or roomId is empty.
        if (handleRoomCall==null){
            if (!StringUtils.isEmpty(roomId)){
                // The field is assigned before joinRoom so a JOIN_ACK for this room that
                // handleCall reads during or after the join finds the connection.
                handleRoomCall=new RoomConnection(context, roomId, this);
                handleRoomCall.joinRoom();
            }else {
                throw new Exception("房间ID必须存在！");
            }
        }else {
            throw new Exception("当前正在房间中！");
        }

    }
    public void producer(boolean isVideo) throws Exception {
        // Outside a room this returns without doing anything; isVideo goes to setVideoEnabled.
        if (handleRoomCall!=null){
            handleRoomCall.setVideoEnabled(isVideo);
        }
    }

    public void consume(String clientId) throws Exception {
        // Outside a room this returns without doing anything.
        if (handleRoomCall!=null){
            handleRoomCall.startConsume(clientId);
        }
    }

    public void leave(){
        // Only sends the leave message; the connection stays set until onLeave or release clears
        // it.
        if ( handleRoomCall!=null){
            handleRoomCall.sendLeaveMessage();
        }
    }

    public void release(){
        if ( handleRoomCall!=null){
            handleRoomCall.release();
        }
        // Cleared even when already null; a handleCall in progress keeps its local copy and
        // finishes on the old connection.
        this.handleRoomCall=null;
    }
}
