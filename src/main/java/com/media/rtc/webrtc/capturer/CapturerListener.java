/*
 * Callback receiving raw frame bytes with their orientation, width and height.
 */
package com.media.rtc.webrtc.capturer;

public interface CapturerListener {
    void onData(int orientation, int width, int height, byte[] data);
}
