package com.media.rtc.webrtc.utils;

import android.content.Context;
import android.media.AudioManager;

import app.webrtc.config.Settings;

import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.webrtc.MediaConstraints;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Audio device, constraints, speakerphone and recording of the microphone samples to a file.
 */
public class AudioUtils {
    private static final String TAG = "AudioUtils";
    /**
     * The microphone samples are saved as raw PCM under this name in the app's files dir.
     */
    private static final String AUDIO_FILE_NAME = "audio_record.pcm";

    private Context context;
    private AudioManager audioManager;
    private FileOutputStream audioFile;

    private static class Instance {
        /**
         * The holder class builds the instance on the first call to instance(); class loading
         * keeps that single and thread-safe.
         */
        private static final AudioUtils instance = new AudioUtils();
    }

    public static AudioUtils instance() {
        return Instance.instance;
    }

    public void init(Context context) {
        this.context = context;
        // Until init runs, audioManager is null, so the speakerphone calls read false and do
        // nothing.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The module reports the microphone samples to this class, which saves them while recording
     * to file is on.
     */
    public AudioDeviceModule createJavaAudioDevice(Context context) {
        // The callback is bound to this instance; samples that arrive while no file is open are
        // dropped.
        return JavaAudioDeviceModule.builder(context)
                .setSamplesReadyCallback(this::onSamplesReady)
                .createAudioDeviceModule();
    }

    public MediaConstraints getAudioConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        if (Settings.getInstance().audioConfig.disableAgc) {
            // Only a mandatory false is ever added; with disableAgc off the constraints stay
            // empty.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        }
        return constraints;
    }

    public boolean isSpeakerphoneOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public void speakerphone(boolean enabled) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * Starts a new file; does nothing while one is open or before init.
     */
    public synchronized void audioToFileStart() {
        if (audioFile != null || context == null) {
            return;
        }
        try {
            // Opening truncates a file left from an earlier recording; on failure audioFile stays
            // null and a later start can try again.
            audioFile = new FileOutputStream(new File(context.getFilesDir(), AUDIO_FILE_NAME));
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not open audio file", e);
        }
    }

    public synchronized void audioToFileStop() {
        if (audioFile == null) {
            return;
        }
        try {
            audioFile.close();
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not close audio file", e);
        }
        // Cleared even when close failed, so a new recording can start.
        audioFile = null;
    }

    /**
     * Synchronized with start and stop, so a write never runs while the stream is being closed.
     */
    private synchronized void onSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        if (audioFile == null) {
            return;
        }
        try {
            // Raw sample bytes are appended as they come, with no header, so the file holds only
            // PCM.
            audioFile.write(samples.getData());
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Can not write audio file", e);
        }
    }
}
