/*
 * Holds one outgoing payload with its send state and its resend count.
 */
package com.media.rtc.media.door.model;

public class ResendModel {
    /**
     * 发送状态
     */
    public int state;

    /**
     * 重发次数
     */
    public int count;

    /**
     * 发送数据
     */
    public String data;
}
