// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

/**
 * No microphone or speaker here. What the microphone would record is handed in through
 * deliverRecordedSamples, which belongs to the stand-in only, and goes to the samples-ready
 * callback on the calling thread.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;

        private Builder() {
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    private final SamplesReadyCallback samplesReadyCallback;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** Stand-in only: 16-bit PCM, mono, 48 kHz, as if the microphone had recorded it. */
    public void deliverRecordedSamples(byte[] data) {
        if (samplesReadyCallback != null) {
            samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                    new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, data));
        }
    }

    /** The factory keeps its own use of the module, so release ends nothing here. */
    @Override
    public void release() {
    }
}
