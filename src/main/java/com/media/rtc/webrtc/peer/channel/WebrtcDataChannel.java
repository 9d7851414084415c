/*
 * Owns at most one data channel per instance: init opens it, and dispose closes and frees it.
 */
package com.media.rtc.webrtc.peer.channel;

import app.webrtc.config.Settings;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * The data channel a Peer opens itself.
 */
public class WebrtcDataChannel {
    private DataChannel dataChannel;

    /**
     * Opens the channel labelled SessionConfig.defaultLabel, when data channels are enabled.
     */
    public void init(PeerConnection peerConnection) {
        // With a null connection or the setting off, the field stays null, so dispose later does
        // nothing.
        if (peerConnection == null || !Settings.getInstance().sessionConfig.dataChannelEnabled) {
            return;
        }
        dataChannel = peerConnection.createDataChannel(Settings.getInstance().sessionConfig.defaultLabel, new DataChannel.Init());
        // createDataChannel may return null, and then no observer is registered.
        if (dataChannel != null) {
            dataChannel.registerObserver(new DataChannelObserver(dataChannel));
        }
    }

    public void dispose() {
        // Clearing the field makes a second dispose, or one before init, a no-op.
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel.dispose();
            dataChannel = null;
        }
    }
}
