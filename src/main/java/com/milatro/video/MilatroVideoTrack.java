package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.IceCandidateData;
import unnamed.IceServerConfig;
import unnamed.JsonRequest;
import unnamed.ListenerUtil;
import unnamed.MediaConstraintsUtil;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.SdpOfferObserver;
import unnamed.SignalType;
import unnamed.StringUtils;

/**
 * Holds the state of one local or remote track in a room, together with its peer connection,
 * renderers and, for local tracks only, its capture sources.
 */
public class MilatroVideoTrack {

    /**
     * getValue returns a short code, for example SCREEN gives 1.
     */
    public enum TrackType {
        CAMERA((short) 0),
        SCREEN((short) 1),
        PLAYER((short) 2);

        private final short value;

        TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaType {
        AUDIO((short) 1),
        VIDEO((short) 2);

        private final short value;

        MediaType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 2 maps to VIDEO; every other value, including unknown codes, falls back to AUDIO.
         */
        public static MediaType getType(int value) {
            switch (value) {
                case 2:
                    return VIDEO;
                default:
                    return AUDIO;
            }
        }

        /**
         * This code is sent as the mediaType field of enable and disable requests, for example
         * AUDIO gives 1.
         */
        public short getValue() {
            return value;
        }
    }

    public static class Options {

        private boolean audio;
        private boolean video;
        private boolean screen;
        private VideoDimensions videoDimensions;

        /**
         * Defaults are audio on, video on and screen off; videoDimensions stays null until it is
         * set.
         */
        public Options() {
            this.audio = true;
            this.video = true;
            this.screen = false;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }

    public enum MediaState {
        CONNECTED((short) 0),
        DISCONNECTED((short) 1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }



    public boolean audio = true;
    public boolean video = true;
    public boolean screen = false;
    public boolean screenShared = false;
    public MilatroClient milatroClient;
    public String trackId;
    public String userId;
    public String roomId;
    public String peerId;
    public String localId;
    /**
     * Holds ICE candidates that arrive before both localReady and remoteReady are set.
     * queueIceCandidate drains it in arrival order.
     */
    public final LinkedBlockingQueue<IceCandidateData> pendingCandidates = new LinkedBlockingQueue<>();
    public PeerConnection peerConnection;
    public boolean localReady;
    public boolean remoteReady;
    public WebRtcFactory factory;
    public SurfaceViewRenderer surfaceView;
    public TextureViewRenderer textureView;
    public boolean local;
    public MediaStream remoteStream;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public Listener listener;
    public CaptureSessionListener captureSessionListener;
    public boolean cameraSwitchable = true;
    public boolean frontCamera = true;
    public String frontCameraName = "";
    public String rearCameraName = "";
    public TrackType trackType = TrackType.CAMERA;

    /**
     * Builds the peer connection from MilatroVideo.iceServerConfigs, adds tracks when sending,
     * then creates an offer. An empty config list yields a connection with no ICE servers.
     */
    public final void createConnection(Context context, boolean isSender) {
        List<IceServerConfig> iceServerConfigs = MilatroVideo.iceServerConfigs;
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (int i = 0; i < iceServerConfigs.size(); i++) {
            IceServerConfig config = iceServerConfigs.get(i);
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(config.url);
            builder.setUsername(config.username);
            builder.setPassword(config.password);
            iceServers.add(builder.createIceServer());
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // RTCP mux is required, gathering is continual and TCP candidates are disabled. Unified
        // plan is what lets addTrack below take stream ids.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        WebRtcFactory webRtcFactory = WebRtcFactory.getInstance(context);
        factory = webRtcFactory;
        PeerConnectionObserver observer = new PeerConnectionObserver(this);
        PeerConnection connection;
        // Peer connections are created while holding the factory's lock.
        synchronized (webRtcFactory) {
            connection = WebRtcFactory.peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        }
        peerConnection = connection;

        // In the sending path, every audio and video track of remoteStream is added under one
        // stream id. remoteStream must therefore be set before publish.
        if (isSender) {
            List<String> streamIds = Collections.singletonList("ARDAMS");
            if (!StringUtils.isEmpty(remoteStream.audioTracks)) {
                List<AudioTrack> audioTracks = remoteStream.audioTracks;
                for (int i = 0; i < audioTracks.size(); i++) {
                    AudioTrack audioTrack = audioTracks.get(i);
                    peerConnection.addTrack(audioTrack, streamIds);
                }
            }
            if (!StringUtils.isEmpty(remoteStream.videoTracks)) {
                List<VideoTrack> videoTracks = remoteStream.videoTracks;
                for (int i = 0; i < videoTracks.size(); i++) {
                    VideoTrack videoTrack = videoTracks.get(i);
                    peerConnection.addTrack(videoTrack, streamIds);
                }
            }
        }

        // Video is offered when either camera video or screen capture is on. Audio follows only
        // the audio flag.
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        if (audio) {
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "false", sdpMediaConstraints.mandatory);
        }
        if (video || screen) {
            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", sdpMediaConstraints.mandatory);
        }
        // An offer is created for senders and for receivers alike.
        peerConnection.createOffer(new SdpOfferObserver(this, true), sdpMediaConstraints);
    }

    /**
     * Lấy track ID.
     *
     * @return track ID.
     */
    public String getId() {
        return trackId;
    }

    /**
     * Kiểm tra audio của track có được bật hay không.
     *
     * @return TRUE nếu audio của track được bật, FALSE nếu không.
     */
    public boolean audioEnabled() {
        return audio;
    }

    /**
     * Kiểm tra video của track có được bật hay không.
     *
     * @return TRUE nếu video của track được bật, FALSE nếu không.
     */
    public boolean videoEnabled() {
        return video;
    }

    /**
     * Kiểm tra loại track là màn hình hay camera.
     *
     * @return TRUE nếu track là màn hình, FALSE nếu là camera.
     */
    public boolean isScreenCapture() {
        return screen;
    }

    /**
     * Lấy user ID sở hữu track.
     *
     * @return user ID.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Lấy Room ID chứa track.
     *
     * @return Room ID.
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Lấy local track ID.
     *
     * @return Local ID.
     */
    public String getLocalId() {
        return localId;
    }

    /**
     * Track listener interface.
     */
    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState state);
    }

    public interface CaptureSessionListener {
        void onCapturerStarted(TrackType trackType);

        void onCapturerStopped(TrackType trackType);
    }

    /**
     * Đăng ký track listener.
     *
     * @param listener Listener của track.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Kiểm tra xem track có phải local hay không.
     *
     * @return TRUE nếu là local track, FALSE nếu là remote track.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Lấy loại Track
     *
     * @return loại Track
     */
    public TrackType getTrackType() {
        return trackType;
    }

    public void setCaptureSessionListener(CaptureSessionListener listener) {
        this.captureSessionListener = listener;
    }

    /**
     * Giải phóng track, nên gọi khi không sử dụng track sau đó.
     */
    public void release() {
        // The track may be registered under its server trackId or its localId, so both keys are
        // removed from the room.
        if (milatroClient != null) {
            MilatroRoom room = milatroClient.rooms.get(roomId);
            if (room != null) {
                room.tracks.remove(trackId);
                room.tracks.remove(localId);
            }
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }

        if (textureView != null) {
            textureView.release();
            textureView = null;
        }

        // Only local tracks own their audio source, capturer and video source. For remote tracks
        // these are left untouched.
        if (local) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturer != null) {
                // A failure in stopCapture is logged and then ignored, so that dispose and the
                // source cleanup still run.
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    Logger.getLogger(MilatroVideoTrack.class.getName()).log(Level.SEVERE, null, e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    /**
     * Khởi tạo SurfaceViewRenderer để render video của track.
     *
     * @param context the context of the SurfaceViewRenderer.
     * @return SurfaceViewRenderer hiển thị video của track.
     */
    public SurfaceViewRenderer getView(Context context) {
        // The renderer is created once; later calls return it and ignore the context they are
        // given.
        if (surfaceView == null) {
            surfaceView = new SurfaceViewRenderer(context);
        }
        return surfaceView;
    }

    /**
     * Lấy TextureViewRenderer.
     *
     * @param context the context of the TextureViewRenderer.
     * @return TextureViewRenderer hiển thị video của track.
     */
    public TextureViewRenderer getView2(Context context) {
        if (textureView == null) {
            textureView = new TextureViewRenderer(context);
        }
        return textureView;
    }

    /**
     * Render video của track.
     *
     * @param mirror TRUE để lật video ngang.
     */
    public void renderView(boolean mirror) {
        renderView(mirror, ScalingType.SCALE_ASPECT_FIT, null);
    }

    /**
     * Render video của track.
     *
     * @param mirror   TRUE để lật video ngang.
     * @param listener {@link RendererCommon.RendererEvents} lắng nghe sự kiện của renderer.
     */
    public void renderView(boolean mirror, RendererEvents listener) {
        renderView(mirror, ScalingType.SCALE_ASPECT_FIT, listener);
    }

    /**
     * Render video của track.
     *
     * @param mirror      TRUE để lật video ngang.
     * @param scalingType Kiểu scale video.
     */
    public void renderView(boolean mirror, ScalingType scalingType) {
        renderView(mirror, scalingType, null);
    }

    /**
     * Render video của track.
     *
     * @param mirror      TRUE để lật video ngang.
     * @param scalingType Kiểu scale video.
     * @param listener    {@link RendererCommon.RendererEvents} lắng nghe sự kiện của renderer.
     */
    public void renderView(boolean mirror, ScalingType scalingType, RendererEvents listener) {
        // Renders into surfaceView, so getView must have been called first. Local tracks render
        // videoTrack. Remote tracks render only the first video track of remoteStream, and nothing
        // happens when there is none.
        if (local) {
            factory.renderTo(videoTrack, surfaceView, mirror, scalingType, listener);
        } else {
            if (remoteStream != null && remoteStream.videoTracks != null && !remoteStream.videoTracks.isEmpty()) {
                factory.renderTo(remoteStream.videoTracks.get(0), surfaceView, mirror, scalingType, listener);
            }
        }
    }

    /**
     * Render video của track lên TextureViewRenderer.
     */
    public void renderView2() {
        renderView2(ScalingType.SCALE_ASPECT_FIT, null);
    }

    /**
     * Render video của track lên TextureViewRenderer.
     *
     * @param listener {@link RendererCommon.RendererEvents} lắng nghe sự kiện của renderer.
     */
    public void renderView2(RendererEvents listener) {
        renderView2(ScalingType.SCALE_ASPECT_FIT, listener);
    }

    /**
     * Render video của track lên TextureViewRenderer.
     *
     * @param scalingType Kiểu scale video.
     */
    public void renderView2(ScalingType scalingType) {
        renderView2(scalingType, null);
    }

    /**
     * Render video của track lên TextureViewRenderer.
     *
     * @param scalingType Kiểu scale video.
     * @param listener    {@link RendererCommon.RendererEvents} lắng nghe sự kiện của renderer.
     */
    public void renderView2(ScalingType scalingType, RendererEvents listener) {
        // Same rules as renderView, but it targets textureView, which must come from getView2
        // first.
        if (local) {
            factory.renderTo(videoTrack, textureView, scalingType, listener);
        } else {
            if (remoteStream != null && remoteStream.videoTracks != null && !remoteStream.videoTracks.isEmpty()) {
                factory.renderTo(remoteStream.videoTracks.get(0), textureView, scalingType, listener);
            }
        }
    }

    /**
     * Mute track.
     *
     * @param mute TRUE để mute track, FALSE để unmute track.
     */
    public void mute(boolean mute) {
        // This only toggles the local audio track and does nothing when there is none. Other
        // participants are told through sendAudioEnableNotification.
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    /**
     * Bật/Tắt video của track.
     *
     * @param enable TRUE để bật video, FALSE để tắt video.
     */
    public void enableVideo(boolean enable) {
        // This only toggles the local video track. Other participants are told through
        // sendVideoEnableNotification.
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Chuyển đổi camera ở thiết bị (chỉ có tác dụng với Track được capture từ camera).
     *
     * @param statusListener Listener nhận kết quả thực hiện.
     */
    public void switchCamera(StatusListener statusListener) {
        // This method does nothing, and never calls statusListener, when the capturer is missing
        // or is not a camera capturer.
        if (cameraSwitchable) {
            if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
                cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // The active camera is tracked by toggling frontCamera. The next switch
                        // then targets the other stored name.
                        frontCamera = !frontCamera;
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String errMsg) {
                        if (statusListener != null) {
                            ListenerUtil.notifyError(-1, errMsg, statusListener);
                        }
                    }
                }, frontCamera ? rearCameraName : frontCameraName);
            }
        } else {
            // When switching is disabled, the failure says which camera name is empty. If both
            // names are set, no callback is made.
            if (StringUtils.isEmpty(frontCameraName) && StringUtils.isEmpty(rearCameraName)) {
                ListenerUtil.notifyError(-1, "The device does not have any cameras", statusListener);
            } else if (StringUtils.isEmpty(rearCameraName)) {
                ListenerUtil.notifyError(-1, "The device does not have a rear camera", statusListener);
            } else if (StringUtils.isEmpty(frontCameraName)) {
                ListenerUtil.notifyError(-1, "The device does not have a front camera", statusListener);
            }
        }
    }

    /**
     * Gửi sự kiện thay đổi trạng thái audio của track.
     *
     * @param enable         Trạng thái audio.
     * @param statusListener Listener nhận kết quả thực hiện.
     */
    public void sendAudioEnableNotification(boolean enable, StatusListener statusListener) {
        // The id is taken under RequestRegistry.counterLock so that concurrent requests get distinct ids.
        // The listener is stored under that id before sending, so the reply can find it.
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        JsonRequest request = new JsonRequest(SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        RequestParams.putIds(requestId, request, "requestId", "roomId", roomId);
        request.put("mediaType", Integer.valueOf(MediaType.AUDIO.getValue()));
        request.put("enable", enable);
        request.put("serverTrackId", trackId);
        // milatroClient must be non-null here. Without a requestSender the request is not sent.
        RequestSender requestSender = milatroClient.requestSender;
        if (requestSender != null) {
            requestSender.send(request);
        }
    }

    /**
     * Gửi sự kiện thay đổi trạng thái video của track.
     *
     * @param enable         Trạng thái video.
     * @param statusListener Listener nhận kết quả thực hiện.
     */
    public void sendVideoEnableNotification(boolean enable, StatusListener statusListener) {
        // Same as sendAudioEnableNotification, except the mediaType code is VIDEO, which is 2.
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        JsonRequest request = new JsonRequest(SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        RequestParams.putIds(requestId, request, "requestId", "roomId", roomId);
        request.put("mediaType", Integer.valueOf(MediaType.VIDEO.getValue()));
        request.put("enable", enable);
        request.put("serverTrackId", trackId);
        RequestSender requestSender = milatroClient.requestSender;
        if (requestSender != null) {
            requestSender.send(request);
        }
    }

    /**
     * Chuyển đổi camera ở thiết bị của Track (chỉ có tác dụng với Track được capture từ camera).
     *
     * @param statusListener Listener nhận kết quả thực hiện.
     * @param cameraId       ID của camera cần chuyển đổi.
     */
    public void switchCamera(StatusListener statusListener, String cameraId) {
        // Unlike switchCamera(StatusListener), this leaves frontCamera unchanged and ignores
        // cameraSwitchable. With no camera capturer it does nothing and never notifies the
        // listener.
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(new CameraSwitchCallback(statusListener), cameraId);
        }
    }

    /**
     * Publishing uses the sending path, which adds the tracks of remoteStream to the connection.
     */
    public void publish(Context context) {
        createConnection(context, true);
    }

    public void subscribe(Context context) {
        createConnection(context, false);
    }

    /**
     * Candidates are buffered until both flags are set. Once they are, the queue is drained first
     * so earlier candidates are applied before this one. Both methods are synchronized on this
     * track, so draining and adding do not interleave.
     */
    public final synchronized void queueIceCandidate(IceCandidateData iceCandidateData) {
        if (localReady && remoteReady) {
            while (!pendingCandidates.isEmpty()) {
                IceCandidateData iceCandidate = pendingCandidates.poll();
                if (iceCandidate != null) {
                    addIceCandidate(iceCandidate);
                }
            }
            addIceCandidate(iceCandidateData);
        } else {
            pendingCandidates.add(iceCandidateData);
        }
    }

    /**
     * Requires peerConnection to exist, meaning createConnection has run and release has not.
     */
    public final synchronized void addIceCandidate(IceCandidateData iceCandidateData) {
        IceCandidate iceCandidate = new IceCandidate(iceCandidateData.sdpMid, iceCandidateData.sdpMLineIndex, iceCandidateData.sdp);
        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Chụp lại hình ảnh đang quay của track.
     */
    public void snapshotLocal(CallbackListener<Bitmap> callbackListener) {
        // This only stores the callback on the shared factory. A later call replaces an earlier,
        // pending callback.
        if (factory != null) {
            factory.localSnapshotCallback = callbackListener;
        }
    }

    /**
     * Chụp lại hình ảnh đang quay của track sử dụng để chia sẻ màn hình trong cuộc gọi.
     */
    public void snapshotScreen(CallbackListener<Bitmap> callbackListener) {
        if (factory != null) {
            factory.screenSnapshotCallback = callbackListener;
        }
    }
}
