/*
 * Runs one multi-party door call. It sends offer, answer, producer, consume, process and hang-up
 * notifications through the shared SignalingClient and applies each server response to a
 * PeerEventRelay, which calls back here with local SDP and remote streams. Every message except
 * hang-up is kept in a per-type, per-client resend queue until its response acks it, and
 * resendPending sends the pending ones again. Two main-thread timers end the call: connect,
 * cleared by markConnected, and heartbeat, pushed back by resetHeartbeatTimer.
 */
package app.rtc.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.door.signal.DoorMessageBuilder;
import app.call.peer.PeerCallback;
import app.call.peer.PeerEventRelay;
import app.signal.SignalingClient;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.ClientDescription;
import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.media.door.model.ResendModel;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class DoorCallSession extends PeerCallback {
  private Handler handler;
  private PeerEventRelay peerManager;
  public String callId;
  public String initiator;
  /**
   * Read once, at construction; the constructor uses it to keep the local client out of clients.
   */
  public String selfClientId = SignalingClient.getInstance().registerConfig.clientId;
  /**
   * Both timers start at this value; the heartbeat timer re-arms at half of it, 30,000 ms.
   */
  private final int connectTimeout = 60 * 1000;
  private final int connectMsgWhat = 1;
  private final int heartbeatMsgWhat = 2;
  private String callState = DoorCallConstant.CALL_STATE_CALLING;
  /**
   * Remote participants only. The local client is never added, so offers and consume loops never
   * address it.
   */
  private final Hashtable<String , ClientDescription> clients = new Hashtable<>();
  private final DoorCallListener callback;
  /**
   * Message type to client id to last sent payload; state 0 means awaiting a response, 1 means
   * acked.
   */
  private final Hashtable<String , HashMap<String , ResendModel>> resendQueue = new Hashtable<>();

  public DoorCallSession( Context context , String callId , String initiator , String[] others ,
                          DoorCallListener callback ) {
    this.peerManager = new PeerEventRelay( context , this );

    this.callId = callId;
    this.callback = callback;
    this.initiator = initiator;
    if ( !selfClientId.equals( initiator ) ) {
      clients.put( this.initiator , new ClientDescription() );
    }

    for ( String clientId : others ) {
      if ( clientId.equals( selfClientId ) ) {
        continue;
      }

      // A duplicate id just replaces its entry with a fresh ClientDescription. A null others array
      // throws here.
      this.clients.put( clientId , new ClientDescription() );
    }

    // A connect timeout sends a hang-up to the server before reporting "connection timeout". A
    // heartbeat timeout only reports, sending nothing.
    handler = new Handler( Looper.getMainLooper() , new Handler.Callback() {
      @Override
      public boolean handleMessage( @NonNull Message message ) {
        if ( message.what == connectMsgWhat ) {
          sendHangUp();
          callback.onHangUp( selfClientId , MessageConstant.RETURN_CPDE_TIME_OUT , "连接超时！" );
        } else if ( message.what == heartbeatMsgWhat ) {
          callback.onHangUp( selfClientId , MessageConstant.RETURN_CPDE_TIME_OUT , "心跳超时！" );
        }
        return false;
      }
    } );

    // Both deadlines are 60 s after construction. If resetHeartbeatTimer runs at 10 s, the
    // heartbeat deadline moves to 40 s, while the connect deadline stays at 60 s until
    // markConnected removes it.
    handler.sendEmptyMessageDelayed( connectMsgWhat , connectTimeout );
    handler.sendEmptyMessageDelayed( heartbeatMsgWhat , connectTimeout );
  }

  /**
   * A repeat save for the same type and client overwrites the data, adds 1 to count and makes the
   * entry pending again.
   */
  private void saveResendModel( String type , String clientId , String data ) {
    HashMap<String , ResendModel> resends = resendQueue.get( type );
    if ( resends == null ) {
      resends = new HashMap<>();
    }
    ResendModel resendModel = resends.get( clientId );
    if ( resendModel == null ) {
      resendModel = new ResendModel();
    } else {
      resendModel.count++;
    }

    resendModel.state = 0;
    resendModel.data = data;
    resends.put( clientId , resendModel );
    resendQueue.put( type , resends );
  }

  /**
   * An unknown type or client is ignored, so a response to a message never sent changes nothing.
   */
  private void markResendAcked( String type , String clientId ) {
    HashMap<String , ResendModel> resends = resendQueue.get( type );
    if ( resends != null ) {
      ResendModel resendModel = resends.get( clientId );
      if ( resendModel != null ) {
        resendModel.state = 1;
      }
    }
  }

  private void sendOfferMessage( String data ) {
    SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
    saveResendModel( DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER , selfClientId , data );
  }

  /**
   * If building the message throws, it is only logged, and nothing is sent or queued.
   */
  private void sendProducerSdp( String sdp ) {
    try {
      String data = DoorMessageBuilder.buildProducerMessage( callId , sdp );
      sendProducer( data );
    } catch ( Exception ex ) {
      LoggerUtils.e( "producer:error" , ex.getMessage() , ex );
    }
  }

  private void sendProducer( String data ) {
    SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
    saveResendModel( DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER , selfClientId , data );
  }

  private void sendConsume( String clientId , String data ) {
    SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
    saveResendModel( DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME , clientId , data );
  }

  /**
   * The answer goes out as a process message queued under the peer's id, so onProcessResponse acks
   * it by model.clientId.
   */
  private void sendConsumeSdp( Peer peer , String sdp ) {
    try {
      String data = DoorMessageBuilder.buildProcessMessage( callId , peer.id , sdp );
      sendProcess( peer.id , data );
    } catch ( Exception ex ) {
      LoggerUtils.e( "consume:error" , ex.getMessage() , ex );
    }
  }

  private void sendProcess( String clientId , String data ) {
    SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
    saveResendModel( DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS , clientId , data );
  }

  @Override
  public void onRemoteStream( Peer peer , MediaStream stream ) {
    postToMain( new Runnable() {
      @Override
      public void run() {
        callback.onStreamCallback( peer , stream );
      }
    } );
  }

  @Override
  public void onLocalOffer( Peer peer , String sdp ) {
    // Reports the local peer to the listener with a null stream, then publishes its SDP as a
    // producer message; the answer returns in onProducerResponse.
    onRemoteStream( peer , null );
    sendProducerSdp( sdp );
  }

  @Override
  public void onLocalAnswer( Peer peer , String sdp ) {
    sendConsumeSdp( peer , sdp );
  }

  /**
   * Throws if called after release, which nulls handler.
   */
  public void postToMain( Runnable runnable ) {
    handler.post( runnable );
  }

  /**
   * Answers are rebuilt from callId by sendAnswer, not taken from the saved data.
   */
  public void resendPending() {
    Iterator<Map.Entry<String , HashMap<String , ResendModel>>> iter = resendQueue.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry<String , HashMap<String , ResendModel>> entry = iter.next();
      for ( Map.Entry<String , ResendModel> item : entry.getValue().entrySet() ) {
        if ( item.getValue().state != 0 ) {
          continue;
        }
        // 状态为0时重发，并将状态置为1
        item.getValue().state = 1;
        if ( DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals( entry.getKey() ) ) {
          sendOfferMessage( item.getValue().data );
        } else if ( DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals( entry.getKey() ) ) {
          sendAnswer();
        } else if ( DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals( entry.getKey() ) ) {
          sendProducer( item.getValue().data );
        } else if ( DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME.equals( entry.getKey() ) ) {
          sendConsume( item.getKey() , item.getValue().data );
        } else if ( DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS.equals( entry.getKey() ) ) {
          sendProcess( item.getKey() , item.getValue().data );
        }
      }
    }
  }

  /**
   * Replaces any pending heartbeat timeout with one 30,000 ms out; if no further call comes before
   * then, the listener gets onHangUp.
   */
  public void resetHeartbeatTimer() {
    handler.removeMessages( heartbeatMsgWhat );
    handler.sendEmptyMessageDelayed( heartbeatMsgWhat , connectTimeout / 2 );
  }

  public void createOffer( String sdp ) {
    try {
      // The remote client ids, copied into the offer as its recipients.
      List<String> tempClients = new ArrayList<>( clients.keySet() );

      String data = DoorMessageBuilder.buildOfferMessage( callId , sdp ,
          tempClients.toArray( new String[tempClients.size()] ) );
      sendOfferMessage( data );
    } catch ( Exception ex ) {
      LoggerUtils.e( "error" , ex.getMessage() , ex );
    }

  }

  public void onOfferResponse( DoorModel model ) {

    markResendAcked( DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER , selfClientId );

    // Only failure acts here: the listener gets the server's code and data as a hang-up on the
    // main thread. Success leaves the connect timer running.
    if ( model.code != MessageConstant.RETURN_CPDE_SUCCESS ) {
      LoggerUtils.e( "call" , model.code + ":" + model.data );
      postToMain( () -> {
        callback.onHangUp( selfClientId , model.code , model.data );
      } );
    }
  }

  public void sendAnswer() {
    try {
      String data = DoorMessageBuilder.buildAnswerMessage( callId );
      SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
      saveResendModel( DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER , selfClientId , data );
    } catch ( Exception ex ) {
      LoggerUtils.e( "answer:error" , ex.getMessage() , ex );
    }

  }

  /**
   * The initiator counts as connected without an answer; other clients connect through
   * onAnswerResponse.
   */
  public void connectIfInitiator() {

    if ( initiator.equals( selfClientId ) ) {
      markConnected();
    }
  }

  public void onAnswerResponse( DoorModel model ) {
    markResendAcked( DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER , selfClientId );

    if ( model.code == MessageConstant.RETURN_CPDE_SUCCESS ) {
      markConnected();
    }
  }

  public void setVideoEnabled( boolean enabled ) throws Exception {
    peerManager.startCall( selfClientId , enabled );
  }

  public void markMediaReady( String clientId ) {
    if ( !StringUtils.isEmpty( clientId ) ) {
      // Ignored unless clientId is a known remote client.
      ClientDescription description = clients.get( clientId );
      if ( description != null ) {
        description.mediaState = 1;
      }
    }
  }

  /**
   * On success the server's data becomes the answer SDP for the self peer; failures and exceptions
   * are only logged.
   */
  public void onProducerResponse( DoorModel model ) {
    markResendAcked( DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER , selfClientId );
    try {
      if ( model.code == MessageConstant.RETURN_CPDE_SUCCESS ) {
        SessionDescription remoteDescription = new SessionDescription(
          SessionDescription.Type.fromCanonicalForm( "answer" ) , model.data );
        peerManager.setRemoteDescription( selfClientId , remoteDescription );
      } else {
        LoggerUtils.e( "producer" , model.code + ":" + model.data );
      }
    } catch ( Exception ex ) {
      LoggerUtils.e( "producer:error" , ex.getMessage() , ex );
    }
  }

  /**
   * A null or empty key consumes every client. Only clients at mediaState 1 proceed: the old peer
   * is removed, and state moves to 2 so a repeat call sends nothing. A new markMediaReady
   * re-enables consuming.
   */
  public void startConsuming( String key ) throws JSONException {
    if ( !StringUtils.isEmpty( key ) ) {
      ClientDescription description = clients.get( key );
      if ( description != null ) {
        if ( description.mediaState == 1 ) {
          peerManager.removePeer( key );
          description.mediaState = 2;
          String data = DoorMessageBuilder.buildConsumeMessage( callId , key );
          sendConsume( key , data );
        }
      }
    } else {
      for ( String clientId : clients.keySet() ) {
        ClientDescription description = clients.get( clientId );
        if ( description != null ) {
          if ( description.mediaState == 1 ) {
            peerManager.removePeer( clientId );
            description.mediaState = 2;
            String data = DoorMessageBuilder.buildConsumeMessage( callId , clientId );
            sendConsume( clientId , data );
          }
        }
      }
    }
  }

  /**
   * Acked by the response's client id. On success the data goes to handleRemoteOffer for that
   * client.
   */
  public void onConsumeResponse( DoorModel model ) {
    markResendAcked( DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME , model.clientId );
    try {
      if ( model.code == MessageConstant.RETURN_CPDE_SUCCESS ) {
        peerManager.handleRemoteOffer( model.clientId , model.data );
      } else {
        LoggerUtils.e( "consume:error" , model.code + ":" + model.data );
      }
    } catch ( Exception ex ) {
      LoggerUtils.e( "consume:error" , ex.getMessage() , ex );
    }
  }

  public void onProcessResponse( DoorModel model ) {
    markResendAcked( DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS , model.clientId );
    if ( model.code != MessageConstant.RETURN_CPDE_SUCCESS ) {
      LoggerUtils.e( "process" , model.code + ":" + model.data );
    }
  }

  /**
   * Clears only the connect timeout; the heartbeat timeout keeps running.
   */
  public void markConnected() {
    handler.removeMessages( connectMsgWhat );
    callState = DoorCallConstant.CALL_STATE_CONNECT;
  }

  /**
   * Not queued for resend, so a lost hang-up is never sent again.
   */
  public void sendHangUp() {
    try {
      String data = DoorMessageBuilder.buildHangUpMessage( callId );
      SignalingClient.getInstance().sendNotification( DoorCallConstant.MEAAGE_TYPE , data );
    } catch ( Exception ex ) {
      ex.printStackTrace();
    }
  }

  /**
   * The client's resend entries stay queued. A null clientId throws inside the try and is only
   * printed.
   */
  public void onClientLeft( DoorModel model ) {
    try {
      if ( !model.clientId.equals( selfClientId ) ) {
        peerManager.removePeer( model.clientId );
        clients.remove( model.clientId );
      }
    } catch ( Exception ex ) {
      ex.printStackTrace();
    }
  }

  /**
   * Timers and posted tasks are cancelled first, so no timeout fires afterwards. Then handler and
   * peerManager are null, so postToMain, the timer methods and relay calls would throw.
   */
  public void release() {
    handler.removeCallbacksAndMessages( null );
    handler = null;
    if ( peerManager != null ) {
      peerManager.closeAll();
    }
    peerManager = null;
    clients.clear();
    resendQueue.clear();
  }

}
