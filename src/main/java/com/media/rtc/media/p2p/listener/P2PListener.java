package com.media.rtc.media.p2p.listener;

import com.media.rtc.media.p2p.listener.state.P2PState;

/**
 * Callback for one-to-one call state changes, delivered as a P2PState.
 */
public interface P2PListener {
    /**
     * Gets every state event; tell the kinds apart with instanceof, as the example does.
     */
    void onP2PListener(P2PState p2PState);
}
