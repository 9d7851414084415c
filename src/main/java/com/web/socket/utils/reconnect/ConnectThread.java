package com.web.socket.utils.reconnect;

import android.os.HandlerThread;

/**
 * The looper thread on which ReconnectUtils runs its connect attempts.
 */
public class ConnectThread extends HandlerThread {

    public ConnectThread(String name) {
        // The name is the thread's name; start must run before its looper can be used.
        super(name);
    }
}
