// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

/** Common base of AudioTrack and VideoTrack; RtpReceiver.track() returns one of them. */
public abstract class MediaStreamTrack {
    final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /** "audio" or "video": the media type written to this track's SDP m= line. */
    abstract String kind();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
