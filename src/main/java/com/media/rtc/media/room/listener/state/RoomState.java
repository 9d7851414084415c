/*
 * Holds room events as value objects whose fields are final and set once by the constructor.
 * Unlike the call state classes, a room has no Offer or Answer kinds: a session starts with Join
 * and its JoinAck, then produce, consume and process acks, and ends with Leave. Listeners sort the
 * kinds by class, so a new kind needs its own branch there.
 */
package com.media.rtc.media.room.listener.state;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * A room event; each nested kind holds what the module passed to it.
 */
public abstract class RoomState {

    /**
     * Join carries the joining member's id along with its payload string.
     */
    public static class Join extends RoomState {
        public final String clientId;
        public final String data;

        public Join(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    public static class JoinAck extends RoomState {
        public final int code;
        public final String data;

        public JoinAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Producer names only the member who began sending.
     */
    public static class Producer extends RoomState {
        public final String clientId;

        public Producer(String clientId) {
            this.clientId = clientId;
        }
    }

    public static class ProducerAck extends RoomState {
        public final int code;
        public final String data;

        public ProducerAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Every ack kind here shares the same code and data pair.
     */
    public static class ConsumeAck extends RoomState {
        public final int code;
        public final String data;

        public ConsumeAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    public static class ProcessAck extends RoomState {
        public final int code;
        public final String data;

        public ProcessAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Leave keeps who left together with a code and data, as HangUp does in the call modules.
     */
    public static class Leave extends RoomState {
        public final String clientId;
        public final int code;
        public final String data;

        public Leave(String clientId, int code, String data) {
            this.clientId = clientId;
            this.code = code;
            this.data = data;
        }
    }

    /**
     * stream is null when the local peer is handed over.
     */
    public static class Media extends RoomState {
        public final Peer peer;
        public final MediaStream stream;

        public Media(Peer peer, MediaStream stream) {
            this.peer = peer;
            this.stream = stream;
        }
    }
}
