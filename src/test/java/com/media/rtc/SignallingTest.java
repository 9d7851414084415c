package com.media.rtc;

import static com.media.rtc.SdkHarness.ME;
import static com.media.rtc.SdkHarness.codes;
import static com.media.rtc.SdkHarness.server;
import static com.media.rtc.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import com.web.socket.message.models.Message;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register, and a request to another client. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
    }

    @Test
    public void registerHearsOpenAndClosesAndReconnectsOnlyOutsideTheDeliberateRange() throws Exception {
        // The last code is the 200 of a register, from setUp or an earlier test.
        assertEquals(200, (int) codes.get(codes.size() - 1));

        // A deliberate close (4000-5000) reaches the listener and is not followed by a reconnect.
        int before = codes.size();
        server.connection(ME).close(4500, "server error");
        waitFor(() -> codes.size() > before, 5_000);
        assertEquals(4500, (int) codes.get(before));
        // Runs the looper for 4 s of real time, so a scheduled reconnect would come due; exactly
        // one new code must remain.
        long quiet = System.currentTimeMillis() + 4_000;
        waitFor(() -> System.currentTimeMillis() > quiet, 5_000);
        assertEquals(before + 1, codes.size());
        assertTrue(server.connection(ME) == null);

        // Any other close code reconnects on its own: 200 again.
        SdkHarness.register(false);
        int again = codes.size();
        server.connection(ME).close(1011, "restart");
        // Two new codes are expected: the 1011 close, then the 200 of the automatic reconnect.
        waitFor(() -> codes.size() > again + 1, 15_000);
        assertEquals(1011, (int) codes.get(again));
        assertEquals(200, (int) codes.get(again + 1));

        // force takes over a client id in use, both ways: 4003 to the one taken over.
        SdkHarness.Party other = new SdkHarness.Party(ME, true);
        int forced = codes.size();
        waitFor(() -> codes.size() > forced, 5_000);
        assertEquals(4003, (int) codes.get(forced));
        // The SDK forcing back closes the party with 4003 in turn.
        SdkHarness.register(true);
        waitFor(other::isClosed, 5_000);
        assertEquals(4003, other.closeCode);
    }

    @Test
    public void requestReachesTheOtherClientsHandlerAndItsAnswerTheAck() throws Exception {
        // The SDK asks itself: the server routes the request to ME's handler and its answer back.
        SignalingClient client = SignalingClient.getInstance();
        // The cast fixes the lambda to the MessageHandler type.
        client.addRequestHandler("test:echo", (MessageListenerAdapter.MessageHandler) (message, acceptor) ->
                acceptor.accept("{\"echo\":" + message.data + "}"));
        AtomicReference<Message> ack = new AtomicReference<>();
        // The server keeps the request id, forwards the request to ME, and sends the type 1
        // response back to the sender.
        client.sendRequestTo("test:echo", ME, "{\"n\":1}", ack::set);
        waitFor(() -> ack.get() != null, 10_000);
        assertEquals(1, new JSONObject(ack.get().data).getJSONObject("echo").getInt("n"));

        // A client that never answers: 408 after the timeout.
        SdkHarness.Party silent = new SdkHarness.Party("dave");
        AtomicReference<Message> late = new AtomicReference<>();
        client.sendRequestTo("test:echo", "dave", "{}", late::set);
        waitFor(() -> late.get() != null, 15_000);
        assertEquals(408, new JSONObject(late.get().data).getInt("code"));
        silent.closeBlocking();

        // Not connected: 701 at once, nothing sent.
        server.connection(ME).close(4500, "down");
        // Waits until the server has dropped the socket and the SDK has heard the 4500, so no
        // reconnect is in progress.
        waitFor(() -> server.connection(ME) == null && codes.get(codes.size() - 1) == 4500, 5_000);
        AtomicReference<Message> offline = new AtomicReference<>();
        client.sendRequestTo("test:echo", ME, "{}", offline::set);
        // Checked without waiting: the callback must have run before sendRequestTo returned.
        assertNotNull(offline.get());
        assertEquals(701, new JSONObject(offline.get().data).getInt("code"));
        assertFalse(new JSONObject(offline.get().data).isNull("data"));
        // Nor before any register, when there is no socket yet.
        SignalingClient unregistered = new SignalingClient();
        unregistered.sendNotification("test:echo", "{}");
        offline.set(null);
        unregistered.sendRequest("test:echo", "{}", offline::set);
        assertEquals(701, new JSONObject(offline.get().data).getInt("code"));
    }
}
