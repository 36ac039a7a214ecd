// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A video track; the renderers added as sinks are kept until removed. */
public class VideoTrack extends MediaStreamTrack {
    private final List<SurfaceViewRenderer> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    String kind() {
        return "video";
    }

    public void addSink(SurfaceViewRenderer sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }
}
