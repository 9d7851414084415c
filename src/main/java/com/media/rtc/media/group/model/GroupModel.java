/*
 * Group signalling message holder with the type, the result code, the payload, the call and client
 * ids, and the member ids. toString prints every field and formats the id array with
 * Arrays.toString.
 */
package com.media.rtc.media.group.model;

import java.util.Arrays;

public class GroupModel {
    //消息类型
    public String type;
    //返回码
    public int code;
    //信令消息描述
    public String data;
    public String callId;
    public String clientId;
    //群成员id
    public String[] clientIds;

    @Override
    public String toString() {
        return "GroupModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }
}
