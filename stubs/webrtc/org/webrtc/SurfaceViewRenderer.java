// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt and CallScreen.kt use.

package org.webrtc;

/**
 * A video renderer. CallManager only stores renderers and passes them to VideoTrack.addSink /
 * removeSink; the call screen places it as a plain, empty android.view.View.
 */
public class SurfaceViewRenderer extends android.view.View {
    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }
}
