/*
 * Callback interface that receives group call state changes as GroupState values.
 */
package com.media.rtc.media.group.listener;

import com.media.rtc.media.group.listener.state.GroupState;

public interface GroupListener {
    void onGroupListener(GroupState groupState);
}
