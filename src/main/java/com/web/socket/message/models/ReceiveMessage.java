/*
 * Plain holder for an incoming message: id, numeric type, method name and data kept as a raw
 * string; toString quotes each string field.
 */
package com.web.socket.message.models;

public class ReceiveMessage {

    public String id;
    public int type;
    public String method;
    public String data;

    @Override
    public String toString() {
        return "ReceiveMessage{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", method='" + method + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
