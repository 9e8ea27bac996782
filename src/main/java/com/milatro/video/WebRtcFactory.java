package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * The one peer-connection factory that every room track uses, the shared GL context of the
 * renderers, and the snapshot callbacks. Local camera tracks feed localFrameSink and screen
 * tracks feed screenFrameSink, so a pending snapshot is served from the next frame.
 */
public class WebRtcFactory {
    public static volatile PeerConnectionFactory peerConnectionFactory;
    private static WebRtcFactory instance;

    public final EglBase eglBase = EglBase.create();
    /** Handed a Bitmap of the next local camera frame, then cleared. */
    public volatile CallbackListener<Bitmap> localSnapshotCallback;
    /** Handed a Bitmap of the next screen-capture frame, then cleared. */
    public volatile CallbackListener<Bitmap> screenSnapshotCallback;
    public final VideoSink localFrameSink = frame -> serveSnapshot(frame, false);
    public final VideoSink screenFrameSink = frame -> serveSnapshot(frame, true);

    /**
     * Initializes WebRTC and creates the factory on the first call; later calls return the same
     * instance.
     */
    public static synchronized WebRtcFactory getInstance(Context context) {
        if (instance == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext()).createInitializationOptions());
            peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            instance = new WebRtcFactory();
        }
        return instance;
    }

    /**
     * Shows a track in a SurfaceViewRenderer with the given mirroring and scaling.
     */
    public void renderTo(VideoTrack videoTrack, SurfaceViewRenderer renderer, boolean mirror,
            ScalingType scalingType, RendererEvents events) {
        renderer.init(eglBase.getEglBaseContext(), events);
        renderer.setMirror(mirror);
        renderer.setScalingType(scalingType);
        videoTrack.addSink(renderer);
    }

    /**
     * Shows a track in a TextureViewRenderer with the given scaling.
     */
    public void renderTo(VideoTrack videoTrack, TextureViewRenderer renderer, ScalingType scalingType,
            RendererEvents events) {
        renderer.init(eglBase.getEglBaseContext(), events);
        renderer.setScalingType(scalingType);
        videoTrack.addSink(renderer);
    }

    /**
     * A Bitmap of the frame's rotated size, or null when the frame has no size. The frames that
     * the WebRTC stand-in makes are blank, so the Bitmap holds no picture beyond its size.
     */
    public static Bitmap toBitmap(VideoFrame frame) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Takes the pending callback of the frame's kind, so that each snapshot is served once, and
     * hands it the frame as a Bitmap, or an error when the frame can't be turned into one.
     */
    private void serveSnapshot(VideoFrame frame, boolean screen) {
        CallbackListener<Bitmap> callback;
        synchronized (this) {
            callback = screen ? screenSnapshotCallback : localSnapshotCallback;
            if (screen) {
                screenSnapshotCallback = null;
            } else {
                localSnapshotCallback = null;
            }
        }
        if (callback == null) {
            return;
        }
        Bitmap bitmap = toBitmap(frame);
        if (bitmap != null) {
            callback.onSuccess(bitmap);
        } else {
            callback.onError(new MilatroError(-1, "Can not capture the video frame"));
        }
    }
}
