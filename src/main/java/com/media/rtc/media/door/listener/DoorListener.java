/*
 * Single-method callback through which door call state changes arrive as DoorState values.
 */
package com.media.rtc.media.door.listener;

import com.media.rtc.media.door.listener.state.DoorState;

public interface DoorListener {
    public void onDoorListener(DoorState state);
}
