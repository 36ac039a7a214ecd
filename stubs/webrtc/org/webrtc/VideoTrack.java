// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A video track; the renderers added as sinks are kept until removed. A local track's frames come
 * from its source, and a sink added while the camera runs gets the source's latest frame at once;
 * a remote track (no source here) gets none.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<SurfaceViewRenderer> sinks = new ArrayList<>();
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    @Override
    String kind() {
        return "video";
    }

    public void addSink(SurfaceViewRenderer sink) {
        if (sinks.contains(sink)) return;
        sinks.add(sink);
        if (source != null && source.latest != null) sink.onFrame(source.latest);
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }

    void onFrame(VideoFrame frame) {
        for (SurfaceViewRenderer sink : new ArrayList<>(sinks)) sink.onFrame(frame);
    }
}
