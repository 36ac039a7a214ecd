// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import android.content.Context;

/**
 * A camera capturer. As in the library, initialize() must come before startCapture(); a started
 * capture hands one frame of the requested size to the observer (a camera keeps sending them).
 */
public class CameraVideoCapturer {
    private CapturerObserver observer;
    private boolean capturing;

    CameraVideoCapturer() {
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("CameraVideoCapturer must be initialized before startCapture");
        capturing = true;
        observer.onFrameCaptured(new VideoFrame(width, height));
    }

    public void stopCapture() {
        if (capturing && observer != null) observer.onCapturerStopped();
        capturing = false;
    }

    public void dispose() {
        stopCapture();
    }
}
