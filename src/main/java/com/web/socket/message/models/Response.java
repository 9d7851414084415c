/*
 * Holds a Timer together with an AckCallback; both public fields are set by the constructor and
 * can be reassigned.
 */
package com.web.socket.message.models;

import app.signal.listener.MessageListenerAdapter;

import java.util.Timer;

public class Response {

    public Timer timer;
    public MessageListenerAdapter.AckCallback ack;

    public Response(Timer timer, MessageListenerAdapter.AckCallback ack) {
        this.timer = timer;
        this.ack = ack;
    }
}
