/*
 * Holder that pairs a client id with an app data string.
 */
package com.media.rtc.media.model;

public class CallState {
    public String clientId;
    public String appData;
}
