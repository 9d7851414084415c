package com.media.rtc.media.p2p.constant;

/**
 * Plain string constants for the one-to-one signalling protocol; each request type pairs with a
 * matching "_ack" reply type, and these values must match what the peer sends.
 */
public class P2PCallConstant {
    /**
     * The channel name P2P messages go under; the values below are the type inside each message.
     */
    public static String MEAAGE_TYPE = "p2p:message";
    public static String P2P_MESSAGE_TYPE_OFFER = "offer";
    public static String P2P_MESSAGE_TYPE_OFFER_ACK = "offer_ack";
    public static String P2P_MESSAGE_TYPE_ANSWER = "answer";
    public static String P2P_MESSAGE_TYPE_ANSWER_ACK = "answer_ack";
    public static String P2P_MESSAGE_TYPE_ICE_CANDIDATE = "ice_candidate";
    public static String P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK = "ice_candidate_ack";

    /**
     * Heartbeats have an ack type, while hang_up is listed without an _ack pair.
     */
    public static String P2P_MESSAGE_TYPE_HEARTBEAT = "heartbeat";
    public static String P2P_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack";
    public static String P2P_MESSAGE_TYPE_HANG_UP = "hang_up";

    /**
     * Call states kept as strings, separate from the message types above.
     */
    public static String CALL_STATE_CALLING = "calling";
    /**
     * A call state, not a message type; do not compare it with the type field.
     */
    public static String CALL_STATE_CONNECT = "connect";
}
