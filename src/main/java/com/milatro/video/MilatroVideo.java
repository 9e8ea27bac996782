package com.milatro.video;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.milatro.MilatroClient;
import com.milatro.call.LeaveRoomListener;
import com.milatro.call.LocalVideoPublishListener;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

import unnamed.CallStateHandler;
import unnamed.CallStatsMonitor;
import unnamed.IceServerConfig;
import unnamed.StringUtils;

/**
 * Joins video-room calls to their rooms and makes the local tracks that they publish.
 */
public final class MilatroVideo {
    /** The ICE servers that the make-call and incoming-call packets give; every track uses them. */
    public static final List<IceServerConfig> iceServerConfigs = new CopyOnWriteArrayList<>();
    /** How often CallStatsMonitor checks a call's media once the call is in its room. */
    public static final long STATS_PERIOD_MS = 2000;
    private static final int FRAME_RATE = 30;

    private MilatroVideo() {
    }

    /**
     * Joins the call's room. The room waits under its request id until RoomConnectHandler
     * completes it; then the local track is made and published and the call's media is set up.
     * A call that is ending is only released.
     */
    public static void handleCall(MilatroClient client, MilatroCall2 call) {
        if (call.ending) {
            call.releaseResources();
            return;
        }
        MilatroRoom room = new MilatroRoom(client);
        room.listener = new MilatroRoomListener() {
            @Override
            public void onConnected(MilatroRoom connectedRoom) {
                startCallMedia(client, call, connectedRoom);
            }

            @Override
            public void onDisconnected(MilatroRoom disconnectedRoom) {
            }

            @Override
            public void onError(MilatroRoom failedRoom, MilatroError error) {
                if (call.callListener != null) {
                    call.callListener.onError(call, error.getCode(), error.getMessage());
                }
            }
        };
        room.connect(call.callId);
    }

    /**
     * Runs when the call's room is joined: the room becomes call.room, the local track is made,
     * published and set to the call's mute and video state; an answered call
     * subscribes the tracks already in the room; CallStatsMonitor starts on the call's timer. A
     * call that ended while the room was being joined leaves the room instead.
     */
    private static void startCallMedia(MilatroClient client, MilatroCall2 call, MilatroRoom room) {
        if (call.ending || call.signalingState == MilatroCall2.SignalingState.ENDED) {
            room.leave(true, new LeaveRoomListener());
            return;
        }
        call.room = room;
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.videoCall);
        MilatroVideoTrack track = createLocalVideoTrack(client.context, options, call.captureSessionListener, null);
        if (track != null) {
            call.localVideoTrack = track;
            room.publish(track, new LocalVideoPublishListener(call));
            track.mute(call.muted);
            track.enableVideo(call.videoEnabled);
        } else if (call.callListener != null) {
            call.callListener.onError(call, -1, "Can not publish the local video track");
        }
        if (call.signalingState == MilatroCall2.SignalingState.ANSWERED) {
            CallStateHandler.subscribeRemoteTracks(call, room);
        }
        if (call.heartbeatTimer != null) {
            call.heartbeatTimer.schedule(new CallStatsMonitor(call), STATS_PERIOD_MS, STATS_PERIOD_MS);
        }
    }

    /**
     * The call in client.activeCalls whose room is the given room, or null.
     */
    public static MilatroCall2 findCall(MilatroClient client, MilatroRoom room) {
        for (MilatroCall2 call : client.activeCalls.values()) {
            if (call.room == room) {
                return call;
            }
        }
        return null;
    }

    /**
     * Makes a local track: an audio track when the options ask for audio, and a video track from
     * the screen (with screenPermissionData, the MediaProjection permission result) or from the
     * front camera, else the back one, captured at the options' size. The tracks are put in the
     * track's own stream, which publishing reads as remoteStream. Returns null when video is asked
     * for and the device has no camera.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options,
            MilatroVideoTrack.CaptureSessionListener captureSessionListener, Intent screenPermissionData) {
        WebRtcFactory factory = WebRtcFactory.getInstance(context);
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.local = true;
        track.localId = UUID.randomUUID().toString();
        track.factory = factory;
        track.audio = options.audioEnabled();
        track.video = options.videoEnabled();
        track.screen = options.isScreenCapture();
        track.captureSessionListener = captureSessionListener;
        VideoCapturer capturer = null;
        if (track.screen) {
            track.trackType = MilatroVideoTrack.TrackType.SCREEN;
            capturer = new ScreenCapturerAndroid(screenPermissionData, new MediaProjection.Callback() {
            });
        } else if (track.video) {
            capturer = createCameraCapturer(context, track);
            if (capturer == null) {
                return null;
            }
        }
        PeerConnectionFactory peerConnectionFactory = WebRtcFactory.peerConnectionFactory;
        MediaStream stream;
        synchronized (factory) {
            stream = peerConnectionFactory.createLocalMediaStream(track.localId);
            if (track.audio) {
                track.audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                track.audioTrack = peerConnectionFactory.createAudioTrack(track.localId + "-audio", track.audioSource);
                stream.addTrack(track.audioTrack);
            }
            if (capturer != null) {
                track.videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
                track.videoTrack = peerConnectionFactory.createVideoTrack(track.localId + "-video", track.videoSource);
                stream.addTrack(track.videoTrack);
            }
        }
        track.remoteStream = stream;
        if (capturer != null) {
            track.videoTrack.addSink(track.screen ? factory.screenFrameSink : factory.localFrameSink);
            VideoDimensions dimensions = options.getVideoDimensions() != null
                    ? options.getVideoDimensions() : VideoDimensions.WVGA_VIDEO_DIMENSIONS;
            SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureThread", factory.eglBase.getEglBaseContext());
            capturer.initialize(textureHelper, context.getApplicationContext(),
                    new CaptureObserver(track, track.videoSource.getCapturerObserver(), textureHelper));
            track.videoCapturer = capturer;
            capturer.startCapture(dimensions.width, dimensions.height, FRAME_RATE);
        }
        return track;
    }

    /**
     * Finds the cameras as MilatroCall2.detectCameras does and opens the front one, else the back
     * one; null when there is neither.
     */
    private static VideoCapturer createCameraCapturer(Context context, MilatroVideoTrack track) {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator();
        for (String deviceName : enumerator.getDeviceNames()) {
            if (StringUtils.isEmpty(track.frontCameraName) && enumerator.isFrontFacing(deviceName)) {
                track.frontCameraName = deviceName;
            }
            if (StringUtils.isEmpty(track.rearCameraName) && enumerator.isBackFacing(deviceName)) {
                track.rearCameraName = deviceName;
            }
        }
        // Switching between cameras needs both.
        track.cameraSwitchable = !StringUtils.isEmpty(track.frontCameraName) && !StringUtils.isEmpty(track.rearCameraName);
        track.frontCamera = !StringUtils.isEmpty(track.frontCameraName);
        String cameraName = track.frontCamera ? track.frontCameraName : track.rearCameraName;
        if (StringUtils.isEmpty(cameraName)) {
            return null;
        }
        return enumerator.createCapturer(cameraName, null);
    }

    /**
     * Releases every track of the room.
     */
    public static void release(Context context, MilatroRoom room) {
        for (MilatroVideoTrack track : new ArrayList<>(room.tracks.values())) {
            track.release();
        }
    }

    /**
     * Passes the capturer's frames to the track's video source and tells the track's
     * CaptureSessionListener when capture starts and stops; once capture stops, the capturer's
     * texture helper is disposed.
     */
    private static final class CaptureObserver implements CapturerObserver {
        private final MilatroVideoTrack track;
        private final CapturerObserver sourceObserver;
        private final SurfaceTextureHelper textureHelper;

        CaptureObserver(MilatroVideoTrack track, CapturerObserver sourceObserver, SurfaceTextureHelper textureHelper) {
            this.track = track;
            this.sourceObserver = sourceObserver;
            this.textureHelper = textureHelper;
        }

        @Override
        public void onCapturerStarted(boolean success) {
            sourceObserver.onCapturerStarted(success);
            if (success && track.captureSessionListener != null) {
                track.captureSessionListener.onCapturerStarted(track.trackType);
            }
        }

        @Override
        public void onCapturerStopped() {
            sourceObserver.onCapturerStopped();
            textureHelper.dispose();
            if (track.captureSessionListener != null) {
                track.captureSessionListener.onCapturerStopped(track.trackType);
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            sourceObserver.onFrameCaptured(frame);
        }
    }
}
