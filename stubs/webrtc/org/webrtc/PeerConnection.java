// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no codecs,
// no network, no rendering. Only what the project calls is here.

package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A connection without a network. Every callback, to the Observer and to the SdpObserver, is made
 * synchronously on the thread that calls the method, and descriptions are kept before
 * onSetSuccess is called.
 *
 * SDP (lines end in CRLF): v=, o=, s=, t=, a=group:BUNDLE, then one m= section per transceiver in
 * the order they were added (audio "111 opus", video "96 VP8, 98 VP9, 102 H264", in that order),
 * then an m=application section when a data channel was made. Each media section has a=mid,
 * a direction (a=sendrecv, a=sendonly, a=recvonly or a=inactive), a=msid:(stream id) (track id)
 * when it sends, and a=rtpmap lines. An answer repeats the sections of the offer, with their mids,
 * payload lists and a=rtpmap lines, and its own direction and a=msid.
 */
public class PeerConnection {
    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { RSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
        }
    }

    /** Not read: the stand-in gathers its one host candidate whatever the configuration says. */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Every method has an empty default, so an observer overrides what it needs. */
    public interface Observer {
        default void onSignalingChange(SignalingState newState) {
        }

        default void onIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        default void onIceGatheringChange(IceGatheringState newState) {
        }

        default void onIceCandidate(IceCandidate candidate) {
        }

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        default void onAddStream(MediaStream stream) {
        }

        default void onRemoveStream(MediaStream stream) {
        }

        default void onDataChannel(DataChannel dataChannel) {
        }

        default void onRenegotiationNeeded() {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String APPLICATION = "application";

    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private String dataChannelMid;
    private int nextMid;
    private boolean gathered;
    private boolean connected;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** Adds a sender, and a transceiver of the track's kind, under the first stream id. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        transceivers.add(new RtpTransceiver(track.kind(), sender));
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dataChannel = new DataChannel(label);
        dataChannels.add(dataChannel);
        // The channel opens at once, synchronously inside this call, when the connection is
        // already up; in the library a new channel stays CONNECTING until its SCTP transport is
        // ready and reports OPEN later on another thread.
        if (connected) {
            dataChannel.open();
        }
        return dataChannel;
    }

    /**
     * One section per transceiver: it sends when it has a track, and receives unless
     * OfferToReceiveAudio/OfferToReceiveVideo is "false". A kind with no transceiver gets a
     * receive-only one when its OfferToReceive constraint is "true".
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        for (String kind : new String[] {AUDIO, VIDEO}) {
            if (findOfKind(kind, false) == null && "true".equals(receiveConstraint(constraints, kind))) {
                transceivers.add(new RtpTransceiver(kind, null));
            }
        }
        List<Section> sections = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                transceiver.mid = String.valueOf(nextMid++);
            }
            Section section = Section.withCodecs(transceiver.kind, transceiver.mid);
            boolean send = transceiver.sender != null;
            boolean receive = !"false".equals(receiveConstraint(constraints, transceiver.kind));
            section.setDirection(send, receive, transceiver.sender);
            sections.add(section);
        }
        if (!dataChannels.isEmpty()) {
            if (dataChannelMid == null) {
                dataChannelMid = String.valueOf(nextMid++);
            }
            sections.add(Section.withCodecs(APPLICATION, dataChannelMid));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, build(sections)));
    }

    /** Mirrors the remote offer; onCreateFailure when there is none. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        List<Section> sections = new ArrayList<>();
        for (Section remote : parse(offer.description)) {
            Section section = remote.mirror();
            if (!APPLICATION.equals(remote.kind)) {
                RtpSender sender = findByMid(remote.mid).sender;
                boolean send = sender != null && remote.receives();
                section.setDirection(send, remote.sends(), sender);
            }
            sections.add(section);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, build(sections)));
    }

    /**
     * Keeps the description, calls onSetSuccess, then, the first time, gathers one host candidate,
     * and connects once both descriptions are set.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Any description is accepted and onSetFailure is never called, here or in
        // setRemoteDescription; the library rejects a description it cannot parse or that does not
        // fit the current signaling state.
        localDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        if (!gathered) {
            gathered = true;
            List<Section> sections = parse(sdp.description);
            String mid = sections.isEmpty() ? "0" : sections.get(0).mid;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // The single candidate is made up: a random .local name, port 50000, line index always
            // 0, and the mid of the first m= section ("0" when there is none); the library gathers
            // real candidates from the network interfaces and the configured ICE servers.
            observer.onIceCandidate(new IceCandidate(mid, 0,
                    "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local 50000 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        maybeConnect();
    }

    /**
     * Keeps the description and makes a remote track for each media section the other side sends
     * (onAddStream for each new stream, then onAddTrack for each track), then calls onSetSuccess,
     * and connects once both descriptions are set.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        addRemoteTracks(parse(sdp.description));
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** As the library does, refuses a candidate while there is no remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        // Stored candidates play no part in connecting, since maybeConnect needs only the two
        // descriptions.
        remoteCandidates.add(candidate);
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        remoteCandidates.removeAll(Arrays.asList(candidates));
        return true;
    }

    /**
     * One "ssrc" report per track (id "ssrc_(track id)_send" or "_recv"), with the values
     * googTrackId and mediaType; the selector, when given, keeps only that track.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack selector) {
        List<StatsReport> reports = new ArrayList<>();
        for (RtpSender sender : senders) {
            addReport(reports, sender.track(), "send", selector);
        }
        for (RtpTransceiver transceiver : transceivers) {
            addReport(reports, transceiver.getReceiver().track(), "recv", selector);
        }
        // Only the per-track ssrc reports are given; the library's legacy stats also carry codec,
        // bandwidth and candidate-pair reports and many more values per track.
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /** The descriptor is only noted, and stays the caller's to close; no events are written to it. */
    public boolean startRtcEventLog(int fileDescriptor, int maxSizeBytes) {
        return true;
    }

    public void stopRtcEventLog() {
    }

    /** Closes the data channels, ends the remote tracks and reports CLOSED. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (DataChannel dataChannel : dataChannels) {
            dataChannel.close();
        }
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track != null) {
                track.dispose();
            }
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    /**
     * Connection is declared as soon as both descriptions are set, with no ICE checks or DTLS
     * handshake, so the state never becomes DISCONNECTED or FAILED, and
     * onIceConnectionReceivingChange and onSelectedCandidatePairChanged are never called.
     */
    private void maybeConnect() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        for (RtpSender sender : senders) {
            sender.negotiated();
        }
        if (connected) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (DataChannel dataChannel : dataChannels) {
            dataChannel.open();
        }
    }

    /** The stream id is the a=msid stream id ("default" without one). */
    private void addRemoteTracks(List<Section> sections) {
        List<MediaStream> newStreams = new ArrayList<>();
        List<RtpReceiver> newReceivers = new ArrayList<>();
        List<MediaStream> receiverStreams = new ArrayList<>();
        for (Section section : sections) {
            if (APPLICATION.equals(section.kind)) {
                continue;
            }
            RtpTransceiver transceiver = matchTransceiver(section);
            if (!section.sends() || transceiver.getReceiver().track() != null) {
                continue;
            }
            String trackId = section.trackId != null ? section.trackId : UUID.randomUUID().toString();
            String streamId = section.streamId != null ? section.streamId : "default";
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                newStreams.add(stream);
            }
            if (AUDIO.equals(section.kind)) {
                AudioTrack track = new AudioTrack(trackId);
                stream.audioTracks.add(track);
                transceiver.getReceiver().setTrack(track);
            } else {
                VideoTrack track = new VideoTrack(trackId);
                stream.videoTracks.add(track);
                transceiver.getReceiver().setTrack(track);
            }
            newReceivers.add(transceiver.getReceiver());
            receiverStreams.add(stream);
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (int i = 0; i < newReceivers.size(); i++) {
            observer.onAddTrack(newReceivers.get(i), new MediaStream[] {receiverStreams.get(i)});
        }
    }

    /** The transceiver with the section's mid, else the first of its kind without a mid, else a new one. */
    private RtpTransceiver matchTransceiver(Section section) {
        RtpTransceiver transceiver = findByMid(section.mid);
        if (transceiver == null) {
            transceiver = findOfKind(section.kind, true);
        }
        if (transceiver == null) {
            transceiver = new RtpTransceiver(section.kind, null);
            transceivers.add(transceiver);
        }
        transceiver.mid = section.mid;
        return transceiver;
    }

    private RtpTransceiver findByMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private RtpTransceiver findOfKind(String kind, boolean withoutMid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind) && (!withoutMid || transceiver.mid == null)) {
                return transceiver;
            }
        }
        return null;
    }

    private static String receiveConstraint(MediaConstraints constraints, String kind) {
        String key = AUDIO.equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (key.equals(pair.getKey())) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    private static void addReport(List<StatsReport> reports, MediaStreamTrack track, String direction,
                                  MediaStreamTrack selector) {
        if (track == null || (selector != null && selector != track)) {
            return;
        }
        reports.add(new StatsReport("ssrc_" + track.id() + "_" + direction, "ssrc", System.currentTimeMillis(),
                new StatsReport.Value[] {new StatsReport.Value("googTrackId", track.id()),
                        new StatsReport.Value("mediaType", track.kind())}));
    }

    private String build(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 0.0.0.0\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append("\r\n");
        }
        for (Section section : sections) {
            section.appendTo(sdp);
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] words = line.substring(2).trim().split(" +");
                section = new Section(words[0], String.valueOf(sections.size()));
                section.protocol = words.length > 2 ? words[2] : "";
                section.payloads.addAll(Arrays.asList(words).subList(Math.min(3, words.length), words.length));
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" +");
                section.streamId = ids[0];
                section.trackId = ids.length > 1 ? ids[1] : null;
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=sctp-port:")) {
                section.attributes.add(line);
            }
        }
        return sections;
    }

    /** One m= section, as built or as parsed. */
    private static class Section {
        final String kind;
        String mid;
        String protocol;
        final List<String> payloads = new ArrayList<>();
        final List<String> attributes = new ArrayList<>();
        String direction = "sendrecv";
        String streamId;
        String trackId;

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        static Section withCodecs(String kind, String mid) {
            Section section = new Section(kind, mid);
            if (AUDIO.equals(kind)) {
                section.protocol = "UDP/TLS/RTP/SAVPF";
                section.payloads.add("111");
                section.attributes.add("a=rtpmap:111 opus/48000/2");
            } else if (VIDEO.equals(kind)) {
                section.protocol = "UDP/TLS/RTP/SAVPF";
                section.payloads.addAll(Arrays.asList("96", "98", "102"));
                section.attributes.add("a=rtpmap:96 VP8/90000");
                section.attributes.add("a=rtpmap:98 VP9/90000");
                section.attributes.add("a=rtpmap:102 H264/90000");
            } else {
                section.protocol = "UDP/DTLS/SCTP";
                section.payloads.add("webrtc-datachannel");
                section.attributes.add("a=sctp-port:5000");
            }
            return section;
        }

        /** The same kind, mid, protocol, payloads and attributes; no direction or msid yet. */
        Section mirror() {
            Section section = new Section(kind, mid);
            section.protocol = protocol;
            section.payloads.addAll(payloads);
            section.attributes.addAll(attributes);
            return section;
        }

        void setDirection(boolean send, boolean receive, RtpSender sender) {
            direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            if (send) {
                streamId = sender.streamId;
                trackId = sender.track().id();
            }
        }

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }

        void appendTo(StringBuilder sdp) {
            sdp.append("m=").append(kind).append(" 9 ").append(protocol);
            for (String payload : payloads) {
                sdp.append(' ').append(payload);
            }
            sdp.append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(mid).append("\r\n");
            if (!APPLICATION.equals(kind)) {
                sdp.append("a=").append(direction).append("\r\n");
                if (sends()) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n");
                }
            }
            for (String attribute : attributes) {
                sdp.append(attribute).append("\r\n");
            }
        }
    }
}
