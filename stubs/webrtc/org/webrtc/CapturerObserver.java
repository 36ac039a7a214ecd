// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

/** How a capturer hands its frames to a VideoSource (VideoSource.getCapturerObserver()). */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);

    void onCapturerStopped();
}
