/*
 * Holds a sender's media state as a bare int, with no accessors.
 */
package com.media.rtc.media.door.model;

public class ClientDescription {
    /**
     * 发送者媒体状态
     */
    public int mediaState;
}
