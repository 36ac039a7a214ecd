// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

/** Where a camera capturer's frames are produced, on the shared EGL context. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /** No thread is started: this stand-in delivers frames on the thread that starts the capture. */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
