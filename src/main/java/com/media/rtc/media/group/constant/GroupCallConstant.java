/*
 * Holds the string constants for group-call signalling: the name of the message channel, the
 * message type names, and the call state names. Each request type has a matching acknowledgement
 * type with an "_ack" suffix, except hang-up. The fields are public, static and not final, so any
 * class can reassign a value that every reader then shares.
 */
package com.media.rtc.media.group.constant;

public class GroupCallConstant {
    public static String MEAAGE_TYPE = "group:message";
    public static String GROUP_MESSAGE_TYPE_OFFER = "offer";
    public static String GROUP_MESSAGE_TYPE_OFFER_ACK = "offer_ack";
    public static String GROUP_MESSAGE_TYPE_ANSWER = "answer";
    public static String GROUP_MESSAGE_TYPE_ANSWER_ACK = "answer_ack";
    public static String GROUP_MESSAGE_TYPE_PRODUCER = "producer";
    public static String GROUP_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack";
    public static String GROUP_MESSAGE_TYPE_CONSUME = "consume";
    public static String GROUP_MESSAGE_TYPE_CONSUME_ACK = "consume_ack";

    public static String GROUP_MESSAGE_TYPE_PROCESS = "process";
    public static String GROUP_MESSAGE_TYPE_PROCESS_ACK = "process_ack";

    public static String GROUP_MESSAGE_TYPE_HEARTBEAT = "heartbeat";
    public static String GROUP_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack";
    public static String GROUP_MESSAGE_TYPE_HANG_UP = "hang_up";

    public static String CALL_STATE_CALLING = "calling";
    public static String CALL_STATE_CONNECT = "connect";


}
