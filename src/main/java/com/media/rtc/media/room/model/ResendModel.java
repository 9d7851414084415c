/*
 * Mutable holder pairing a payload string with integer state and count.
 */
package com.media.rtc.media.room.model;

public class ResendModel {
    public int state;
    public int count;
    public String data;
}
