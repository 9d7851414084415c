/*
 * Ties one RTC event log to a file: start opens the file, hands its descriptor to the connection
 * and keeps it, and stop ends the log and closes it. fileDescriptor being non-null marks an active
 * log. That guard turns a repeated start into an error message and a stop without a start into a
 * no-op.
 */
package com.media.rtc.webrtc.utils;

import android.os.ParcelFileDescriptor;

import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;

import org.webrtc.PeerConnection;

/**
 * Writes a connection's RTC event log into a file.
 */
public class RtcEventLog {
    private static final String TAG = "RtcEventLog";
    /**
     * Size cap passed to startRtcEventLog, ten million bytes.
     */
    private static final int OUTPUT_FILE_MAX_BYTES = 10_000_000;
    private final PeerConnection peerConnection;
    private ParcelFileDescriptor fileDescriptor;

    public RtcEventLog(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void start(File outputFile) {
        // A second start while logging keeps the first file and only logs an error.
        if (fileDescriptor != null) {
            LoggerUtils.e(TAG, "RtcEventLog has already started.");
            return;
        }
        try {
            fileDescriptor = ParcelFileDescriptor.open(outputFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not open RtcEventLog file", e);
            return;
        }
        // The descriptor stays owned here, and is closed once the log has stopped.
        if (!peerConnection.startRtcEventLog(fileDescriptor.getFd(), OUTPUT_FILE_MAX_BYTES)) {
            LoggerUtils.e(TAG, "Failed to start RTC event log.");
            // On a refused start the descriptor is closed and cleared, so start can be tried
            // again.
            closeFile();
            return;
        }
        LoggerUtils.d(TAG, "RtcEventLog started.");
    }

    public void stop() {
        // Stop before a successful start, or called twice, returns here.
        if (fileDescriptor == null) {
            return;
        }
        // The log is stopped before its descriptor is closed, so the connection no longer writes
        // to it.
        peerConnection.stopRtcEventLog();
        closeFile();
        LoggerUtils.d(TAG, "RtcEventLog stopped.");
    }

    private void closeFile() {
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not close RtcEventLog file", e);
        }
        fileDescriptor = null;
    }
}
