// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt and CallScreen.kt use.

package org.webrtc;

/**
 * A video renderer, placed by the call screen as a plain, empty android.view.View. As in the
 * library, it draws frames only between init() and release(); a frame outside that is refused.
 */
public class SurfaceViewRenderer extends android.view.View {
    private EglBase.Context eglContext;

    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }

    /** rendererEvents is accepted and ignored (CallManager passes null). */
    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        eglContext = sharedContext;
    }

    public void release() {
        eglContext = null;
    }

    void onFrame(VideoFrame frame) {
        if (eglContext == null) throw new IllegalStateException("SurfaceViewRenderer must be initialized before it gets a frame");
        invalidate();
    }
}
