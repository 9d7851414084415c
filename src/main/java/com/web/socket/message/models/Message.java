package com.web.socket.message.models;

/**
 * A request or response handed to the handlers: the message id (null for notifications) and its
 * raw data string.
 */
public class Message {

    public String id;
    public String data;

    public Message(String id, String data) {
        this.id = id;
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints both fields in full, raw data included.
        return "Message{" +
                "id='" + id + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
