/*
 * Stands in for the SDK's signalling and media server, so tests and the README example have
 * something to talk to. It speaks the client's protocol (see app.signal.SignalingClient and
 * com.web.socket.message.MessageUtils) over Java-WebSocket on 127.0.0.1. It carries no media and
 * checks no credentials: where the real server answers with SDP, this one rewrites the SDP text it
 * was given (direction lines only).
 *
 * Start: java -cp <class path> signal.server.SignalServer <port>
 * Heartbeat period: constructor parameter, or system property signal.heartbeatMs (default 5000).
 */
package signal.server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SignalServer extends WebSocketServer {
    public static final String P2P = "p2p:message";
    public static final String GROUP = "group:message";
    public static final String DOOR = "door:message";
    public static final String ROOM = "room:message";

    /** A call (p2p, group, door) or a room: its parties and, as media server, their offers. */
    private static class Session {
        final String method;
        String initiator;
        final Set<String> members = new LinkedHashSet<>();
        final Deque<String> answers = new ArrayDeque<>(); // group/door answers, p2p heartbeats awaiting their ack
        final Map<String, String> sdp = new HashMap<>();  // producer clientId -> offer SDP

        Session(String method) {
            this.method = method;
        }
    }

    private final Map<String, WebSocket> clients = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>(); // routed request id -> sender
    private final Map<String, Session> calls = new HashMap<>();  // callId -> call
    private final Map<String, Session> rooms = new HashMap<>();  // roomId -> room
    private final CountDownLatch started = new CountDownLatch(1);
    private final long heartbeatMs;
    private ScheduledExecutorService timer;

    public SignalServer(int port) {
        this(port, Long.getLong("signal.heartbeatMs", 5000L));
    }

    public SignalServer(int port, long heartbeatMs) {
        // "protoo" is what SignalingClient offers; the empty protocol lets plain clients in too.
        super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(
                new Draft_6455(Collections.emptyList(), Arrays.asList(new Protocol("protoo"), new Protocol("")))));
        this.heartbeatMs = heartbeatMs;
        setReuseAddr(true);
    }

    /** Waits until the server listens; then getPort() gives the bound port. */
    public boolean awaitStart(long timeoutMs) throws InterruptedException {
        return started.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The open connection of a registered client (its attachment is the client id), or null. */
    public synchronized WebSocket connection(String clientId) {
        return clients.get(clientId);
    }

    @Override
    public void onStart() {
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signal-heartbeat");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::heartbeat, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
        // Java-WebSocket's selector can lose a write demand: when a send from another thread comes
        // while it finishes writing that connection, it sets the key back to read only, and the
        // message waits for the next send. Queued messages are pushed on here.
        timer.scheduleWithFixedDelay(() -> {
            for (WebSocket conn : getConnections()) {
                if (conn.hasBufferedData()) onWriteDemand(conn);
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        if (timer != null) timer.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String clientId = handshake.getFieldValue("client_id");
        if (clientId == null || clientId.isEmpty()) {
            conn.close(4000, "client_id missing");
            return;
        }
        String deviceId = handshake.getFieldValue("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            conn.close(4001, "device_id missing");
            return;
        }
        WebSocket old = clients.get(clientId);
        if (old != null) {
            if (!"true".equals(handshake.getFieldValue("force"))) {
                conn.close(4002, "client " + clientId + " already connected");
                return;
            }
            old.close(4003, "forced offline");
        }
        conn.setAttachment(clientId);
        clients.put(clientId, conn);
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String clientId = conn.getAttachment();
        if (clientId != null && clients.get(clientId) == conn) clients.remove(clientId);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("SignalServer: " + ex);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        String from = conn.getAttachment();
        if (from == null) return;
        try {
            JSONObject msg = new JSONObject(text);
            String id = msg.has("id") ? msg.getString("id") : null;
            if (msg.optInt("type", -1) == 1) {
                // A response to a routed request goes back to whoever sent the request.
                String to = id == null ? null : pending.remove(id);
                if (to != null) send(to, msg.toString());
                return;
            }
            String method = msg.optString("method");
            String target = msg.optString("clientId");
            if (!target.isEmpty()) {
                route(from, target, id, method, msg.opt("data"));
                return;
            }
            JSONObject data = object(msg.opt("data"));
            if (P2P.equals(method) && data != null) {
                p2p(from, data);
            } else if ((GROUP.equals(method) || DOOR.equals(method)) && data != null) {
                group(method, from, data);
            } else if (ROOM.equals(method) && data != null) {
                room(from, data);
            }
        } catch (JSONException e) {
            System.err.println("SignalServer: bad message from " + from + ": " + text);
        }
    }

    /** sendRequestTo: forward to the named client; its response returns to the sender. */
    private void route(String from, String target, String id, String method, Object data) throws JSONException {
        if (!clients.containsKey(target)) {
            if (id != null) {
                send(from, response(id, new JSONObject().put("code", 404).put("data", "client " + target + " is not connected")));
            }
            return;
        }
        JSONObject out = new JSONObject().put("type", 0).put("method", method);
        if (data != null) out.put("data", data);
        if (id != null) {
            out.put("id", id);
            pending.put(id, from);
        }
        send(target, out.toString());
    }

    private void p2p(String from, JSONObject d) throws JSONException {
        String type = d.optString("type");
        String callId = d.optString("callId");
        if ("offer".equals(type)) {
            String to = d.optString("clientId");
            if (!clients.containsKey(to)) {
                notify(from, P2P, typed("offer_ack", "callId", callId).put("code", 404)
                        .put("data", "client " + to + " is not connected"));
                return;
            }
            Session call = new Session(P2P);
            call.initiator = from;
            call.members.add(from);
            call.members.add(to);
            calls.put(callId, call);
            notify(to, P2P, d.put("clientId", from));
            return;
        }
        Session call = calls.get(callId);
        if (call == null || !call.members.contains(from)) return;
        if ("heartbeat".equals(type)) call.answers.add(from); // a party's heartbeat awaits its ack
        if ("heartbeat_ack".equals(type)) {
            // Acks the other party's heartbeat, else the server's own, where it ends.
            String to = call.answers.poll();
            if (to != null) notify(to, P2P, d.put("clientId", from));
            return;
        }
        toOthers(call, from, P2P, d.put("clientId", from));
        if ("hang_up".equals(type)) calls.remove(callId);
    }

    private void group(String method, String from, JSONObject d) throws JSONException {
        String type = d.optString("type");
        String callId = d.optString("callId");
        Session call = calls.get(callId);
        if ("offer".equals(type)) {
            if (call == null) {
                call = new Session(method);
                call.initiator = from;
                calls.put(callId, call);
            }
            call.members.add(from);
            JSONArray ids = d.optJSONArray("clientIds");
            d.put("clientId", from);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String to = ids.getString(i);
                call.members.add(to);
                if (!to.equals(from)) notify(to, method, d);
            }
            return;
        }
        if (call == null || !call.members.contains(from)) return;
        switch (type) {
            case "offer_ack":
                notify(call.initiator, method, d.put("clientId", from));
                break;
            case "answer":
                call.answers.add(from);
                notify(call.initiator, method, d.put("clientId", from));
                break;
            case "answer_ack": // the initiator's ack names nobody: it acks the oldest unacked answer
                String to = call.answers.poll();
                if (to != null) notify(to, method, d.put("clientId", from));
                break;
            case "hang_up":
                toOthers(call, from, method, d.put("clientId", from));
                call.members.remove(from);
                call.sdp.remove(from);
                call.answers.remove(from);
                if (call.members.isEmpty()) calls.remove(callId);
                break;
            case "producer":
            case "consume":
            case "process":
                media(method, "callId", callId, call, from, d);
                break;
            default: // heartbeat_ack, producer_ack: acks of the server's own messages end here
        }
    }

    private void room(String from, JSONObject d) throws JSONException {
        String type = d.optString("type");
        String roomId = d.optString("roomId");
        Session room = rooms.get(roomId);
        if ("join".equals(type)) {
            if (room == null) {
                room = new Session(ROOM);
                rooms.put(roomId, room);
            }
            boolean added = room.members.add(from);
            JSONArray others = new JSONArray();
            for (String m : room.members) {
                if (!m.equals(from)) {
                    others.put(new JSONObject().put("clientId", m).put("mediaState", room.sdp.containsKey(m) ? 1 : 0));
                }
            }
            notify(from, ROOM, typed("join_ack", "roomId", roomId).put("code", 200).put("data", others.toString()));
            if (added) toOthers(room, from, ROOM, typed("join", "roomId", roomId).put("clientId", from));
            return;
        }
        if (room == null || !room.members.contains(from)) return;
        switch (type) {
            case "leave":
                room.members.remove(from);
                room.sdp.remove(from);
                toOthers(room, from, ROOM, typed("leave", "roomId", roomId).put("clientId", from));
                if (room.members.isEmpty()) rooms.remove(roomId);
                break;
            case "producer":
            case "consume":
            case "process":
                media(ROOM, "roomId", roomId, room, from, d);
                break;
            default: // join_ack, leave_ack, producer_ack, heartbeat_ack end at the server
        }
    }

    /** The media-server part of group, door and room: key is "callId" or "roomId". */
    private void media(String method, String key, String id, Session s, String from, JSONObject d) throws JSONException {
        String type = d.optString("type");
        if ("producer".equals(type)) {
            String sdp = d.optString("data");
            s.sdp.put(from, sdp);
            notify(from, method, typed("producer_ack", key, id).put("code", 200).put("data", direction(sdp, "recvonly")));
            toOthers(s, from, method, typed("producer", key, id).put("clientId", from));
        } else if ("consume".equals(type)) {
            String producer = d.optString("producerId");
            String sdp = s.sdp.get(producer);
            JSONObject ack = typed("consume_ack", key, id).put("clientId", producer);
            if (sdp == null) {
                ack.put("code", 404).put("data", "no producer " + producer);
            } else {
                ack.put("code", 200).put("data", direction(sdp, "sendonly"));
            }
            notify(from, method, ack);
        } else {
            notify(from, method, typed("process_ack", key, id).put("code", 200).put("clientId", d.optString("producerId")));
        }
    }

    private synchronized void heartbeat() {
        try {
            for (Map.Entry<String, Session> e : calls.entrySet()) {
                for (String m : e.getValue().members) {
                    notify(m, e.getValue().method, typed("heartbeat", "callId", e.getKey()));
                }
            }
            for (Map.Entry<String, Session> e : rooms.entrySet()) {
                for (String m : e.getValue().members) notify(m, ROOM, typed("heartbeat", "roomId", e.getKey()));
            }
        } catch (Exception e) {
            System.err.println("SignalServer: heartbeat failed: " + e);
        }
    }

    private void toOthers(Session s, String from, String method, JSONObject data) throws JSONException {
        List<String> others = new ArrayList<>(s.members);
        others.remove(from);
        for (String m : others) notify(m, method, data);
    }

    /** A server request: {type 0, method, data}. */
    private void notify(String to, String method, JSONObject data) throws JSONException {
        send(to, new JSONObject().put("type", 0).put("method", method).put("data", data).toString());
    }

    private void send(String to, String text) {
        WebSocket c = clients.get(to);
        if (c != null && c.isOpen()) c.send(text);
    }

    private static String response(String id, JSONObject data) throws JSONException {
        return new JSONObject().put("type", 1).put("id", id).put("data", data).toString();
    }

    private static JSONObject typed(String type, String key, String id) throws JSONException {
        return new JSONObject().put("type", type).put(key, id);
    }

    private static JSONObject object(Object data) {
        if (data instanceof JSONObject) return (JSONObject) data;
        try {
            return data instanceof String ? new JSONObject((String) data) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Turns every direction attribute of the SDP into a=<dir>. */
    static String direction(String sdp, String dir) {
        return sdp.replaceAll("(?m)^a=(sendrecv|sendonly|recvonly|inactive)$", "a=" + dir);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java signal.server.SignalServer <port>");
            System.exit(2);
        }
        SignalServer server = new SignalServer(Integer.parseInt(args[0]));
        server.start();
        if (!server.awaitStart(10000)) {
            System.err.println("SignalServer: could not start on port " + args[0]);
            System.exit(1);
        }
        System.out.println("SignalServer listening on ws://127.0.0.1:" + server.getPort());
    }
}
