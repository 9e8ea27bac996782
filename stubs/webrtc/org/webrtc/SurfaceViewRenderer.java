// Stand-in for the WebRTC Android library, which can't load here.
// A SurfaceView video sink that counts frames and reports renderer events without drawing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;
    private int frameCount;

    public SurfaceViewRenderer(Context context) { super(context); }

    /** Starts accepting frames; the next frame counts as the first. */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        lastWidth = lastHeight = lastRotation = 0;
    }

    public synchronized void setMirror(boolean mirror) { this.mirror = mirror; }
    public synchronized boolean isMirror() { return mirror; }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized RendererCommon.ScalingType getScalingType() { return scalingType; }

    /** Accepted and ignored: nothing is drawn, so there is no surface size to set. */
    public void setEnableHardwareScaler(boolean enabled) { }

    /** Stops accepting frames and drops the events listener. */
    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
    }

    /** Counts the frame and reports size changes and the first frame; ignored before init or after release. */
    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        frameCount++;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width != lastWidth || height != lastHeight || frame.getRotation() != lastRotation) {
            lastWidth = width;
            lastHeight = height;
            lastRotation = frame.getRotation();
            if (rendererEvents != null) {
                rendererEvents.onFrameResolutionChanged(
                        frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
            }
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
    }

    public synchronized int getFrameCount() { return frameCount; }
}
