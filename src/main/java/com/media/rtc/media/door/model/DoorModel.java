/*
 * Flat signaling message for door calls. It carries the type, a response code, a data payload, the
 * call id that ties messages together, and the sender and target client ids.
 */
package com.media.rtc.media.door.model;

import java.util.Arrays;

public class DoorModel {
    /**
     * 消息类型
     */
    public String type;

    /**
     * 响应码
     */
    public int code;

    /**
     * 消息数据
     */
    public String data;

    /**
     * 呼叫记录ID,保证数据唯一性
     */
    public String callId;

    /**
     * 调用客户端ID
     */
    public String clientId;

    /**
     * 呼叫对象
     */
    public String[] clientIds;

    @Override
    public String toString() {
        // clientIds goes through Arrays.toString, so its elements print, or "null" when unset,
        // instead of the array's identity.
        return "DoorModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }
}
