// Stand-in for the WebRTC Android library, which can't load here.
// A texture helper with no texture or thread behind it.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() { }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** Nothing to free: no texture or thread was created. */
    public void dispose() { }
}
