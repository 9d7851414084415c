/*
 * Holds one-to-one call events as value objects with final fields, so a held state cannot change.
 * The P2P example tells kinds apart with instanceof: it answers an Offer and ends the call on a
 * Media whose stream is non-null. Kinds it does not name fall back to the class's simple name.
 */
package com.media.rtc.media.p2p.listener.state;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * A one-to-one call event; each nested kind holds what the call passed to it.
 */
public abstract class P2PState {

    public static class Offer extends P2PState {
        public final String clientId;
        public final String data;

        public Offer(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    public static class OfferAck extends P2PState {
        public final int code;
        public final String data;

        public OfferAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Answer carries no fields, unlike the door and group Answer kinds, which name a member.
     */
    public static class Answer extends P2PState {
    }

    public static class AnswerAck extends P2PState {
        public final int code;
        public final String data;

        public AnswerAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * HangUp has no member id, since a one-to-one call has just one other side.
     */
    public static class HangUp extends P2PState {
        public final int code;
        public final String data;

        public HangUp(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * stream is null when only the local peer is handed over.
     */
    public static class Media extends P2PState {
        public final Peer peer;
        public final MediaStream stream;

        public Media(Peer peer, MediaStream stream) {
            this.peer = peer;
            this.stream = stream;
        }
    }
}
