/*
 * Mutable message record carrying a type, numeric code, payload string, room id and either one
 * client id or an array of them; all fields are public with no validation.
 */
package com.media.rtc.media.room.model;

import java.util.Arrays;

/**
 * describe: Room model.
 **/
public class RoomModel {
    public String type;
    public int code;
    public String data;
    public String roomId;
    public String clientId;
    public String[] clientIds;

    /**
     * Arrays.toString prints clientIds element by element and prints null when the array is null.
     */
    @Override
    public String toString() {
        return "RoomModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", roomId='" + roomId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }
}
