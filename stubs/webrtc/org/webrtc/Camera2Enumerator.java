// Stand-in for the Android WebRTC library's org.webrtc API, not the real library: its native
// code cannot load on the JVM, where the app runs under Robolectric. Only what CallManager.kt uses.

package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/** Lists the device's cameras: in this stand-in, exactly one front-facing camera named "0". */
public class Camera2Enumerator {
    private static final String FRONT_CAMERA = "0";

    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {FRONT_CAMERA};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    /** eventsHandler is accepted and ignored (CallManager passes null). */
    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) {
            throw new IllegalArgumentException("No camera named " + deviceName);
        }
        return new CameraVideoCapturer();
    }
}
