/*
 * String constants for room signalling: one message type value plus pairs of request names, where
 * each acknowledgement name is its request name with the suffix _ack. The fields are public static
 * and non-final, so any code holding the class can reassign them.
 */
package com.media.rtc.media.room.constant;

/**
 * describe: Room call Constant.
 **/
public class RoomCallConstant {
    public static String MEAAGE_TYPE = "room:message";
    public static String ROOM_MESSAGE_TYPE_JOIN = "join";
    public static String ROOM_MESSAGE_TYPE_JOIN_ACK = "join_ack";

    public static String ROOM_MESSAGE_TYPE_LEAVE = "leave";
    public static String ROOM_MESSAGE_TYPE_LEAVE_ACK = "leave_ack";

    public static String ROOM_MESSAGE_TYPE_PRODUCER = "producer";
    public static String ROOM_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack";

    public static String ROOM_MESSAGE_TYPE_CONSUME = "consume";
    public static String ROOM_MESSAGE_TYPE_CONSUME_ACK = "consume_ack";

    public static String ROOM_MESSAGE_TYPE_PROCESS = "process";
    public static String ROOM_MESSAGE_TYPE_PROCESS_ACK = "process_ack";

    public static String ROOM_MESSAGE_TYPE_HEARTBEAT = "heartbeat";
    public static String ROOM_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack";
}
