/*
 * Mutable holder that pairs a payload with a state and a count.
 */
package com.media.rtc.media.group.model;

public class ResendModel {
    public int state;

    public String data;
    public int count;
}
