// Stand-in for the WebRTC Android library, which can't load here.
// Renderer event interface and scaling types.
package org.webrtc;

public class RendererCommon {
    /** Events a renderer reports about the frames it shows. */
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** How a frame is fitted into the view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    private RendererCommon() { }
}
