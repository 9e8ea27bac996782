package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that shows a track's frames. Each frame is drawn, scaled by the scaling type and
 * mirrored when asked, while the view's surface is available; the renderer events hear the first
 * frame and every change of frame size.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    private RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private boolean mirror;
    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * Starts taking frames; the next frame counts as the first.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized boolean isMirror() {
        return mirror;
    }

    public synchronized void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized ScalingType getScalingType() {
        return scalingType;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    /**
     * Stops taking frames and drops the events listener.
     */
    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        frameCount++;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            if (rendererEvents != null) {
                rendererEvents.onFrameResolutionChanged(width, height, frame.getRotation());
            }
        }
        if (isAvailable()) {
            Bitmap bitmap = WebRtcFactory.toBitmap(frame);
            if (bitmap != null) {
                draw(bitmap);
            }
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
    }

    /**
     * Draws the frame centred in the view: FIT shows all of it, FILL covers the view, BALANCED
     * takes the mean of both scales.
     */
    private void draw(Bitmap bitmap) {
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        float scaleX = (float) getWidth() / bitmap.getWidth();
        float scaleY = (float) getHeight() / bitmap.getHeight();
        float fitScale = Math.min(scaleX, scaleY);
        float fillScale = Math.max(scaleX, scaleY);
        float scale = scalingType == ScalingType.SCALE_ASPECT_FIT ? fitScale
                : scalingType == ScalingType.SCALE_ASPECT_FILL ? fillScale : (fitScale + fillScale) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(mirror ? -scale : scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, null);
        unlockCanvasAndPost(canvas);
    }
}
