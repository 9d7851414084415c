/*
 * Adapts frames pushed through HandleCMCapturer into WebRTC's VideoCapturer interface. The
 * constructor registers the instance as a listener, and onData stores a frame only when the single
 * slot is empty. A timer task started by startCapture wraps the pending NV21 bytes in a
 * VideoFrame, hands it to the observer given to initialize, and empties the slot, so frames that
 * arrive while one is waiting are dropped and the output rate is capped by the timer period.
 * initialize must run before startCapture, and dispose unregisters the listener and ends the
 * timer.
 */
package com.media.rtc.webrtc.capturer;

import android.content.Context;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * describe: video camera.
 **/
public class CMVideoCapturer implements VideoCapturer, CapturerListener {
    private CapturerObserver capturerObserver;
    /**
     * Lives until dispose; stopCapture ends only the frame task, so startCapture can schedule a new
     * one.
     */
    private final Timer timer = new Timer();
    private TimerTask task;

    public static class Data {
        public int orientation;
        public int width;
        public int height;
        public byte[] data;
        public Data(int orientation, int width, int height, byte[] data) {
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /**
     * Single-slot buffer: holds at most one pending frame, filled by onData and cleared by the
     * timer; stop and dispose clear it from other threads, so the timer reads it once.
     */
    private volatile Data data;

    public CMVideoCapturer() throws Exception {
        HandleCMCapturer.instance().addListener(this);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The period is integer milliseconds: framerate 30 gives 1000/30 = 33 ms; framerate 0
        // throws ArithmeticException, and a framerate above 1000 gives 0, which Timer.schedule
        // rejects.
        timer.schedule(task = new TimerTask() {
            @Override
            public void run() {
                Data data = CMVideoCapturer.this.data;
                if (data != null) {
                    VideoFrame.Buffer buffer = new NV21Buffer(data.data,
                            data.width, data.height, null);
                    // The timestamp is taken when the frame is dispatched, not when onData stored
                    // it, and has only millisecond resolution.
                    long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
                    VideoFrame frame = new VideoFrame(buffer, data.orientation, captureTimeNs);
                    CMVideoCapturer.this.capturerObserver.onFrameCaptured(frame);
                    // This drops only this code's reference; an observer that keeps the frame must
                    // have retained it.
                    frame.release();
                    // Emptying the slot after delivery lets onData accept the next frame.
                    CMVideoCapturer.this.data = null;
                }
            }
        }, 0, 1000 / framerate);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (this.task != null) {
            this.task.cancel();
        }
        this.data = null;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {
        HandleCMCapturer.instance().removeListener(this);
        // A cancelled Timer cannot schedule again, so startCapture after dispose throws
        // IllegalStateException.
        this.timer.cancel();
        this.data = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void onData(int orientation, int width, int height, byte[] data) {
        // Only the first frame since the slot was last cleared is kept; later frames are discarded
        // until the timer delivers it.
        if (this.data == null) {
            this.data = new Data(orientation, width, height, data);
        }
    }
}
