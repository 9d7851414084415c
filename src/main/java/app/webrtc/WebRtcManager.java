/*
 * Sets up the WebRTC library and keeps the peers created with it. The constructor initializes the
 * audio helpers, a shared EGL context and the global PeerConnectionFactory with field trials built
 * from Settings, then builds the factory. createPeer, getPeer and closePeer manage a map of Peer
 * objects by id, and release tears all of it down. Codec, trial and tracing settings are read at
 * construction, so later changes reach only a new instance.
 */
package app.webrtc;

import android.content.Context;
import android.os.Environment;

import app.webrtc.config.Settings;

import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.media.rtc.webrtc.utils.AudioUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;

public class WebRtcManager {
    private static final String TAG = "WebRtcManager";
    private static final String H264_PROFILE = "H264 High";
    private static final String FLEXFEC_TRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String SPS_PPS_TRIAL = "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/WebRTC-RoundRobinPacing/Enabled/";
    private static final String VP8_TRIAL = "WebRTC-IntelVP8/Enabled/";
    private static final String AUDIO_RESAMPLING_TRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    public final EglBase eglBase;
    private final Context context;
    private final Map<String, Peer> peers = new HashMap<>();
    private PeerConnectionFactory factory;

    public WebRtcManager(Context context) {
        AudioUtils.instance().init(context);
        this.eglBase = EglBase.create();
        this.context = context;

        // The trials must be fixed before initialize, which hands them to the native library; the
        // factory is built only afterwards.
        String trials = this.buildFieldTrials();
        LoggerUtils.d(TAG, "Initialize WebRTC. Field trials: " + trials);

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(trials).setEnableInternalTracer(true).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        this.createFactory(new PeerConnectionFactory.Options());
    }

    /**
     * Each trial string ends with "/", so they can simply be concatenated. The VP8 and SPS/PPS
     * trials are always added, while FlexFEC and the resampling trial depend on settings. With
     * both switches off, the result is just the VP8 trial followed by the SPS/PPS trial.
     */
    private String buildFieldTrials() {
        String fieldTrials = "";
        if (Settings.getInstance().videoConfig.enableFlexFec) {
            fieldTrials = fieldTrials + FLEXFEC_TRIAL;
            LoggerUtils.d(TAG, "Enable FlexFEC field trial.");
        }

        fieldTrials = fieldTrials + VP8_TRIAL;
        if (Settings.getInstance().audioConfig.disableAgc) {
            fieldTrials = fieldTrials + AUDIO_RESAMPLING_TRIAL;
            LoggerUtils.d(TAG, "Disable WebRTC AGC field trial.");
        }

        fieldTrials = fieldTrials + SPS_PPS_TRIAL;
        return fieldTrials;
    }

    private void createFactory(PeerConnectionFactory.Options options) {
        // The capture file goes to the root of external storage and starts only when the debug
        // switch is on; release stops it.
        if (Settings.getInstance().debugSettings.enableInternalTracing) {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "webrtc-trace.txt";
            PeerConnectionFactory.startInternalTracingCapture(filePath);
        }

        AudioDeviceModule adm = AudioUtils.instance().createJavaAudioDevice(this.context);
        if (options != null) {
            LoggerUtils.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
        }

        // Only the exact text "H264 High" enables the high profile; the default "H264 Baseline"
        // leaves it off.
        boolean enableH264HighProfile = H264_PROFILE.equals(Settings.getInstance().videoConfig.codecProfile);
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        if (Settings.getInstance().videoConfig.useHardwareCodec) {
            // The hardware codecs share this instance's EGL context, and the false argument leaves
            // the Intel VP8 encoder off.
            encoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), false, enableH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext(), enableH264HighProfile);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory(enableH264HighProfile);
            decoderFactory = new SoftwareVideoDecoderFactory(enableH264HighProfile);
        }

        this.factory = PeerConnectionFactory.builder().
                setOptions(options).
                setAudioDeviceModule(adm).
                setVideoEncoderFactory(encoderFactory).
                setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        LoggerUtils.d(TAG, "Peer connection factory created.");
        // The audio module is released once the factory has been built with it; it is not used
        // again here.
        adm.release();
    }

    public void createPeer(String peerId, PeerConnectionEvents events, List<PeerConnection.IceServer> iceServers) {
        // Calls made after release find the factory null and only log.
        if (factory == null){
            LoggerUtils.e(TAG, "Peerconnection factory is not created");
            return;
        }
        // The map is keyed by the Peer's own id, and an existing entry under that id is replaced
        // without being disposed.
        Peer peer = new Peer(context, peerId, factory, eglBase, events, iceServers);
        peers.put(peer.id, peer);
    }

    public Peer getPeer(String peerId) {
        return this.peers.get(peerId);
    }

    public void closePeer(String peerId) {
        Peer peer = this.getPeer(peerId);
        if (peer != null) {
            peer.dispose();
        }
        // Removal runs even when no peer was found, so an unknown id does nothing beyond the
        // lookup.
        peers.remove(peerId);
    }

    /**
     * The peers are disposed before the factory that created them, and the factory before the EGL
     * context they were given.
     */
    public void release() {
        for (Peer peer : peers.values()) {
            peer.dispose();
        }
        peers.clear();
        if (this.factory != null) {
            // The AEC dump is stopped only if the setting is on at the time release runs.
            if (Settings.getInstance().audioConfig.aecDumpEnabled) {
                this.factory.stopAecDump();
            }
        }

        if (this.factory != null) {
            this.factory.dispose();
            this.factory = null;
        }

        try {
            this.eglBase.release();
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }

        // Tracing is stopped and shut down unconditionally, to match the tracer enabled in the
        // constructor.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
