// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Passes its capturer's frames to the tracks made from it and keeps the latest while capture runs. */
public class VideoSource {
    final List<VideoTrack> tracks = new ArrayList<>();
    VideoFrame latest;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onFrameCaptured(VideoFrame frame) {
            latest = frame;
            for (VideoTrack track : tracks) track.onFrame(frame);
        }

        @Override
        public void onCapturerStopped() {
            latest = null;
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Nothing native to release in this stand-in. */
    public void dispose() {
    }
}
