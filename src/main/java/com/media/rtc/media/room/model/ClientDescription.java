/*
 * Mutable holder with one public integer for media state.
 */
package com.media.rtc.media.room.model;

/**
 * describe:流描述
 **/
public class ClientDescription {
    public int mediaState;
}
