/*
 * Per-client holder that carries only a media state integer.
 */
package com.media.rtc.media.group.model;

public class ClientDescription {
    /**
     * 媒体状态
     */
    public int mediaState;
}
