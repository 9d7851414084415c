/*
 * Picks and builds the video source for a call from the shared Settings video config: a custom
 * capturer when the file setting is "custom", a file-backed capturer for any other non-null value,
 * and otherwise a device camera through the Camera2 or Camera1 enumerator. The camera search
 * prefers a front-facing device and then tries the rest. Every failure is logged and reported as a
 * null return, so callers must check the result for null.
 */
package com.media.rtc.webrtc.utils;

import android.content.Context;

import app.webrtc.config.Settings;

import com.media.rtc.webrtc.capturer.CMVideoCapturer;
import com.web.socket.utils.LoggerUtils;

import java.io.IOException;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;

public class VideoCapturerUtils {

    private static final String TAG = "VideoCapturerUtils";

    public static VideoCapturer createVideoCapturer(Context context) {
        VideoCapturer videoCapturer = null;
        String videoFileAsCamera = Settings.getInstance().videoConfig.videoFileAsCamera;
        // "custom" is tested before the null check, so that exact value is never passed to
        // FileVideoCapturer as a path.
        if ("custom".equals(videoFileAsCamera)) {
            try {
                videoCapturer = new CMVideoCapturer();
            } catch (Exception e) {
                LoggerUtils.e("Failed to open video custom for emulated camera");
                return null;
            }
        } else if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera);
            } catch (IOException e) {
                LoggerUtils.e("Failed to open video file for emulated camera");
                return null;
            }
        } else if (useCamera2(context)) {
            // With Camera2 chosen but texture capture off, this returns null instead of falling
            // back to Camera1.
            if (!Settings.getInstance().videoConfig.captureToTexture) {
                LoggerUtils.e("Camera2 only supports capturing to texture. Either disable Camera2 or enable capturing to texture in the options.");
                return null;
            }
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(Settings.getInstance().videoConfig.captureToTexture));
        }
        // Only the camera branches can reach here with null, when no device yields a capturer; the
        // custom and file branches either set a capturer or have already returned.
        if (videoCapturer == null) {
            LoggerUtils.e("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    private static boolean useCamera2(Context context) {
        return Camera2Enumerator.isSupported(context) && Settings.getInstance().videoConfig.useCamera2;
    }

    /**
     *  create capture
     *
     * @param enumerator camera enumerator
     * @return video capture
     */
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Runs two passes over the same device list: front-facing devices first, then all others.
        // Each pass returns the first non-null capturer, created with no event handler. With no
        // devices, or when every createCapturer returns null, the result is null.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private static VideoCapturer createScreenCapturer() {
        return null;
    }
}
