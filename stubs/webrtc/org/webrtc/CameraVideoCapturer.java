// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

/** A camera capturer; starting and stopping capture only flips a flag. */
public class CameraVideoCapturer {
    private boolean capturing;

    CameraVideoCapturer() {
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
    }
}
