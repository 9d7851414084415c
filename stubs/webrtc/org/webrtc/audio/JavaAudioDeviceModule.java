// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc.audio;

import android.content.Context;

/**
 * No microphone or speaker here, so no samples reach the samples-ready callback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class AudioSamples {
        private final byte[] data;

        public AudioSamples(byte[] data) {
            this.data = data;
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

    /**
     * The context is ignored here; WebRTC's builder needs it to reach the audio system.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    /** The factory keeps its own use of the module, so release ends nothing here. */
    @Override
    public void release() {
    }
}
