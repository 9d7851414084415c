package com.media.rtc.webrtc.peer.channel;

import com.web.socket.utils.LoggerUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

/**
 * Logs the state changes of one data channel and each message it receives, as text.
 */
public class DataChannelObserver implements DataChannel.Observer {
    private static final String TAG = "DataChannelObserver";
    /**
     * Used to label log lines and to read the channel's state.
     */
    private final DataChannel dataChannel;

    public DataChannelObserver(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    @Override
    public void onStateChange() {
        LoggerUtils.d(TAG, "Data channel " + dataChannel.label() + " state: " + dataChannel.state());
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // The buffer is read from a duplicate, so its position is left as it was.
        ByteBuffer data = buffer.data.duplicate();
        // Only the bytes between the buffer's position and limit are copied.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // Binary messages are decoded as UTF-8 too, so invalid bytes show as replacement
        // characters.
        LoggerUtils.d(TAG, "Data channel " + dataChannel.label() + " message: " + new String(bytes, StandardCharsets.UTF_8));
    }
}
