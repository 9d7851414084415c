/*
 * String constants shared by the door call signaling. MEAAGE_TYPE is the channel tag. The
 * DOOR_MESSAGE_TYPE_* values name the message kinds, mostly as request and _ack pairs. The
 * CALL_STATE_* values name call phases.
 */
package com.media.rtc.media.door.constant;

/**
 * hang_up is the only message type here without a matching _ack constant. The fields are static
 * but not final, so they are read as plain static fields.
 */
public class DoorCallConstant {
    /**
     * 类型数据类型
     */
    public static String MEAAGE_TYPE = "door:message";

    /**
     * 消息类型offer
     */
    public static String DOOR_MESSAGE_TYPE_OFFER = "offer";

    /**
     * 消息类型: offer_ack
     */
    public static String DOOR_MESSAGE_TYPE_OFFER_ACK = "offer_ack";

    /**
     * 消息类型: answer
     */
    public static String DOOR_MESSAGE_TYPE_ANSWER = "answer";

    /**
     * 消息类型: answer_ack
     */
    public static String DOOR_MESSAGE_TYPE_ANSWER_ACK = "answer_ack";

    /**
     * 消息类型: producer
     */
    public static String DOOR_MESSAGE_TYPE_PRODUCER = "producer";

    /**
     * 消息类型: producer_ack
     */
    public static String DOOR_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack";

    /**
     * 消息类型: consume
     */
    public static String DOOR_MESSAGE_TYPE_CONSUME = "consume";

    /**
     * 消息类型: consume_ack
     */
    public static String DOOR_MESSAGE_TYPE_CONSUME_ACK = "consume_ack";

    /**
     * 消息类型: process
     */
    public static String DOOR_MESSAGE_TYPE_PROCESS = "process";

    /**
     * 消息类型: process_ack
     */
    public static String DOOR_MESSAGE_TYPE_PROCESS_ACK = "process_ack";

    /**
     * 消息类型: 心跳heartbeat
     */
    public static String DOOR_MESSAGE_TYPE_HEARTBEAT = "heartbeat";

    /**
     * 消息类型heartbeat_ack
     */
    public static String DOOR_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack";

    /**
     * 消息类型hang_up
     */
    public static String DOOR_MESSAGE_TYPE_HANG_UP = "hang_up";

    /**
     * 呼叫状态:正在呼叫
     */
    public static String CALL_STATE_CALLING = "calling";

    /**
     * 呼叫状态: 连接建立
     */
    public static String CALL_STATE_CONNECT = "connect";
}
