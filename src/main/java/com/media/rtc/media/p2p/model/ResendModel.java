/*
 * Holds only mutable fields, defaulting to zero counts and null data.
 */
package com.media.rtc.media.p2p.model;

public class ResendModel {
    public int state;
    public int count;
    public String data;
}
