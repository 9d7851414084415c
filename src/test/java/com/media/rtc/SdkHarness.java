package com.media.rtc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.signal.SignalingClient;

import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import signal.server.SignalServer;

/**
 * Test support: one server stand-in for the run (SignalingClient keeps its socket and address for
 * the life of the process), the SDK registered as "alice", and plain clients that play the other
 * parties with the protocol's JSON.
 */
final class SdkHarness {
    static final String ME = "alice";
    static SignalServer server;
    /**
     * codes is shared by every test in the run, so callers compare against its size at one point
     * rather than against its contents.
     */
    static final List<Integer> codes = new CopyOnWriteArrayList<>();
    private static final com.media.rtc.listener.RegisterListener recorder = (code, data) -> codes.add(code);

    private SdkHarness() {
    }

    /** As an app starts: init with this test's application, then registered as ME. */
    static void start() throws Exception {
        // Started once per JVM. Port 0 takes a free port. The 60 s heartbeat keeps server
        // heartbeats out of a test, where the default is 5 s.
        if (server == null) {
            server = new SignalServer(0, 60_000);
            server.start();
            assertTrue(server.awaitStart(10_000));
            SignalingClient.getInstance().serverUrl = "ws://127.0.0.1:" + server.getPort();
        }
        MediaSDK.init(RuntimeEnvironment.getApplication());
        MediaSDK.addRegisterListener(recorder);
        // Registers only when the server holds no socket for ME, as in the first test or after a
        // test left it closed.
        if (server.connection(ME) == null) {
            register(false);
        }
    }

    static RegisterConfig config(boolean force) {
        return RegisterConfig.builder().authType(AuthType.NON_AUTH).clientId(ME).deviceId(ME + "-device").force(force);
    }

    /** Registers and waits for the 200 that the register listener hears. */
    static void register(boolean force) {
        // Only codes heard after this point count, so an earlier 200 cannot satisfy the wait.
        int before = codes.size();
        MediaSDK.register(config(force));
        waitFor(() -> codes.subList(before, codes.size()).contains(200), 15_000);
    }

    /**
     * Runs the main looper, where the SDK posts its callbacks, until the condition holds. The
     * host's clock moves on with the time waited, so delayed messages (reconnects) come due.
     */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time. Each tick adds about 20 ms of looper time and at least
        // 20 ms of real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + timeoutMs + " ms");
            }
            tick();
        }
    }

    static void tick() {
        // idleFor moves Robolectric's clock 20 ms and runs the messages that come due. The sleep
        // gives the server and socket threads real time to deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A message of a call module's protocol. */
    static JSONObject message(String type, String callId) throws Exception {
        return new JSONObject().put("type", type).put("callId", callId);
    }

    /** The first state of this kind that matches, waiting for it on the main looper. */
    @SuppressWarnings("unchecked")
    static <S, T extends S> T await(List<S> states, Class<T> kind, Predicate<T> which) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            // Iterates in insertion order, so the oldest match is returned, even one an earlier
            // await already returned. Callers tell repeated kinds apart by the predicate.
            for (S state : states) {
                // The casts follow the isInstance check, hence the suppressed warning.
                if (kind.isInstance(state) && which.test((T) state)) {
                    found.set((T) state);
                    return true;
                }
            }
            return false;
        }, 15_000);
        return found.get();
    }

    /** Another client, played by the test over a plain WebSocket. */
    static class Party extends WebSocketClient {
        final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        volatile int closeCode;

        Party(String clientId, boolean force) throws Exception {
            // Connects to the URL that start() stored, so a Party can only be made after start().
            super(URI.create(SignalingClient.getInstance().serverUrl), headers(clientId, force));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        Party(String clientId) throws Exception {
            this(clientId, false);
        }

        private static Map<String, String> headers(String clientId, boolean force) {
            Map<String, String> headers = new HashMap<>();
            headers.put("client_id", clientId);
            headers.put("device_id", clientId + "-device");
            // The server takes over an existing connection only on the exact string "true".
            headers.put("force", String.valueOf(force));
            return headers;
        }

        /** Sends a notification of the given method, as the SDK's sendNotification does. */
        void notify(String method, JSONObject data) throws Exception {
            // Type 0 with no id: the server treats it as a notification and routes no answer back.
            send(new JSONObject().put("type", 0).put("method", method).put("data", data).toString());
        }

        /** The data of the next message whose data has this type, skipping others. */
        JSONObject next(String type) throws Exception {
            // Messages that don't match are dropped from the inbox for good, so a later next()
            // cannot find them.
            long end = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < end) {
                // Runs the main looper too, so SDK callbacks proceed while this waits.
                tick();
                JSONObject message = inbox.poll();
                if (message != null && type.equals(message.optJSONObject("data") == null ? null
                        : message.getJSONObject("data").optString("type", null))) {
                    return message.getJSONObject("data");
                }
            }
            throw new AssertionError("no " + type + " message");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                // Called on the socket's thread; the blocking queue hands messages to the test
                // thread.
                inbox.add(new JSONObject(message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Written on the socket thread and read by the test thread, hence volatile.
            closeCode = code;
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
