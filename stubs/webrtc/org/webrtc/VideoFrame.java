// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

/** One captured picture; this stand-in keeps only its size. */
public class VideoFrame {
    final int width;
    final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
