// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A peer connection with no network behind it.
 *
 * <p>createOffer/createAnswer write SDP text with one m= section per added track:
 * "m=audio ..." or "m=video ...", followed by "a=msid:&lt;stream id&gt; &lt;track id&gt;".
 * setRemoteDescription reads the m= sections of the remote SDP back and reports each remote
 * track it has not reported before through {@link Observer#onAddTrack}. Once an offer and its
 * answer are both set (one local, one remote), ICE CONNECTED is reported, once per connection.
 * A track added after that asks for a new offer through {@link Observer#onRenegotiationNeeded}.
 *
 * <p>Every callback runs synchronously on the calling thread, before the triggering call
 * returns. After close(), create/set calls report failure, and the Observer gets no callbacks.
 */
public class PeerConnection {
    public enum IceConnectionState { CONNECTED }

    /** Never reported by this stand-in. */
    public enum SignalingState { }

    /** Never reported by this stand-in. */
    public enum IceGatheringState { }

    public enum SdpSemantics { UNIFIED_PLAN }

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

    /** A STUN/TURN server: its URLs and, for TURN, the credentials ("" when not set). */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicLong nextSessionId = new AtomicLong(1);

    private final Observer observer;
    private final long sessionId = nextSessionId.getAndIncrement();
    private int sdpVersion;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private final Set<String> reportedRemoteTrackIds = new HashSet<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    /** Adds a local track; it is listed in every later offer or answer under the first stream id. */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        Objects.requireNonNull(track, "track");
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        localTracks.add(track);
        localStreamIds.add(streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0));
        if (connected) observer.onRenegotiationNeeded();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = checkDescription(sdp, remoteDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        reportConnectedOnce();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = checkDescription(sdp, localDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        remoteDescription = sdp;
        for (MediaStreamTrack track : tracksIn(sdp.description)) {
            if (reportedRemoteTrackIds.add(track.id)) {
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
        sdpObserver.onSetSuccess();
        reportConnectedOnce();
    }

    /** Candidates are accepted (and otherwise unused) until the connection is closed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && candidate != null;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
    }

    /** Returns why sdp cannot be set opposite otherSide, or null when it can. */
    private String checkDescription(SessionDescription sdp, SessionDescription otherSide) {
        if (closed) return "PeerConnection is closed";
        if (sdp == null || sdp.type == null || sdp.description == null
                || !sdp.description.startsWith("v=0")) {
            return "Invalid session description";
        }
        if (sdp.type == SessionDescription.Type.ANSWER
                && (otherSide == null || otherSide.type != SessionDescription.Type.OFFER)) {
            return "An answer needs an offer on the other side";
        }
        return null;
    }

    private void reportConnectedOnce() {
        if (connected || localDescription == null || remoteDescription == null
                || localDescription.type == remoteDescription.type) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String localSdp() {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            MediaStreamTrack track = localTracks.get(i);
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=msid:").append(localStreamIds.get(i)).append(' ')
                    .append(track.id).append("\r\n");
        }
        return sdp.toString();
    }

    /** One track per audio or video m= section; its id comes from a=msid, else from its position. */
    private static List<MediaStreamTrack> tracksIn(String sdp) {
        List<String> kinds = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ", 2)[0]);
                ids.add(null);
            } else if (line.startsWith("a=msid:") && !kinds.isEmpty()) {
                String[] parts = line.substring(7).trim().split(" ");
                if (parts.length > 1) ids.set(ids.size() - 1, parts[1]);
            }
        }
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            String id = ids.get(i) != null ? ids.get(i) : "remote-" + kinds.get(i) + "-" + i;
            if (kinds.get(i).equals("audio")) tracks.add(new AudioTrack(id));
            else if (kinds.get(i).equals("video")) tracks.add(new VideoTrack(id, null));
        }
        return tracks;
    }
}
