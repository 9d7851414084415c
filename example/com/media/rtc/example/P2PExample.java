package com.media.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.signal.SignalingClient;

import com.media.rtc.MediaSDK;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's example: an app that registers as -Dexample.client, then calls -Dexample.peer or, with
 * no peer, waits for an offer and answers it. It prints what it gets, hangs up once it has the
 * remote stream (the caller) and releases on hang-up or after a time-out. Robolectric is its Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExample {

    /**
     * Written by the listener callbacks and read by the polling loop below, so it is volatile.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        String client = System.getProperty("example.client", "bob");
        String peer = System.getProperty("example.peer", "");
        SignalingClient.getInstance().serverUrl = System.getProperty("example.server", "ws://127.0.0.1:8090");

        MediaSDK.init(RuntimeEnvironment.getApplication());
        MediaSDK.addRegisterListener((code, data) -> {
            System.out.println(client + ": register " + code + " " + data);
            // Only a 200 register reply starts a call, only when a peer is given, and only while
            // p2p().handleP2PCall is still null.
            if (code == 200 && !peer.isEmpty() && MediaSDK.p2p().handleP2PCall == null) {
                try {
                    MediaSDK.p2p().call(peer);
                } catch (Exception e) {
                    System.out.println(client + ": call failed: " + e.getMessage());
                    // A failed call ends the wait at once instead of running out the time-out.
                    done = true;
                }
            }
        });
        MediaSDK.p2p().addListener(state -> {
            System.out.println(client + ": " + describe(state));
            if (state instanceof P2PState.Offer) {
                // Any incoming offer is answered at once, whoever sent it.
                MediaSDK.p2p().answer();
            } else if (!peer.isEmpty() && state instanceof P2PState.Media && ((P2PState.Media) state).stream != null) {
                // The caller has the remote stream once the answer is applied; the one who
                // answered waits for its hang-up.
                MediaSDK.p2p().hangUp();
                done = true;
            } else if (state instanceof P2PState.HangUp) {
                done = true;
            }
        });
        MediaSDK.register(RegisterConfig.builder().authType(AuthType.NON_AUTH)
                .clientId(client).deviceId(client + "-device"));

        // The wait lasts at most 120,000 ms, two minutes, and ends early once done is set.
        long end = System.currentTimeMillis() + 120_000;
        while (!done && System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run by itself; idling it runs the tasks posted to
            // it, such as those from ThreadHelper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(client + (done ? ": done" : ": timed out"));
        // Released on both outcomes, done or timed out.
        MediaSDK.p2p().release();
    }

    private static String describe(P2PState state) {
        if (state instanceof P2PState.Media) {
            P2PState.Media media = (P2PState.Media) state;
            return media.stream == null ? "Media local"
                    : "Media remote " + media.stream.getId() + " video tracks " + media.stream.videoTracks.size();
        } else if (state instanceof P2PState.Offer) {
            return "Offer from " + ((P2PState.Offer) state).clientId;
        } else if (state instanceof P2PState.OfferAck) {
            return "OfferAck " + ((P2PState.OfferAck) state).code;
        } else if (state instanceof P2PState.AnswerAck) {
            return "AnswerAck " + ((P2PState.AnswerAck) state).code;
        } else if (state instanceof P2PState.HangUp) {
            return "HangUp " + ((P2PState.HangUp) state).code + " " + ((P2PState.HangUp) state).data;
        }
        // Any other kind prints as its bare class name.
        return state.getClass().getSimpleName();
    }
}
