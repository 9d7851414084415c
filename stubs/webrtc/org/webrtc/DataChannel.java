// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A channel is CONNECTING when made, OPEN once its connection is connected, and CLOSED after
 * close() or dispose(); each change is told to the registered observer. No data travels.
 */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Goes straight to CLOSED; the library passes through CLOSING and reports it asynchronously.
     */
    public void close() {
        setState(State.CLOSED);
    }

    public void dispose() {
        setState(State.CLOSED);
        observer = null;
    }

    void open() {
        if (state == State.CONNECTING) {
            setState(State.OPEN);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
