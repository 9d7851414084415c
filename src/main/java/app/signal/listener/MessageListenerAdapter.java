package app.signal.listener;

import com.web.socket.message.models.Message;

import org.java_websocket.handshake.ServerHandshake;

/**
 * The type of every handler SignalingClient keeps by name; each nested listener is one kind of
 * handler, looked up by its class.
 */
public interface MessageListenerAdapter {

    interface ConnectionListener extends MessageListenerAdapter {
        /**
         * Receives the server's handshake once the socket has opened.
         */
        void onConnectionOpened(ServerHandshake serverHandshake);
    }

    interface CloseListener extends MessageListenerAdapter {
        /**
         * remote is true when the other side closed the connection.
         */
        void onConnectionClosed(int code, String reason, boolean remote);
    }

    interface ErrorListener extends MessageListenerAdapter {
        void onError(Exception ex);
    }

    interface MessageHandler extends MessageListenerAdapter {
        /**
         * The acceptor sends the reply to this message; a notification has a null id.
         */
        void onMessage(Message message, MessageAcceptor acceptor);
    }

    /**
     * Sends the answer to the request being handled.
     */
    interface MessageAcceptor {
        void accept(String data);
    }

    /**
     * Receives the response to a request, or a not-connected or time-out result.
     */
    interface AckCallback {
        void onAck(Message message);
    }
}
