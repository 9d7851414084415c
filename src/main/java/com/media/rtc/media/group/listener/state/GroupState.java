/*
 * Holds group call events as value objects whose fields are final and assigned once, so a received
 * state stays fixed. Its kinds and fields mirror the door module's states one for one, yet the two
 * are separate types, so a listener for one never receives the other. Listeners sort the kinds by
 * class, so adding one means adding a branch where they are handled.
 */
package com.media.rtc.media.group.listener.state;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * A group call event; each nested kind holds what the module passed to it.
 */
public abstract class GroupState {

    /**
     * Offer pairs the sending member's id with the payload string it came with.
     */
    public static class Offer extends GroupState {
        public final String clientId;
        public final String data;

        public Offer(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    /**
     * Ack kinds pair a reply code with its data string.
     */
    public static class OfferAck extends GroupState {
        public final int code;
        public final String data;

        public OfferAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Answer carries just the answering member's id.
     */
    public static class Answer extends GroupState {
        public final String clientId;

        public Answer(String clientId) {
            this.clientId = clientId;
        }
    }

    public static class AnswerAck extends GroupState {
        public final int code;
        public final String data;

        public AnswerAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Producer carries only the id of the member who started sending.
     */
    public static class Producer extends GroupState {
        public final String clientId;

        public Producer(String clientId) {
            this.clientId = clientId;
        }
    }

    public static class ProducerAck extends GroupState {
        public final int code;
        public final String data;

        public ProducerAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    public static class ConsumeAck extends GroupState {
        public final int code;
        public final String data;

        public ConsumeAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * ProcessAck has the same code-and-data shape as the other acks.
     */
    public static class ProcessAck extends GroupState {
        public final int code;
        public final String data;

        public ProcessAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * HangUp keeps which member ended it, alongside the code and data.
     */
    public static class HangUp extends GroupState {
        public final String clientId;
        public final int code;
        public final String data;

        public HangUp(String clientId, int code, String data) {
            this.clientId = clientId;
            this.code = code;
            this.data = data;
        }
    }

    /**
     * stream is null when the local peer is handed over.
     */
    public static class Media extends GroupState {
        public final Peer peer;
        public final MediaStream stream;

        public Media(Peer peer, MediaStream stream) {
            this.peer = peer;
            this.stream = stream;
        }
    }
}
