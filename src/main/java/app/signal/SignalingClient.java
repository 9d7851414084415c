/*
 * Keeps one websocket connection to the signaling server and runs request/response messaging over
 * it. register stores the RegisterConfig and asks ReconnectUtils to run a callback; that callback
 * builds the socket once, sets the auth headers, then connects, reconnects or closes it depending
 * on its state. Outgoing traffic goes through sendMessage, and when a callback is given, an
 * AckTimer stores it in pendingResponses under a fresh UUID. handleMessage removes that entry when
 * the matching response arrives, unless the timer fires first. Incoming requests and the
 * connection events are routed to handlers registered by name in requestHandlers.
 */
package app.signal;

import app.signal.listener.MessageListenerAdapter;
import app.socket.SocketClient;
import app.socket.ssl.SslSocketFactory;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;
import com.web.socket.message.models.ReceiveMessage;
import com.web.socket.message.models.Response;
import com.web.socket.utils.ListenerUtils;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;
import com.web.socket.utils.reconnect.ReconnectUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description Socket信令客户端
 */
public class SignalingClient {
    private final String tag = SignalingClient.class.getSimpleName();
    /**
     * The default endpoint is read only when connectSocket first builds the socket, so changing it
     * later does not affect an existing SocketClient.
     */
    public String serverUrl = "ws://192.168.1.222";
    public RegisterConfig registerConfig;
    private SocketClient webSocket;
    /**
     * Pending acknowledgements keyed by message id; Hashtable's synchronized methods let the
     * socket thread, the timer threads and the sending threads share it without extra locking.
     */
    private final Hashtable<String, Response> pendingResponses;
    /**
     * Handlers keyed by method name, plus the event keys "connection", "close" and "error" that
     * the socket callbacks look up.
     */
    private final Hashtable<String, MessageListenerAdapter> requestHandlers;
    private final Draft draft;
    private final ReconnectUtils reconnector;

    public static SignalingClient getInstance() {
        return ClientHolder.getInstance();
    }

    public static class ClientHolder {
        private static final SignalingClient instance = new SignalingClient();

        private ClientHolder() {
        }

        public static SignalingClient getInstance() {
            return instance;
        }
    }

    public SignalingClient() {
        // The handshake offers no extensions and exactly one subprotocol.
        draft = new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("protoo")));
        pendingResponses = new Hashtable<>();
        requestHandlers = new Hashtable<>();
        reconnector = new ReconnectUtils();
    }

    //用户注册连接
    public void register(RegisterConfig registerConfig) {
        startConnect(registerConfig, false);
    }

    /**
     * Synchronized so that two overlapping connect attempts cannot both see a null webSocket and
     * build two sockets. The socket is built once and reused by every later connect.
     */
    private synchronized void connectSocket() throws Exception {
        if (webSocket == null) {
            webSocket = new SocketClient(
                    new URI(serverUrl), draft) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    MessageListenerAdapter.ConnectionListener connectionListener = ListenerUtils.getListener(MessageListenerAdapter.ConnectionListener.class, "connection", requestHandlers);
                    if (connectionListener == null) {
                        LoggerUtils.e(tag, "消息处理错误，没有订阅【connection】");
                        return;
                    }
                    connectionListener.onConnectionOpened(handshake);
                }

                @Override
                public void onMessage(String message) {
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Codes from 4000 to 5000 inclusive do not reconnect. Any other code,
                    // including a normal 1000 close, starts another connect with the stored config
                    // before the close listener is told.
                    if (code < 4000 || code > 5000) {
                        startConnect(registerConfig, true);
                    }
                    MessageListenerAdapter.CloseListener closeListener = ListenerUtils.getListener(MessageListenerAdapter.CloseListener.class, "close", requestHandlers);
                    if (closeListener == null) {
                        LoggerUtils.e(tag, "消息处理错误，没有订阅【close】");
                        return;
                    }
                    closeListener.onConnectionClosed(code, reason, remote);
                }

                @Override
                public void onError(Exception ex) {
                    MessageListenerAdapter.ErrorListener errorListener = ListenerUtils.getListener(MessageListenerAdapter.ErrorListener.class, "error", requestHandlers);
                    if (errorListener == null) {
                        LoggerUtils.e(tag, "消息处理错误，没有订阅【error】", ex);
                        return;
                    }
                    errorListener.onError(ex);
                }
            };
            // The SSL socket factory is set whenever the URL contains "wss" anywhere in it.
            if (serverUrl.contains("wss"))
                webSocket.setSocketFactory(SslSocketFactory.getSocketFactory());
        }
        // Runs on every connect, not only the first, so the headers always come from the current
        // registerConfig.
        sendRegistration();
    }

    private void sendRegistration() throws Exception {
        if (registerConfig == null)
            throw new Exception("注册参数错误！");
        if (webSocket != null) {
            // Clearing first keeps values from an earlier config out of the next handshake, such
            // as a client id that is now empty.
            webSocket.clearHeaders();
            webSocket.addHeader("auth_type", registerConfig.authType.name);
            webSocket.addHeader("force", String.valueOf(registerConfig.force));
            if (!StringUtils.isEmpty(registerConfig.deviceId))
                webSocket.addHeader("device_id", registerConfig.deviceId);
            if (!StringUtils.isEmpty(registerConfig.clientId))
                webSocket.addHeader("client_id", registerConfig.clientId);
            if (!StringUtils.isEmpty(registerConfig.password))
                webSocket.addHeader("password", registerConfig.password);
            if (!StringUtils.isEmpty(registerConfig.jwtToken))
                webSocket.addHeader("jwt_token", registerConfig.jwtToken);
            return;
        }
        throw new Exception("初始化错误！");
    }

    /**
     * The config is stored before scheduling, so sendRegistration and the reconnect started from
     * onClose both use it.
     */
    private void startConnect(RegisterConfig registerConfig, boolean reconnection) {
        this.registerConfig = registerConfig;
        reconnector.connect(reconnection, new ReconnectUtils.Callback() {
            @Override
            public void callback() throws Exception {
                connectSocket();
                // An open socket is closed here, and the resulting onClose, with a code outside
                // 4000 to 5000, schedules a fresh attempt. A closed socket needs reconnect because
                // connect may only be called once on a client. A socket never started uses
                // connect.
                if (webSocket.isOpen()) {
                    webSocket.close();
                } else if (webSocket.isClosed()) {
                    webSocket.reconnect();
                } else {
                    webSocket.connect();
                }
            }
        });
    }

    public void sendNotification(String method, String data) {
        sendMessage(method, null, data, null);
    }

    /**
     * Like a notification, but the callback receives the reply, a timeout result or a
     * not-connected result.
     */
    public void sendRequest(String method, String data, MessageListenerAdapter.AckCallback callback) {
        sendMessage(method, null, data, callback);
    }

    /**
     * otherClientId is passed into the request as its client id; the other two senders pass null
     * there.
     */
    public void sendRequestTo(String method, String otherClientId, String data, MessageListenerAdapter.AckCallback callback) {
        sendMessage(method, otherClientId, data, callback);
    }

    /**
     * A second handler for the same method replaces the first, and Hashtable rejects a null method
     * or handler with a NullPointerException.
     */
    public void addRequestHandler(String method, MessageListenerAdapter handler) {
        requestHandlers.put(method, handler);
    }

    private void sendMessage(String method, String clientId, String data, MessageListenerAdapter.AckCallback ack) {
        String messageId = null;
        // Only requests that expect a reply get an id; notifications go out with a null id.
        if (ack != null) {
            messageId = UUID.randomUUID().toString();
        }

        // With a callback and no open connection (none yet before register), the callback gets a
        // not-connected result at once and nothing is sent.
        if (ack != null && (webSocket == null || !webSocket.isOpen())) {
            ack.onAck(new Message(messageId, MessageUtils.createReturn(
                    MessageConstant.RETURN_CPDE_NOT_CONNECTED, "未连接服务器!")
            ));
            return;
        }

        String request = MessageUtils.createRequest(messageId, method, clientId, data);
        // The timer registers the pending response before the request goes out, so that a quick
        // reply finds it.
        if (ack != null)
            new AckTimer(messageId, ack);

        // A notification sent while the socket is missing or closed is dropped silently. For a
        // request, this check fails only if the socket closed after the earlier check, and then
        // the timer's timeout result answers the callback.
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.send(request);
        }
    }

    private void handleMessage(String message) {
        LoggerUtils.d("message", message);
        try {
            ReceiveMessage receiveMessage = new ReceiveMessage();
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("id"))
                receiveMessage.id = jsonObject.getString("id");
            // A message without a numeric "type" throws here, and the catch below only logs it.
            receiveMessage.type = jsonObject.getInt("type");
            if (jsonObject.has("data"))
                receiveMessage.data = jsonObject.getString("data");
            if (MessageConstant.MESSAGE_TYPE_REQUEST == receiveMessage.type) {
                // Every request must carry "method", which selects the handler from
                // requestHandlers.
                String method = jsonObject.getString("method");
                MessageListenerAdapter.MessageHandler messageHandler = ListenerUtils.getListener(
                        MessageListenerAdapter.MessageHandler.class, method, requestHandlers);
                if (messageHandler == null) {
                    LoggerUtils.e(tag, "消息处理错误，没有订阅【" + method + "】");
                    return;
                }
                //创建消息数据接受接口
                MessageListenerAdapter.MessageAcceptor acceptor = new MessageListenerAdapter.MessageAcceptor() {
                    @Override
                    public void accept(String data) {
                        // The socket state is checked when the handler replies, which may be after
                        // the connection dropped.
                        if (webSocket == null || webSocket.isClosed()) {
                            LoggerUtils.e(tag, "未连接服务器!");
                            return;
                        }
                        // A request without an id expects no answer, so the handler's data is
                        // discarded.
                        if (!StringUtils.isEmpty(receiveMessage.id))
                            webSocket.send(MessageUtils.createResponse(receiveMessage.id, data));
                    }
                };
                messageHandler.onMessage(new Message(receiveMessage.id, receiveMessage.data), acceptor);
            } else if (MessageConstant.MESSAGE_TYPE_RESPONSE == receiveMessage.type) {
                // Taking the entry out in one step, before the callback runs, ensures a late or
                // simultaneous timeout or a duplicate reply cannot call the callback a second time.
                Response response = pendingResponses.remove(receiveMessage.id);
                if (response == null) {
                    LoggerUtils.e(tag, "消息丢弃，没有接收返回【" + receiveMessage.id + "】");
                    return;
                }
                // Cancelling the timer ends its thread now instead of leaving it waiting out the
                // timeout.
                response.timer.cancel();
                response.ack.onAck(new Message(receiveMessage.id, receiveMessage.data));
            }
        } catch (JSONException e) {
            LoggerUtils.e(tag, "消息处理错误！" + message, e);
        }
    }

    /**
     * 响应超时处理机制
     */
    public class AckTimer extends Timer {
        /**
         * Each request gets its own Timer, and so its own thread. The delay grows with the
         * backlog: with 20 responses already pending it is (10 + 20 × 0.1) × 1000 = 12000 ms. The
         * count is read before this entry is added.
         */
        public AckTimer(String messageId, MessageListenerAdapter.AckCallback callback) {
            //安排一次性的超时任务，延迟随待响应数量增加
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // Entries already answered are gone, so a timeout after a reply does nothing.
                    // The timer has no other task, so its thread ends here.
                    AckTimer.this.cancel();
                    Response response = pendingResponses.remove(messageId);
                    if (response != null) {
                        response.ack.onAck(new Message(messageId, MessageUtils.createReturn(MessageConstant.RETURN_CPDE_TIME_OUT, "超时无回应！")));
                    }
                }
            }, (int) ((10 + pendingResponses.size() * 0.1) * 1000));
            //将响应放入缓存，等待响应处理, 一个messageId只处理一次回调数据
            pendingResponses.put(messageId, new Response(this, callback));
        }
    }
}
