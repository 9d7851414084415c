/*
 * Wraps one WebRTC PeerConnection for a call with a single remote peer. The constructor builds the
 * connection with a fixed configuration, and createLocalTrack adds a microphone track and, for
 * video calls, a camera track. createOffer or createAnswer, together with setRemoteDescription,
 * drive the SDP exchange through the inner SDPObserver. Most controls that toggle tracks or drive
 * signaling post their work onto the shared ExecutorSingleton executor, and PCObserver forwards
 * connection, ICE and stream events to the PeerConnectionEvents listener. Remote ICE candidates
 * are queued until the descriptions are in place and then drained; dispose releases capture,
 * tracks, data channel, connection, event log and stats timer.
 */
package com.media.rtc.webrtc.peer;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import app.webrtc.ExecutorSingleton;
import app.webrtc.config.Settings;

import com.media.rtc.webrtc.peer.channel.DataChannelObserver;
import com.media.rtc.webrtc.peer.channel.WebrtcDataChannel;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.media.rtc.webrtc.utils.AudioUtils;
import com.media.rtc.webrtc.utils.RtcEventLog;
import com.media.rtc.webrtc.utils.SDPUtils;
import com.media.rtc.webrtc.utils.VideoCapturerUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class Peer {

    /**
     * Compared with MediaStreamTrack.kind() in findVideoSender to pick out the sender that carries
     * the local video track.
     */
    public static final String VIDEO_TRACK_TYPE = "video";

    private static final String TAG = "Peer";
    /**
     * Multiplier from the kbps values in settings to the bps that RtpParameters.Encoding expects,
     * so 1500 kbps becomes 1,500,000 bps.
     */
    private static final int BPS_IN_KBPS = 1000;
    /**
     * One timer thread drives periodic stats. Disabling stats or calling dispose cancels it, and a
     * cancelled java.util.Timer accepts no new tasks.
     */
    private final Timer statsTimer;
    private final Context appContext;
    /**
     * Shared EGL context; the capture thread in createLocalTrack is created on it.
     */
    public final EglBase eglBase;

    private final PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;

    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;

    private final PeerConnectionEvents events;
    private boolean videoCall;
    /**
     * Stays null unless the debug setting enables event logging at construction; dispose stops it.
     */
    private RtcEventLog rtcEventLog;
    /**
     * Set to true by createOffer and to false by createAnswer, and false by default. onSetSuccess
     * reads it to tell which side of the exchange just completed.
     */
    private boolean isInitiator;
    private final WebrtcDataChannel webrtcDataChannel;
    private VideoCapturer videoCapturer;
    private final PCObserver pcObserver = new PCObserver();
    /**
     * The same observer receives both create and set results, so its onSetSuccess fires for local
     * and remote descriptions alike.
     */
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * Filled in by findVideoSender after the video track is added. It stays null in audio-only
     * calls, which makes setVideoMaxBitrate return early.
     */
    private RtpSender localVideoSender;
    /**
     * Remote candidates wait here until the descriptions are set; drainCandidates ends the queue.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Also used as the stream label for every local track added in createLocalTrack.
     */
    public String id;

    public Peer(Context appContext, String id, PeerConnectionFactory factory, EglBase eglBase,
                PeerConnectionEvents events, List<PeerConnection.IceServer> iceServers) {
        // Assumed to be a video call until createLocalTrack records the real choice. The offer and
        // answer constraints and the SDP rewrite read this flag.
        this.videoCall = true;
        this.statsTimer = new Timer();
        this.appContext = appContext;
        this.id = id;
        this.factory = factory;
        this.eglBase = eglBase;
        this.events = events;

        // TCP candidates are disabled, all media shares one bundled transport with RTCP muxed,
        // gathering continues after the first round, and Unified Plan semantics make transceivers
        // the model that getRemote*Track relies on.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.RSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // peerConnection becomes null only in dispose, and the posted tasks check for that before
        // using it.
        this.peerConnection = factory.createPeerConnection(rtcConfig, this.pcObserver);
        // The event log, when enabled, covers the connection from its start.
        maybeCreateAndStartRtcEventLog();

        this.webrtcDataChannel = new WebrtcDataChannel();
        webrtcDataChannel.init(peerConnection);

        LoggerUtils.d(TAG, "Create peer connection.");
        // A static call, so the native info-level logging applies to the whole process and not
        // only to this connection.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);

        // When enabled, audio-processing diagnostics are written to Download/audio.aecdump on
        // external storage. The file is created or truncated at each start, and a failure to open
        // it is only logged.
        if (Settings.getInstance().audioConfig.aecDumpEnabled) {
            ParcelFileDescriptor aecDumpFileDescriptor;
            try {
                aecDumpFileDescriptor = ParcelFileDescriptor.open(
                        new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Download/audio.aecdump"),
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                // detachFd hands the raw descriptor to the factory, so the ParcelFileDescriptor
                // wrapper no longer owns it.
                factory.startAecDump(aecDumpFileDescriptor.detachFd(), -1);
            } catch (IOException e) {
                LoggerUtils.e(TAG, "Can not open aecdump file", e);
            }
        }

        LoggerUtils.d(TAG, "Peer connection created.");
    }

    private File createRtcEventLogOutputFile() {
        // The "hh" pattern is a 12-hour field, so captures at 2 AM and at 2 PM both format the
        // hour as "02".
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmm_ss", Locale.getDefault());
        Date date = new Date();
        String outputFileName = "event_log_" + dateFormat.format(date) + ".log";
        // Written to app-private internal storage, so no storage permission is involved.
        return new File(appContext.getFilesDir(), outputFileName);
    }

    private void maybeCreateAndStartRtcEventLog() {
        // Guards the case where createPeerConnection returned null. In that case no log is started
        // even if the setting is on.
        if (peerConnection == null) {
            return;
        }
        if (!Settings.getInstance().debugSettings.rtcEventLogEnabled) {
            LoggerUtils.d(TAG, "RtcEventLog is disabled.");
            return;
        }
        rtcEventLog = new RtcEventLog(peerConnection);
        rtcEventLog.start(createRtcEventLogOutputFile());
    }

    private void getStats() {
        if (peerConnection == null) {
            return;
        }
        // The legacy getStats call with a null track asks for reports on the whole connection. The
        // reports go to the listener without being posted to the executor.
        boolean success = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                events.onPeerConnectionStatsReady(Peer.this, reports);
            }
        }, null);
        if (!success) {
            // A false return means the request was not accepted, and the observer will not be
            // called for this round.
            LoggerUtils.e(TAG, "getStats() returns false!");
        }
    }

    private void switchCameraInternal() {
        // Only camera capturers can switch. For other capturer types, such as screen capture, the
        // call is logged and ignored.
        if (this.videoCapturer instanceof CameraVideoCapturer) {
            if (!this.videoCall) {
                LoggerUtils.e(TAG, "Failed to switch camera.");
                return;
            }
            LoggerUtils.d(TAG, "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) this.videoCapturer;
            // A null handler means the result of the switch is not reported back.
            cameraVideoCapturer.switchCamera(null);
        } else {
            LoggerUtils.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Adds every queued candidate, then sets the queue to null. That makes addRemoteIceCandidate
     * pass later candidates straight to the connection, and a second call does nothing. For
     * example, three candidates that arrive before the answer are held, added here in arrival
     * order, and the fourth goes in directly.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            LoggerUtils.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Runs on the caller's thread rather than the executor. It needs a live connection because
     * peerConnection is used without a null check. Tracks added here are carried in the next offer
     * or answer, so it belongs before createOffer or createAnswer.
     */
    public void createLocalTrack(boolean videoCall) {
        this.videoCall = videoCall;
        // A random UUID with its dashes removed gives a 32-character hex track id.
        String audioTrackID = UUID.randomUUID().toString().replace("-", "");

        audioSource = factory.createAudioSource(AudioUtils.instance().getAudioConstraints());
        // These are static, process-wide flags that select WebRTC's own echo canceller and noise
        // suppressor rather than the platform ones.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        localAudioTrack = factory.createAudioTrack(audioTrackID, audioSource);
        localAudioTrack.setEnabled(true);
        // Audio and video share one stream label equal to the peer id, so the remote side sees
        // them as a single stream.
        List<String> mediaStreamLabels = Collections.singletonList(this.id);
        peerConnection.addTrack(localAudioTrack, mediaStreamLabels);
        // Starts the audio-to-file recording; dispose makes the matching audioToFileStop call.
        AudioUtils.instance().audioToFileStart();

        if (videoCall) {
            this.videoCapturer = VideoCapturerUtils.createVideoCapturer(this.appContext);

            String videoTrackID = UUID.randomUUID().toString().replace("-", "");
            // The capture thread works on the shared EGL context, so captured frames live as
            // textures in that context.
            this.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            // The screencast flag lets the source treat frames as screen content when the capturer
            // reports it.
            videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.initialize(surfaceTextureHelper, this.appContext, videoSource.getCapturerObserver());

            // Width, height and frame rate are read from Settings at this moment. startVideoSource
            // reads them again, so later setting changes apply on restart.
            videoCapturer.startCapture(Settings.getInstance().videoConfig.getResolutionSize().getWidth(), Settings.getInstance().videoConfig.getResolutionSize().getHeight(), Settings.getInstance().videoConfig.frameRate);

            localVideoTrack = factory.createVideoTrack(videoTrackID, videoSource);
            localVideoTrack.setEnabled(true);
            peerConnection.addTrack(localVideoTrack, mediaStreamLabels);
        }

        // Has to follow addTrack, because the video sender exists only once the video track has
        // been added.
        if (videoCall) {
            findVideoSender();
        }
    }

    /**
     * Does nothing for audio-only calls or before createLocalTrack, because no local video track
     * exists yet.
     */
    public void setLocalSink(VideoSink videoSink) {
        if (localVideoTrack != null) {
            localVideoTrack.addSink(videoSink);
        }
    }

    /**
     * enable get peer connection stats events
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        // The first stats request fires immediately (delay 0) and then every periodMs. Each tick
        // only posts getStats onto the executor, so the timer thread never touches the connection.
        if (enable) {
            try {
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ExecutorSingleton.getInstance().executor.execute(() -> getStats());
                    }
                }, 0, periodMs);
            } catch (Exception e) {
                // Scheduling after the timer was cancelled throws IllegalStateException, and a
                // periodMs of zero or less throws IllegalArgumentException. Both end up here and
                // are only logged.
                LoggerUtils.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            statsTimer.cancel();
        }
    }

    public boolean isMicrophoneMute() {
        if (localAudioTrack != null) {
            // Muted means the local audio track is disabled. With no track yet, the method reports
            // not muted.
            return !localAudioTrack.enabled();
        }
        return false;
    }

    public void microphoneMute(final boolean enable) {
        // The change is posted to the executor, so a call to isMicrophoneMute right afterwards can
        // still see the old state.
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        });
    }

    public boolean isSpeakerphone() {
        return AudioUtils.instance().isSpeakerphoneOn();
    }

    public void speakerphone(boolean enabled) {
        ExecutorSingleton.getInstance().executor.execute(() -> AudioUtils.instance().speakerphone(enabled));
    }

    public boolean isVideoEnabled() {
        if (localVideoTrack != null) {
            // Returns false when no video track exists, as in audio-only calls or before
            // createLocalTrack.
            return localVideoTrack.enabled();
        }
        return false;
    }

    public void videoEnabled(final boolean enabled) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * Stops frames but keeps the capturer and its track. startVideoSource can resume capture,
     * unlike dispose, which releases the capturer. An interruption here is printed and ignored.
     */
    public void stopVideoSource() {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (videoCapturer != null) {
                LoggerUtils.d(TAG, "Stop video source.");
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void startVideoSource() {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (videoCapturer != null) {
                LoggerUtils.d(TAG, "Restart video source.");
                videoCapturer.startCapture(Settings.getInstance().videoConfig.getResolutionSize().getWidth(), Settings.getInstance().videoConfig.getResolutionSize().getHeight(), Settings.getInstance().videoConfig.frameRate);
            }
        });
    }

    public void switchCamera() {
        ExecutorSingleton.getInstance().executor.execute(this::switchCameraInternal);
    }

    /**
     * Remote tracks are only set once onAddStream has run; until then this does nothing.
     */
    public void setRemoteAudioEnabled(final boolean enabled) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enabled);
            }
        });
    }

    public void setRemoteVideoEnabled(final boolean enabled) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * Marks this side as the initiator before the offer is created. Audio reception is always
     * requested, and video reception follows videoCall, so an audio-only peer offers "false". The
     * offer arrives in SDPObserver.onCreateSuccess.
     */
    public void createOffer() {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC Create OFFER");
                isInitiator = true;
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createOffer(sdpObserver, constraints);
            }
        });
    }

    /**
     * Per WebRTC rules, an answer can only be created once the remote offer has been set through
     * setRemoteDescription. The result takes the same path as an offer through onCreateSuccess.
     */
    public void createAnswer() {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC create ANSWER");
                isInitiator = false;
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createAnswer(sdpObserver, constraints);
            }
        });
    }

    /**
     * While the queue exists, candidates are held because the descriptions may not be ready to
     * accept them. After drainCandidates has set the queue to null, they are added at once.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Draining first puts any candidates still in the queue on the connection before the removal
     * is applied, and it ends queuing for later arrivals.
     */
    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            drainCandidates();
            peerConnection.removeIceCandidates(candidates);
        });
    }

    /**
     * Completion arrives in SDPObserver.onSetSuccess, where isInitiator decides whether candidates
     * are drained now or after the local answer is set.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        });
    }

    /**
     * Returns the first receiver track that is video in transceiver order, or null if there is
     * none. It uses peerConnection directly, so calling it after dispose fails.
     */
    public VideoTrack getRemoteVideoTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    /**
     * Same scan as getRemoteVideoTrack, but for audio. onAddStream uses it to pick the remote
     * audio track.
     */
    public AudioTrack getRemoteAudioTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof AudioTrack) {
                return (AudioTrack) track;
            }
        }
        return null;
    }

    /**
     * Keeps the last sender whose track kind is "video". Senders without a track are skipped, so
     * localVideoSender stays unchanged if none qualifies.
     */
    public void findVideoSender() {
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals(VIDEO_TRACK_TYPE)) {
                    LoggerUtils.d(TAG, "Found video sender.");
                    localVideoSender = sender;
                }
            }
        }
    }

    // Sets the maximum allowed video bitrate on every encoding of the local video sender.
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        ExecutorSingleton.getInstance().executor.execute(() -> {
            if (peerConnection == null || localVideoSender == null) {
                return;
            }
            LoggerUtils.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);
            if (localVideoSender == null) {
                LoggerUtils.w(TAG, "Sender is not ready.");
                return;
            }

            // getParameters returns a snapshot. Its encodings list is empty until negotiation has
            // set up the sender, and in that case the cap is skipped rather than retried.
            RtpParameters parameters = localVideoSender.getParameters();
            if (parameters.encodings.size() == 0) {
                LoggerUtils.w(TAG, "RtpParameters are not ready.");
                return;
            }

            // Every encoding gets the same cap. For example, 800 kbps sets maxBitrateBps to
            // 800,000 on each one, and the snapshot has to be written back through setParameters
            // to take effect.
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Null value means no limit.
                encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
            }
            // A false return is only logged, and the final log line still reports the requested
            // value.
            if (!localVideoSender.setParameters(parameters)) {
                LoggerUtils.e(TAG, "RtpSender.setParameters failed.");
            }
            LoggerUtils.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
        });
    }

    /**
     * Close PeerConnection.
     */
    public void dispose() {
        // Runs on the caller's thread, not the executor. Sources and the capturer are released
        // first, then the tracks, texture helper and recording, and the connection near the end,
        // with the event log stopped after it.
        LoggerUtils.d(TAG, "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        LoggerUtils.d(TAG, "Stopping capture.");
        if (videoCapturer != null) {
            try {
                // An interruption while stopping capture is rethrown as a RuntimeException, which
                // ends dispose before the remaining resources are released.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        LoggerUtils.d(TAG, "Closing video source.");
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        try {
            // Track disposal errors are logged and swallowed so that the rest of the cleanup still
            // runs.
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        try {
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        AudioUtils.instance().audioToFileStop();
        LoggerUtils.d(TAG, "Closing peer connection.");
        // The data channel wrapper is disposed before the connection it was bound to in the
        // constructor.
        webrtcDataChannel.dispose();
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (rtcEventLog != null) {
            rtcEventLog.stop();
            rtcEventLog = null;
        }
        // After this, enableStatsEvents(true) can no longer schedule anything; it only logs the
        // exception.
        statsTimer.cancel();
    }

    /**
     * Receives WebRTC connection callbacks. Most of them post to the executor before calling the
     * listener, and onAddStream calls the listener directly on the callback thread.
     */
    public class PCObserver implements PeerConnection.Observer {
        private PCObserver() {}

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Candidates with a loopback address (a field starting "127.0", or "::1") are dropped
            // here and never reach the signaling layer. Fields are matched with their leading
            // space, so an address that only contains those characters is kept.
            if (candidate.sdp.contains(" 127.0") || candidate.sdp.contains(" ::1 ")) {
                return;
            }
            // Only candidates that passed the loopback filter are forwarded to the signaling side
            // through the listener.
            ExecutorSingleton.getInstance().executor.execute(() -> {
                events.onIceCandidate(Peer.this, candidate);
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            ExecutorSingleton.getInstance().executor.execute(() -> {
                events.onIceCandidatesRemoved(Peer.this, candidates);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            LoggerUtils.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only CONNECTED and DISCONNECTED reach the listener. FAILED is logged, and every
            // other ICE state is ignored apart from the log line.
            ExecutorSingleton.getInstance().executor.execute(() -> {
                LoggerUtils.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            // Tracks the overall connection state, DTLS included; as with ICE, only CONNECTED and
            // DISCONNECTED are forwarded.
            ExecutorSingleton.getInstance().executor.execute(() -> {
                LoggerUtils.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "DTLS connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            LoggerUtils.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LoggerUtils.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            LoggerUtils.d(TAG, "Selected candidate pair changed because: " + event);
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            // The first video track of the incoming stream becomes the remote video track, and it
            // is enabled only while it is LIVE.
            if (mediaStream.videoTracks.size() > 0) {
                remoteVideoTrack = mediaStream.videoTracks.get(0);
                if (remoteVideoTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteVideoTrack.setEnabled(true);
                }
            }
            if (mediaStream.audioTracks.size() > 0) {
                // The audio track is taken from the transceivers rather than from this stream: the
                // first audio receiver track found.
                remoteAudioTrack = getRemoteAudioTrack();
                if (remoteAudioTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteAudioTrack.setEnabled(true);
                }
            }
            events.onMediaStreamCallback(mediaStream, Peer.this);
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            // do nothing.
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            LoggerUtils.d(TAG, "New Data channel " + dc.label());
            // With data channels disabled in settings, channels opened by the remote side are
            // logged but get no observer.
            if (!Settings.getInstance().sessionConfig.dataChannelEnabled)
                return;
            dc.registerObserver(new DataChannelObserver(dc));
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
        }
    }

    /**
     * Holds the single local description produced for this connection and reacts to every create
     * and set result.
     */
    public class SDPObserver implements SdpObserver {
        private SessionDescription localDescription;

        private SDPObserver() {}

        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Only the first created description is kept. A later create result on the same peer
            // is logged and dropped, so each Peer negotiates once.
            if (localDescription != null) {
                LoggerUtils.e(TAG, "Multiple SDP create.");
                return;
            }
            // SDPUtils rewrites the created SDP according to videoCall. The rewritten description
            // is both the one set locally and the one later sent through onLocalDescription.
            localDescription = SDPUtils.getLocalSessionDescription(origSdp, videoCall);
            ExecutorSingleton.getInstance().executor.execute(() -> {
                if (peerConnection != null) {
                    peerConnection.setLocalDescription(sdpObserver, localDescription);
                }
                // The bitrate cap applies only when the setting is above zero, so 0 leaves
                // encodings unlimited. In audio-only calls it returns early because there is no
                // video sender.
                if (Settings.getInstance().videoConfig.maxBitrateKbps > 0) {
                    setVideoMaxBitrate(Settings.getInstance().videoConfig.maxBitrateKbps);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            ExecutorSingleton.getInstance().executor.execute(() -> {
                if (peerConnection == null) {
                    return;
                }
                // Because isInitiator defaults to false, a remote offer set before createAnswer
                // takes the answering branch. With no local description yet, that first success
                // does nothing.
                if (isInitiator) {
                    // For offering peer connection we first create offer and set
                    // local SDP, then after receiving answer set remote SDP.
                    if (peerConnection.getRemoteDescription() == null) {
                        // We've just set our local SDP so time to send it.
                        events.onLocalDescription(Peer.this, localDescription);
                    } else {
                        // We've just set remote SDP - drain remote candidates.
                        drainCandidates();
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set local SDP.
                    if (peerConnection.getLocalDescription() != null) {
                        // We've just set our local SDP so time to send it and
                        // drain remote candidates.
                        events.onLocalDescription(Peer.this, localDescription);
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Create and set failures are only logged; the listener receives no event for them.
            LoggerUtils.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            LoggerUtils.e(TAG, "setSDP error: " + error);
        }
    }
}
