// Stand-in for the WebRTC Android library, which can't load here.
// Screen capturer that makes blank frames instead of recording the screen.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends FrameGeneratingCapturer {
    /** The permission data and callback are accepted; no media projection is started. */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public boolean isScreencast() { return true; }
}
