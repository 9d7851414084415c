/*
 * Passes signaling-socket connection events to registered listeners as register results. One
 * shared instance keeps a copy-on-write listener list. registerSocketCallbacks hooks the signaling
 * client's connection and close events, and each event posts one onRegister call per listener
 * through ThreadHelper. The list is read when each event fires, so listeners added after the hooks
 * are set are still reached.
 */
package app.rtc;

import app.rtc.util.ThreadHelper;
import app.signal.SignalingClient;
import app.signal.listener.MessageListenerAdapter;

import org.java_websocket.handshake.ServerHandshake;

import com.media.rtc.listener.RegisterListener;
import com.web.socket.message.MessageConstant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtcRegisterManager {

    /**
     * The JVM creates INSTANCE once, when InstanceHolder is first touched.
     */
    public static RtcRegisterManager getInstance() {
        return RtcRegisterManager.InstanceHolder.getInstance();
    }

    public static class InstanceHolder {
        private static final RtcRegisterManager INSTANCE = new RtcRegisterManager();

        private InstanceHolder() {
        }

        public static RtcRegisterManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Copy-on-write, so the app may add or remove listeners while a socket callback iterates them.
     */
    private final List<RegisterListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Until this runs, listeners get no callbacks. An open reports the success code, and a close
     * reports the socket's close code and reason.
     */
    public void registerSocketCallbacks() {
        // Register WebSocket callbacks
        SignalingClient.getInstance().addRequestHandler("connection",
                new MessageListenerAdapter.ConnectionListener() {

                    @Override
                    public void onConnectionOpened(ServerHandshake serverHandshake) {
                        for (RegisterListener listener : listeners) {
                            // Each listener gets its own posted task, which captures that
                            // listener.
                            ThreadHelper.post(() -> listener
                                    .onRegister(MessageConstant.RETURN_CPDE_SUCCESS, "success"));
                        }
                    }
                });
        SignalingClient.getInstance().addRequestHandler("close", new MessageListenerAdapter.CloseListener() {

            @Override
            public void onConnectionClosed(int code, String reason, boolean remote) {
                for (RegisterListener listener : listeners) {
                    ThreadHelper.post(() -> listener.onRegister(code, reason));
                }
            }
        });

    }

    public void addListener(RegisterListener listener) {
        // Checked by equals, so adding a listener twice still gives one callback per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(RegisterListener listener) {
        listeners.remove(listener);
    }
}
