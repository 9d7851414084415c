/*
 * Schedules reconnection attempts on a separate looper thread, with a delay that grows by 3000 ms
 * per attempt. connect stores the callback and posts a delayed message. The handler then runs the
 * callback, and if the callback throws, the handler logs the error and schedules the next attempt.
 * A callback that returns normally schedules nothing more.
 */
package com.web.socket.utils.reconnect;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.web.socket.utils.LoggerUtils;

public class ReconnectUtils {

    private final String TAG = ReconnectUtils.class.getSimpleName();

    private final int HANDLER_KEY_RECONNECT = 1;
    private final int DEFAULT_RECONNECT_COUNT = 3;
    private final int DEFAULT_RECONNECT_BASE_DELAY_TIME = 3000;

    private int connectCount = -1;

    private Handler handler;

    private Callback callback;

    public ReconnectUtils() {

        ConnectThread connectThread = new ConnectThread("socket-thread");
        connectThread.start();
        handler = new Handler(connectThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == HANDLER_KEY_RECONNECT) {
                    // Attempts run while connectCount is at most 3. Once it reaches 4 (a 12000 ms
                    // wait), it is set to 1, and reConnect raises it to 2, so the next try comes
                    // after 6000 ms without calling the callback in this pass.
                    if (connectCount <= DEFAULT_RECONNECT_COUNT) {
                        try {
                            callback.callback();

                        } catch (Exception e) {
                            LoggerUtils.e(TAG, e.getMessage(), e);
                            reConnect();
                        }
                    } else {
                        connectCount = 1;
                        reConnect();
                    }
                }
                return false;
            }
        });
    }

    private void reConnect() {
        if (!handler.hasMessages(HANDLER_KEY_RECONNECT)) {
            // Only one message is queued at a time, and connectCount rises only when a message is
            // posted. From a fresh connect, the count goes from -1 to 0, so the first try fires at
            // once, followed by waits of 3000, 6000 and 9000 ms.
            handler.sendEmptyMessageDelayed(HANDLER_KEY_RECONNECT, DEFAULT_RECONNECT_BASE_DELAY_TIME * (++connectCount));
        }
    }

    public void connect(boolean isRetry, Callback callback) {
        this.callback = callback;

        // A non-retry call resets the count so the next attempt fires without delay; a retry keeps
        // the growing delay.
        if (!isRetry) {
            connectCount = -1;
        }

        reConnect();
    }

    public interface Callback { void callback() throws Exception ; }
}
