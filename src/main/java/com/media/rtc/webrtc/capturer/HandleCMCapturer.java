/*
 * Shared fan-out point for raw camera frames. A singleton, created when the holder class first
 * loads, keeps a list of listeners and forwards each onData call to every registered listener in
 * registration order.
 */
package com.media.rtc.webrtc.capturer;

import java.util.ArrayList;
import java.util.List;

/**
 * describe: Handle camera capture.
 **/
public class HandleCMCapturer {

    private final List<CapturerListener> listeners = new ArrayList<>();

    public static class Instance {
        private static final HandleCMCapturer instance = new HandleCMCapturer();

        private Instance() {}
    }

    public static HandleCMCapturer instance() {
        return Instance.instance;
    }

    public void addListener(CapturerListener listener) {
        // The contains check, which uses equals, keeps each listener registered at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CapturerListener listener) {
        listeners.remove(listener);
    }

    public void onData(int orientation, int width, int height, byte[] data) {
        // Listeners must not be added or removed while this loop runs, or the ArrayList iterator
        // throws ConcurrentModificationException.
        for (CapturerListener listener : listeners) {
            listener.onData(orientation, width, height ,data);
        }
    }

}
