/*
 * Single-method callback that receives a RoomState value from room code.
 */
package com.media.rtc.media.room.listener;

import com.media.rtc.media.room.listener.state.RoomState;

/**
 * describe: Room listener.
 **/
public interface RoomListener {
    void onRoomListener(RoomState state);
}
