// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    /** Nothing native to release in this stand-in. */
    public void dispose() {
    }
}
