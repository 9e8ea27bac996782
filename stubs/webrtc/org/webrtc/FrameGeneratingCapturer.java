// Stand-in for the WebRTC Android library, which can't load here.
// Shared capturer base that produces blank frames on a daemon timer while started.
package org.webrtc;

import android.content.Context;
import java.util.Timer;
import java.util.TimerTask;

abstract class FrameGeneratingCapturer implements VideoCapturer {
    private static final long FRAME_INTERVAL_MS = 200;

    private CapturerObserver capturerObserver;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private Timer frameTimer;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /** Reports the start and begins producing frames (restarting the timer if already running). */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        if (frameTimer != null) {
            frameTimer.cancel();
        }
        capturerObserver.onCapturerStarted(true);
        frameTimer = new Timer("webrtc-stand-in-capturer", true);
        frameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() { deliverBlankFrame(); }
        }, 0, FRAME_INTERVAL_MS);
    }

    /** Stops producing frames and reports the stop; does nothing when not capturing. */
    @Override
    public synchronized void stopCapture() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
            capturerObserver.onCapturerStopped();
        }
    }

    /** Later frames use the new size. */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void dispose() { stopCapture(); }

    private void deliverBlankFrame() {
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(frameWidth, frameHeight), 0, System.nanoTime());
        capturerObserver.onFrameCaptured(frame);
        frame.release();
    }
}
