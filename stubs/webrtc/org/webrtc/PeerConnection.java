// Stand-in for the WebRTC Android library, which can't load here.
// Negotiates by writing and reading plain SDP text and reports a loopback ICE connection.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Callbacks run on the shared callback thread, in order, and none run once the connection is closed. */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /**
     * In this stub onIceConnectionReceivingChange, onIceCandidatesRemoved, onRemoveStream,
     * onDataChannel and onRenegotiationNeeded are never called.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN/TURN server url and its credentials. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        /** Username and password default to "". */
        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) { this.url = url; }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(List.of(url), username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /** One SDP m-section: media kind, mid and direction (sendrecv, sendonly, recvonly or inactive). */
    private record MediaSection(String kind, String mid, String direction) {
        boolean sends() { return direction.startsWith("send"); }
        boolean receives() { return direction.equals("sendrecv") || direction.equals("recvonly"); }
    }

    private static final Pattern DIRECTION = Pattern.compile("(?m)^a=(sendrecv|sendonly|recvonly|inactive)\r?$");
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final AtomicInteger NEXT_REMOTE_STREAM = new AtomicInteger(1);
    private static final AtomicInteger NEXT_CREDENTIALS = new AtomicInteger(1);
    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
    private final Set<String> remoteKindsAnnounced = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> inboundCounters = new ConcurrentHashMap<>();
    private String iceUfrag;
    private String icePassword;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private int remoteCandidateCount;
    private boolean iceConnected;
    private boolean iceRestartPending;
    private volatile boolean closed;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        newIceCredentials();
    }

    /**
     * The stream ids are ignored and no onRenegotiationNeeded follows, unlike WebRTC, which
     * reports that renegotiation is needed after a track is added.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender(track);
    }

    public boolean addStream(MediaStream stream) {
        localTracks.addAll(stream.audioTracks);
        localTracks.addAll(stream.videoTracks);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localTracks.removeAll(stream.audioTracks);
        localTracks.removeAll(stream.videoTracks);
    }

    /**
     * Offers each kind that has a local track (sendrecv, or sendonly if OfferToReceiveAudio/Video is "false")
     * or that OfferToReceiveAudio/Video = "true" asks to receive (recvonly).
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<MediaSection> sections = new ArrayList<>();
        for (String kind : List.of("audio", "video")) {
            String receive = constraintValue(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (hasLocalTrack(kind)) {
                sections.add(new MediaSection(kind, kind, "false".equals(receive) ? "sendonly" : "sendrecv"));
            } else if ("true".equals(receive)) {
                sections.add(new MediaSection(kind, kind, "recvonly"));
            }
        }
        deliverCreated(sdpObserver, SessionDescription.Type.OFFER, sections, constraints);
    }

    /** Answers each section of the remote offer with its direction mirrored against the local tracks. */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "No remote offer to answer in signaling state " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        List<MediaSection> sections = new ArrayList<>();
        for (MediaSection offered : parseSections(remoteDescription.description)) {
            boolean send = offered.receives() && hasLocalTrack(offered.kind());
            boolean receive = offered.sends();
            String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            sections.add(new MediaSection(offered.kind(), offered.mid(), direction));
        }
        deliverCreated(sdpObserver, SessionDescription.Type.ANSWER, sections, constraints);
    }

    /**
     * Gathers one host candidate on the first local description and whenever its ice-ufrag changes;
     * a changed offer (ICE restart) holds ICE back until the next remote description.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // This stub never calls onSetFailure and accepts any description in any signaling state,
        // unlike WebRTC, which rejects, for example, an answer when no remote offer is pending.
        SessionDescription previous = localDescription;
        localDescription = description;
        boolean isOffer = description.type == SessionDescription.Type.OFFER;
        changeSignalingState(isOffer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        post(sdpObserver::onSetSuccess);
        if (previous == null || !Objects.equals(ufrag(previous), ufrag(description))) {
            if (previous != null && isOffer) {
                iceConnected = false;
                iceRestartPending = true;
            }
            gatherHostCandidate(description);
        }
        connectIceIfReady();
    }

    /** Announces one new remote stream holding a track for each kind the description newly sends. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // This also never fails: the SDP is only scanned for m= kinds, mids and directions, and
        // codecs and fingerprints are never checked as WebRTC would.
        remoteDescription = description;
        iceRestartPending = false;
        boolean isOffer = description.type == SessionDescription.Type.OFFER;
        changeSignalingState(isOffer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        post(sdpObserver::onSetSuccess);
        Set<String> newKinds = sendingKinds(description);
        newKinds.removeAll(remoteKindsAnnounced);
        remoteKindsAnnounced.addAll(newKinds);
        if (!newKinds.isEmpty()) {
            announceRemoteStream(newKinds);
        }
        connectIceIfReady();
    }

    /** Counts a remote candidate; false when there is no remote description yet. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // The candidate's text is never read and only the count matters, so any candidate lets ICE
        // connect, unlike WebRTC, where the candidate's address is used for connectivity checks.
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidateCount++;
        connectIceIfReady();
        return true;
    }

    public SessionDescription getLocalDescription() { return localDescription; }
    public SessionDescription getRemoteDescription() { return remoteDescription; }
    public IceConnectionState iceConnectionState() { return iceConnectionState; }
    public SignalingState signalingState() { return signalingState; }

    /** Delivers one "inbound-rtp" stats object per kind the remote description sends. */
    public void getStats(RTCStatsCollectorCallback callback) {
        SessionDescription remote = remoteDescription;
        // Only inbound-rtp entries are produced, one per sending kind, where WebRTC also reports
        // transport, codec and candidate-pair stats; the counters stay zero unless
        // setInboundCounters set them.
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> statsMap = new LinkedHashMap<>();
        for (String kind : remote == null ? Set.<String>of() : sendingKinds(remote)) {
            Map<String, Object> members = inboundCounters.getOrDefault(kind, counterMembers(kind, 0, 0, 0));
            statsMap.put("inbound-rtp-" + kind, new RTCStats(timestampUs, "inbound-rtp", "inbound-rtp-" + kind, members));
        }
        RTCStatsReport report = new RTCStatsReport(timestampUs, statsMap);
        post(() -> callback.onStatsDelivered(report));
    }

    /** Sets the counters getStats reports for a kind ("audio" or "video"). */
    public void setInboundCounters(String kind, long bytesReceived, long packetsReceived, int packetsLost) {
        // WebRTC has no such method; here it replaces the counters that getStats reports for that
        // kind until it is called again.
        inboundCounters.put(kind, counterMembers(kind, bytesReceived, packetsReceived, packetsLost));
    }

    /** Moves ICE and signaling to CLOSED without callbacks; no callbacks run after this. */
    public synchronized void close() {
        closed = true;
        iceConnectionState = IceConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
    }

    public synchronized void dispose() {
        // This only flags the connection: local streams and senders are not disposed here, unlike
        // WebRTC's dispose, which also frees them.
        close();
        disposed = true;
    }

    public boolean isDisposed() { return disposed; }

    /** Queues a callback that is skipped if the connection is closed by the time it runs. */
    private void post(Runnable callback) {
        CallbackExecutor.post(() -> {
            if (!closed) {
                callback.run();
            }
        });
    }

    private void changeSignalingState(SignalingState newState) {
        if (signalingState != newState) {
            signalingState = newState;
            post(() -> observer.onSignalingChange(newState));
        }
    }

    /** Goes CHECKING then CONNECTED once both descriptions and a remote candidate are in. */
    private void connectIceIfReady() {
        // ICE reaches CONNECTED without any network check and never reports COMPLETED, FAILED or
        // DISCONNECTED; iceConnectionState() changes only when each posted callback runs, so it
        // still reads the old value until then.
        if (!iceConnected && !iceRestartPending && !closed && localDescription != null
                && remoteDescription != null && remoteCandidateCount > 0) {
            iceConnected = true;
            for (IceConnectionState state : List.of(IceConnectionState.CHECKING, IceConnectionState.CONNECTED)) {
                post(() -> {
                    iceConnectionState = state;
                    observer.onIceConnectionChange(state);
                });
            }
        }
    }

    /** Reports gathering, one 127.0.0.1 host candidate on a fresh port for the first mid, and completion. */
    private void gatherHostCandidate(SessionDescription description) {
        List<MediaSection> sections = parseSections(description.description);
        String mid = sections.isEmpty() ? "audio" : sections.get(0).mid();
        // The candidate is always a loopback host candidate with sdpMLineIndex 0, and its port
        // comes from a counter shared by all connections that starts at 50000.
        IceCandidate candidate = new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + NEXT_PORT.getAndIncrement() + " typ host");
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        post(() -> observer.onIceCandidate(candidate));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** Reports a stream "remote-N" with a track per kind via onAddStream, then onAddTrack per track. */
    private void announceRemoteStream(Set<String> kinds) {
        MediaStream stream = new MediaStream("remote-" + NEXT_REMOTE_STREAM.getAndIncrement());
        if (kinds.contains("audio")) {
            stream.addTrack(new AudioTrack(stream.getId() + "-audio"));
        }
        if (kinds.contains("video")) {
            stream.addTrack(new VideoTrack(stream.getId() + "-video", null));
        }
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        post(() -> observer.onAddStream(stream));
        for (MediaStreamTrack track : tracks) {
            post(() -> observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream}));
        }
    }

    /** Writes the SDP for the sections and hands it to onCreateSuccess; IceRestart=true renews ICE credentials. */
    private void deliverCreated(SdpObserver sdpObserver, SessionDescription.Type type, List<MediaSection> sections,
            MediaConstraints constraints) {
        if ("true".equals(constraintValue(constraints, "IceRestart"))) {
            newIceCredentials();
        }
        // The generated SDP has no DTLS fingerprint, setup role or candidate lines and only one
        // codec per section, unlike the SDP WebRTC produces.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        sections.forEach(section -> sdp.append(' ').append(section.mid()));
        for (MediaSection section : sections) {
            boolean audio = section.kind().equals("audio");
            sdp.append("\r\nm=").append(section.kind()).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid())
                    .append("\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePassword)
                    .append("\r\na=").append(section.direction())
                    .append(audio ? "\r\na=rtpmap:111 opus/48000/2" : "\r\na=rtpmap:96 VP8/90000");
        }
        SessionDescription description = new SessionDescription(type, sdp.append("\r\n").toString());
        post(() -> sdpObserver.onCreateSuccess(description));
    }

    /** Makes a fresh ufrag/password from a serial number and random bits. */
    private void newIceCredentials() {
        int serial = NEXT_CREDENTIALS.getAndIncrement();
        iceUfrag = String.format("%04x%04x", serial & 0xffff, RANDOM.nextInt(0x10000));
        icePassword = String.format("%016x%08x", RANDOM.nextLong(), serial);
    }

    private boolean hasLocalTrack(String kind) {
        return localTracks.stream().anyMatch(track -> track.kind().equals(kind));
    }

    /** The audio/video kinds whose m-sections send media. */
    private static Set<String> sendingKinds(SessionDescription description) {
        Set<String> kinds = new LinkedHashSet<>();
        for (MediaSection section : parseSections(description.description)) {
            if (section.sends() && List.of("audio", "video").contains(section.kind())) {
                kinds.add(section.kind());
            }
        }
        return kinds;
    }

    /** Splits SDP at its m= lines; mid defaults to the kind and direction to sendrecv. */
    private static List<MediaSection> parseSections(String sdp) {
        List<MediaSection> sections = new ArrayList<>();
        String[] parts = sdp.split("(?m)^m=");
        for (int index = 1; index < parts.length; index++) {
            String kind = parts[index].split(" ", 2)[0];
            Matcher direction = DIRECTION.matcher(parts[index]);
            sections.add(new MediaSection(kind, Objects.requireNonNullElse(attribute(parts[index], "mid"), kind),
                    direction.find() ? direction.group(1) : "sendrecv"));
        }
        return sections;
    }

    private static String ufrag(SessionDescription description) {
        return attribute(description.description, "ice-ufrag");
    }

    /** The value of the first "a=name:value" line, or null. */
    private static String attribute(String sdp, String name) {
        Matcher matcher = Pattern.compile("(?m)^a=" + name + ":(.*?)\r?$").matcher(sdp);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A constraint's value from the mandatory, then the optional list; null when absent. */
    private static String constraintValue(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>();
        if (constraints != null) {
            pairs.addAll(constraints.mandatory);
            pairs.addAll(constraints.optional);
        }
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static Map<String, Object> counterMembers(String kind, long bytesReceived, long packetsReceived,
            int packetsLost) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("kind", kind);
        members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
        members.put("packetsReceived", packetsReceived);
        members.put("packetsLost", packetsLost);
        return members;
    }
}
