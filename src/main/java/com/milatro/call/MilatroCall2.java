/*
 * Holds one call's state and drives it through signaling and media. makeCall, ringing, answer,
 * reject, hangup, sendCallInfo and sendDTMF each take a request id from RequestRegistry's shared
 * counter, register a listener under it for the server's reply, and send through the client.
 * Methods such as answer, hangup and mute check permissions or the client on the caller's thread,
 * then post the real work to the client's executor, so the fields they change are set only once
 * that task runs. The listener classes in this package finish each flow when replies arrive.
 * releaseResources ends it by dropping the room and both timers and removing the call from
 * activeCalls.
 */
package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build.VERSION_CODES;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import java.math.BigInteger;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

import unnamed.CallExistenceProbeTask;
import unnamed.CallSignalingSender;
import unnamed.JsonRequest;
import unnamed.ListenerUtil;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.SignalType;
import unnamed.StringUtils;

public class MilatroCall2 {
    public final Context context;

    public final MilatroClient client;
    public final String fromNumber;
    public final String toNumber;
    public String fromAlias;
    public String toAlias;
    /**
     * Default until MakeCallListener copies in the server's type; the incoming-call constructor
     * leaves this default in place.
     */
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    public String encryptNumber;
    public boolean videoCall;
    public String custom;
    public JSONObject encryptPhone;
    /**
     * Null for an outgoing call until MakeCallListener stores the server's id. While it is null,
     * endCallRequest skips the server request; releaseResources uses it as the activeCalls key.
     */
    public String callId;
    /**
     * True from the two constructors that take no call id. endCallRequest sends an end-call
     * request for outgoing or answered calls and a response code for incoming unanswered ones.
     */
    public boolean outgoing;
    /**
     * Starts null; answer sets ANSWERED, while reject and endCallRequest set ENDED. Once it is
     * ENDED or BUSY, endCallRequest does nothing.
     */
    public SignalingState signalingState;
    /**
     * Last response code set locally: 180 in ringing, 200 in answer, 487 once reject or
     * endCallRequest runs; it starts at 0.
     */
    public int callStatus;
    /**
     * Not set in this class. When true, answer reports onHandledOnAnotherDevice instead of
     * answering, and endCallRequest returns without doing anything.
     */
    public boolean handledOnAnotherDevice;
    public MilatroCallListener callListener;
    /**
     * mute applies this to the current local track, and republishLocalVideo applies it again to
     * each new track.
     */
    public boolean muted;
    /**
     * enableVideo applies this to the current local track, republishLocalVideo applies it again to
     * each new track, and setVideoCall overwrites it.
     */
    public boolean videoEnabled;
    /**
     * Starts true, but every constructor overwrites it through detectCameras.
     */
    public boolean hasCamera = true;
    /**
     * Names the camera the next switchCamera(StatusListener) goes to: true picks backCameraName.
     * SwitchCameraListener flips it after each successful switch.
     */
    public boolean useBackCamera = true;
    /**
     * Stays empty when detectCameras finds no front-facing device; switchCamera picks its error
     * message from which of the two names is empty.
     */
    public String frontCameraName = "";
    public String backCameraName = "";
    /**
     * When true, mute and enableVideo also send a media-state notification through the local
     * track.
     */
    public boolean autoSendMediaStateEvent = false;
    public MilatroVideoTrack.CaptureSessionListener captureSessionListener;
    /**
     * Null means republishLocalVideo leaves the video dimensions at the Options default.
     */
    public com.milatro.call.VideoQuality quality;
    public String customDataFromServer;
    public String parentCallId;
    /**
     * Not started in this class; releaseResources cancels and clears it.
     */
    public Timer ringTimer;
    /**
     * Reset to 0 by leaveRoom and releaseResources and not otherwise changed in this class.
     */
    public int zeroRateReportCount;
    public double lastStatsTimeSeconds = 0;
    public long lastAudioBytesReceived = 0;
    public long audioBitrate = 0;
    /**
     * Cleared by leaveRoom and not otherwise read or set in this class.
     */
    public boolean republishNeeded = false;
    /**
     * Set once by leaveRoom so that any later call returns at once; it is not cleared in this
     * class.
     */
    public boolean ending = false;
    /**
     * Not assigned a room in this class. releaseResources releases it and nulls it, and
     * republishLocalVideo does nothing while it is null.
     */
    public MilatroRoom room;
    /**
     * Replaced by republishLocalVideo. The view, render, snapshot, mute and enableVideo paths skip
     * their track calls while it is null.
     */
    public MilatroVideoTrack localVideoTrack;
    /**
     * Not assigned in this class; collectCallStats reads its peer connection and does not call
     * back without it.
     */
    public MilatroVideoTrack remoteVideoTrack;
    /**
     * Set by ScreenPublishListener only after a publish succeeds, and cleared by
     * stopCaptureScreen.
     */
    public MilatroVideoTrack screenVideoTrack;
    /**
     * Runs CallExistenceProbeTask. It is started by the incoming-call constructor or
     * MakeCallListener and cancelled by releaseResources.
     */
    public Timer heartbeatTimer;
    public String clientUserId;

    /**
     * Outgoing audio call by default (videoCall stays false). client must be non-null, because its
     * context and userId are read at once; camera names are detected here.
     */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;
        this.outgoing = true;
        this.clientUserId = client.userId;
        detectCameras();
    }

    /**
     * Outgoing call whose videoCall flag also sets videoEnabled, so a video call starts with video
     * on.
     */
    public MilatroCall2(MilatroClient client, String from, String to, boolean videoCall) {
        this.context = client.context;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;
        this.outgoing = true;
        this.videoCall = videoCall;
        this.videoEnabled = videoCall;
        this.clientUserId = client.userId;
        detectCameras();
    }

    /**
     * Incoming call with a known id. It registers itself in the client's activeCalls and starts
     * the existence probe straight away, first after 180000 ms (three minutes) and then every
     * three minutes; outgoing stays false.
     */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.context = client.context;
        this.callId = callId;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;
        this.clientUserId = client.userId;
        detectCameras();
        client.activeCalls.put(callId, this);
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new CallExistenceProbeTask(this), 180000, 180000);
        }
    }

    /**
     * Uses the Camera2 enumerator when the device supports it, otherwise Camera1, and keeps the
     * first front-facing and the first back-facing device names. Example: a device that lists only
     * a front camera leaves backCameraName empty, so hasCamera is false and
     * switchCamera(StatusListener) reports a missing rear camera.
     */
    public final void detectCameras() {
        CameraEnumerator enumerator;
        boolean camera2Supported = Camera2Enumerator.isSupported(context);
        if (camera2Supported) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }

        String[] deviceNames = enumerator.getDeviceNames();
        // With no devices, both names keep their previous values, which are empty on the
        // constructor call because the field initializers run first.
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    backCameraName = deviceName;
                    break;
                }
            }
        }

        // Switching cameras needs both a front and a back camera
        hasCamera = !StringUtils.isEmpty(frontCameraName) && !StringUtils.isEmpty(backCameraName);
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return fromNumber;
    }

    public String getTo() {
        return toNumber;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String getEncryptNumber() {
        return encryptNumber;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Also sets videoEnabled, which overwrites any earlier enableVideo choice.
     */
    public void setVideoCall(boolean isVideo) {
        videoCall = isVideo;
        videoEnabled = isVideo;
    }

    public void setCustom(String data) {
        custom = data;
    }

    public void setEncryptPhone(JSONObject encryptData) {
        encryptPhone = encryptData;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public int getCallStatus() {
        return callStatus;
    }

    /**
     * The assignment runs on the client's executor, so callbacks fired before that task runs still
     * see the old listener.
     */
    public void setCallListener(MilatroCallListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> callListener = listener);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public String getCustomDataFromYourServer() {
        return customDataFromServer;
    }

    public boolean isMute() {
        return muted;
    }

    public void setAutoSendTrackMediaStateChangeEvent(boolean autoSend) {
        autoSendMediaStateEvent = autoSend;
    }

    /**
     * Maps each deprecated nested constant to the top-level VideoQuality of the same name. A null
     * argument throws NullPointerException from the switch.
     */
    @Deprecated
    public void setQuality(VideoQuality quality) {
        switch (quality) {
            case QUALITY_288P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_288P;
                break;
            case QUALITY_480P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_480P;
                break;
            case QUALITY_720P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_720P;
                break;
            case QUALITY_1080P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_1080P;
                break;
        }
    }

    public com.milatro.call.VideoQuality getVideoQuality() {
        return quality;
    }

    public void setVideoQuality(com.milatro.call.VideoQuality quality) {
        this.quality = quality;
    }

    public void setCaptureSessionListener(MilatroVideoTrack.CaptureSessionListener listener) {
        captureSessionListener = listener;
    }

    /**
     * Checks RECORD_AUDIO, plus CAMERA for a video call, and then the client connection, all on
     * the caller's thread. Each failure reports code -1 to both the given listener and
     * callListener, and stops. Only when every check passes is sendMakeCallRequest posted to the
     * executor.
     */
    public void makeCall(StatusListener listener) {
        if (client != null) {
            boolean isGrantedAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (listener != null) {
                        ListenerUtil.notifyError(-1, "Permission is not granted", listener);
                    }
                    if (callListener != null) {
                        callListener.onError(this, -1, "Permission is not granted");
                    }
                    return;
                }
            } else {
                if (!isGrantedAudio) {
                    if (listener != null) {
                        ListenerUtil.notifyError(-1, "Permission is not granted", listener);
                    }
                    if (callListener != null) {
                        callListener.onError(this, -1, "Permission is not granted");
                    }
                    return;
                }
            }
            // The connection is checked here, before posting, whereas answer checks it inside its
            // executor task.
            if (!client.isAlreadyConnected()) {
                if (listener != null) {
                    ListenerUtil.notifyError(-1, "MilatroClient has not been connected yet", listener);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "MilatroClient has not been connected yet");
                }
                return;
            }
            client.getExecutor().execute(() -> sendMakeCallRequest(listener));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * On the executor, sets callStatus to 180 and sends 180 as the call response. A given listener
     * is stored under the new request id to receive the server's reply.
     */
    public void ringing(StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int requestId;
                // RequestRegistry's counter is shared by every request. Pre-incrementing under its
                // lock gives each request a distinct id; for example, a seed of 41 yields 42.
                synchronized (RequestRegistry.counterLock) {
                    requestId = ++RequestRegistry.requestIdSeed;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                callStatus = 180;
                CallSignalingSender.sendCallResponse(client, requestId, callId, 180, "Call ringing function");
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Permissions are checked on the caller's thread, as in makeCall. The connection, other-device
     * and ended checks run inside the executor task and report only to callListener; the given
     * listener gets no callback in those cases.
     */
    public void answer(StatusListener listener) {
        if (client != null) {
            boolean isGrantedAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (listener != null) {
                        ListenerUtil.notifyError(-1, "Permission is not granted", listener);
                    }
                    if (callListener != null) {
                        callListener.onError(this, -1, "Permission is not granted");
                    }
                    return;
                }
            } else {
                if (!isGrantedAudio) {
                    if (listener != null) {
                        ListenerUtil.notifyError(-1, "Permission is not granted", listener);
                    }
                    if (callListener != null) {
                        callListener.onError(this, -1, "Permission is not granted");
                    }
                    return;
                }
            }
            client.getExecutor().execute(() -> {
                if (!client.isAlreadyConnected()) {
                    if (callListener != null) {
                        callListener.onError(this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                if (handledOnAnotherDevice) {
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(MilatroCall2.this, signalingState, "This call is handled on another device.");
                    }
                    return;
                }
                // An ENDED call, for example after reject or hangup, is reported as ended with
                // cause CALL_NOT_EXIST_IN_SERVER instead of being answered.
                if (signalingState == SignalingState.ENDED) {
                    if (callListener != null) {
                        callListener.onSignalingStateChange(this, SignalingState.ENDED, EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                    }
                    return;
                }
                // State is set to ANSWERED before the response goes out, so a hangup queued after
                // this task takes the end-call request path in endCallRequest.
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                int requestId;
                synchronized (RequestRegistry.counterLock) {
                    requestId = ++RequestRegistry.requestIdSeed;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                CallSignalingSender.sendCallResponse(client, requestId, callId, 200, "Call answer function");
                if (callListener != null) {
                    callListener.onSignalingStateChange(this, SignalingState.ANSWERED, "Starting", -1, "");
                }
                // MilatroVideo.handleCall runs last, after the ANSWERED callback.
                MilatroVideo.handleCall(client, this);
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void hangup(StatusListener listener) {
        hangup("Call hangup function", listener);
    }

    /**
     * Posts endCallRequest to the executor. The reason goes to the server either as the end-call
     * reason or as the response reason.
     */
    public void hangup(String reason, StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> endCallRequest(listener, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Posts releaseResources to the executor, so teardown from the publish, reject and end-call
     * paths runs on the same executor as other call work.
     */
    public final void releaseResourcesAsync() {
        if (client != null) {
            client.getExecutor().execute(this::releaseResources);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void reject(StatusListener listener) {
        reject("Call reject function", listener);
    }

    /**
     * Always registers a RejectCallListener, even for a null listener, because that wrapper
     * performs the release on success. Sends 486 as the response code, then marks the call 487 and
     * ENDED at once, before the server replies, so a later answer or hangup sees ENDED.
     */
    public void reject(String reason, StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int requestId;
                synchronized (RequestRegistry.counterLock) {
                    requestId = ++RequestRegistry.requestIdSeed;
                }
                RequestRegistry.statusListeners.put(requestId, new RejectCallListener(this, listener));
                CallSignalingSender.sendCallResponse(client, requestId, callId, 486, reason);
                callStatus = 487;
                signalingState = SignalingState.ENDED;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Returns null until a local track exists; otherwise returns the track's SurfaceViewRenderer
     * for this call's context.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localVideoTrack == null) {
            return null;
        }
        return localVideoTrack.getView(context);
    }

    /**
     * Same as getLocalView, but returns the track's TextureViewRenderer.
     */
    public TextureViewRenderer getLocalView2() {
        if (localVideoTrack == null) {
            return null;
        }
        return localVideoTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteVideoTrack == null) {
            return null;
        }
        return remoteVideoTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteVideoTrack == null) {
            return null;
        }
        return remoteVideoTrack.getView2(context);
    }

    /**
     * Every render overload below does nothing while its track is null. Overloads given only a
     * scaling type pass a null renderer listener to the track.
     */
    public void renderLocalView(boolean zoomOverlay) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(zoomOverlay);
        }
    }

    public void renderLocalView(boolean zoomOverlay, RendererEvents rendererListener) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(zoomOverlay, rendererListener);
        }
    }

    public void renderLocalView(boolean zoomOverlay, ScalingType scalingType) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(zoomOverlay, scalingType, null);
        }
    }

    public void renderLocalView(boolean zoomOverlay, ScalingType scalingType, RendererEvents rendererListener) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(zoomOverlay, scalingType, rendererListener);
        }
    }

    public void renderLocalView2() {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2();
        }
    }

    public void renderLocalView2(RendererEvents rendererListener) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(rendererListener);
        }
    }

    public void renderLocalView2(ScalingType scalingType) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(scalingType, null);
        }
    }

    public void renderLocalView2(ScalingType scalingType, RendererEvents rendererListener) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(scalingType, rendererListener);
        }
    }

    public void renderRemoteView(boolean zoomOverlay) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(zoomOverlay);
        }
    }

    public void renderRemoteView(boolean zoomOverlay, RendererEvents rendererListener) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(zoomOverlay, rendererListener);
        }
    }

    public void renderRemoteView(boolean zoomOverlay, ScalingType scalingType) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(zoomOverlay, scalingType, null);
        }
    }

    public void renderRemoteView(boolean zoomOverlay, ScalingType scalingType, RendererEvents rendererListener) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(zoomOverlay, scalingType, rendererListener);
        }
    }

    public void renderRemoteView2() {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2();
        }
    }

    public void renderRemoteView2(RendererEvents rendererListener) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(rendererListener);
        }
    }

    public void renderRemoteView2(ScalingType scalingType) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(scalingType, null);
        }
    }

    public void renderRemoteView2(ScalingType scalingType, RendererEvents rendererListener) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(scalingType, rendererListener);
        }
    }

    /**
     * On the executor, records the flag first. When autoSendMediaStateEvent is on, it sends the
     * audio-enabled notification with the inverse of mute, then mutes the track. Without a local
     * track only the flag changes, and republishLocalVideo applies it to the next track.
     */
    public void mute(boolean mute) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                muted = mute;
                if (autoSendMediaStateEvent && localVideoTrack != null) {
                    localVideoTrack.sendAudioEnableNotification(!mute, new AudioMuteNotifyListener());
                }
                if (localVideoTrack != null) {
                    localVideoTrack.mute(muted);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Same order as mute, but the notification carries enable unchanged, and both the notification
     * and the track call need a local track.
     */
    public void enableVideo(boolean enable) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                videoEnabled = enable;
                if (localVideoTrack != null) {
                    if (autoSendMediaStateEvent) {
                        localVideoTrack.sendVideoEnableNotification(enable, new VideoEnableNotifyListener());
                    }
                    localVideoTrack.enableVideo(videoEnabled);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * With both cameras present, switches the local track to the camera chosen by useBackCamera,
     * and SwitchCameraListener flips that flag on success. Example: useBackCamera starts true, so
     * the first switch targets backCameraName and the next targets frontCameraName. Without both
     * cameras the caller gets code -1 naming what is missing, on the caller's thread, and nothing
     * is posted.
     */
    public void switchCamera(StatusListener listener) {
        if (client != null) {
            if (hasCamera) {
                client.getExecutor().execute(() -> {
                    // With no local track, there is no switch and no callback at all.
                    if (localVideoTrack != null) {
                        SwitchCameraListener switchCameraListener = new SwitchCameraListener(this, listener);
                        String cameraName = useBackCamera ? backCameraName : frontCameraName;
                        localVideoTrack.switchCamera(switchCameraListener, cameraName);
                    }
                });
            } else {
                if (StringUtils.isEmpty(frontCameraName) && StringUtils.isEmpty(backCameraName)) {
                    ListenerUtil.notifyError(-1, "The device does not have any cameras", listener);
                } else if (StringUtils.isEmpty(backCameraName)) {
                    ListenerUtil.notifyError(-1, "The device does not have a rear camera", listener);
                } else if (StringUtils.isEmpty(frontCameraName)) {
                    ListenerUtil.notifyError(-1, "The device does not have a front camera", listener);
                }
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switches to an explicit camera name without any camera check. useBackCamera is not flipped,
     * because the caller's listener is passed through unwrapped.
     */
    public void switchCamera(StatusListener listener, String cameraName) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (localVideoTrack != null) {
                    localVideoTrack.switchCamera(listener, cameraName);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Posts collectCallStats; the listener is called only when a remote track with a peer
     * connection exists.
     */
    public void getStats(CallStatsListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> collectCallStats(listener));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Posts republishLocalVideo, which swaps in a freshly created and published local track.
     */
    public void resumeVideo() {
        if (client != null) {
            client.getExecutor().execute(this::republishLocalVideo);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void sendCallInfo(JSONObject info, StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> sendCallInfoRequest(listener, info));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * A null capture is reported as code -1 at once; otherwise publishScreenCapture runs on the
     * executor.
     */
    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    public void startCaptureScreen(MilatroScreenCapture milatroScreenCapture, StatusListener listener) {
        if (client != null) {
            if (milatroScreenCapture == null) {
                if (listener != null) {
                    ListenerUtil.notifyError(-1, "MilatroScreenCapture is null", listener);
                }
                return;
            }
            client.getExecutor().execute(() -> publishScreenCapture(milatroScreenCapture, listener));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Releases the screen track, unpublishes it with the caller's listener and clears the field.
     * room must be set whenever screenVideoTrack is, because it is dereferenced here. With no
     * screen track, the listener gets no callback.
     */
    public void stopCaptureScreen(StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (screenVideoTrack != null) {
                    screenVideoTrack.release();
                    room.unpublish(screenVideoTrack, listener);
                    screenVideoTrack = null;
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unlike the other requests, this one is built and sent on the caller's thread, not the
     * executor. digits go out unchanged; with no requestSender nothing is sent.
     */
    public void sendDTMF(String digits, StatusListener listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.counterLock) {
                requestId = ++RequestRegistry.requestIdSeed;
            }
            if (listener != null) {
                RequestRegistry.statusListeners.put(requestId, listener);
            }
            JsonRequest request = new JsonRequest(SignalType.CALL_DTMF);
            RequestParams.putIds(requestId, request, "requestId", "callId", this.callId);
            request.put("digits", digits);
            RequestSender sender = client.requestSender;
            if (sender != null) {
                sender.send(request);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Both snapshot methods go through the local track, and while it is null they do nothing and
     * give no callback.
     */
    public void snapshotLocal(CallbackListener<Bitmap> listener) {
        if (localVideoTrack != null) {
            localVideoTrack.snapshotLocal(listener);
        }
    }

    public void snapshotScreen(CallbackListener<Bitmap> listener) {
        if (localVideoTrack != null) {
            localVideoTrack.snapshotScreen(listener);
        }
    }

    /**
     * Builds one MilatroCallStats from the peer connection's report. Only inbound-rtp entries with
     * a kind member count: audio fills the call fields and video fills the video fields, and
     * missing members count as 0. If several entries share a kind, the one iterated last wins.
     * timeStamp is wall-clock milliseconds taken when the report arrives.
     */
    public final void collectCallStats(CallStatsListener listener) {
        if (remoteVideoTrack != null && remoteVideoTrack.peerConnection != null) {
            remoteVideoTrack.peerConnection.getStats(rtcStatsReport -> {
                MilatroCallStats milatroCallStats = new MilatroCallStats();
                milatroCallStats.timeStamp = System.currentTimeMillis();

                for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
                    Map<String, Object> statsMap = entry.getValue().getMembers();
                    if (entry.getValue().getType().equals("inbound-rtp")
                            && statsMap.containsKey("kind")) {
                        String mediaType = (String) statsMap.get("kind");
                        if (mediaType != null) {
                            // The casts expect these member types: BigInteger for bytesReceived,
                            // Long for packetsReceived and Integer for packetsLost.
                            BigInteger bytesReceived = (BigInteger) statsMap.get("bytesReceived");
                            Long packetsReceived = (Long) statsMap.get("packetsReceived");
                            Integer packetsLost = (Integer) statsMap.get("packetsLost");
                            if (mediaType.equals("audio")) {
                                // intValue keeps only the low 32 bits, so a byte count above
                                // 2147483647 wraps; for example, 2^31 becomes -2147483648.
                                milatroCallStats.callBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                milatroCallStats.callPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                milatroCallStats.callPacketsLost = packetsLost != null ? packetsLost : 0;
                            }
                            if (mediaType.equals("video")) {
                                milatroCallStats.videoBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                milatroCallStats.videoPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                milatroCallStats.videoPacketsLost = packetsLost != null ? packetsLost : 0;
                            }
                        }
                    }
                }
                listener.onCallStats(milatroCallStats);
            });
        }
    }

    /**
     * Does nothing without a room. Otherwise it unpublishes the current local track and creates a
     * new one with audio and video on and screen off, sized from quality. It publishes the new
     * track and applies muted and videoEnabled again so the track matches the call's state. If
     * creation fails, callListener gets code -1 and the call's resources are released.
     */
    public final void republishLocalVideo() {
        if (room != null) {
            if (localVideoTrack != null) {
                // ResumeVideoUnpublishListener ignores the unpublish result, and the new track is
                // created without waiting for it.
                room.unpublish(localVideoTrack, new ResumeVideoUnpublishListener());
            }
            MilatroVideoTrack.Options opt = new MilatroVideoTrack.Options();
            opt.audio(true);
            opt.video(true);
            opt.screen(false);
            com.milatro.call.VideoQuality videoQuality = getVideoQuality();
            if (videoQuality != null) {
                // QUALITY_288P maps to CIF, QUALITY_480P to WVGA, and QUALITY_720P and
                // QUALITY_1080P to the HD presets.
                switch (videoQuality) {
                    case QUALITY_288P:
                        opt.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_720P:
                        opt.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_1080P:
                        opt.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_480P:
                        opt.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                        break;
                }
            }
            // The field is replaced even when creation returns null, so after a failure the old
            // track is no longer referenced here.
            localVideoTrack = MilatroVideo.createLocalVideoTrack(client.context, opt, captureSessionListener, null);
            if (localVideoTrack != null) {
                // LocalVideoPublishListener fires the local-stream callbacks on success, or
                // reports the error and releases on failure.
                room.publish(localVideoTrack, new LocalVideoPublishListener(this));
                localVideoTrack.mute(muted);
                localVideoTrack.enableVideo(videoEnabled);
            } else {
                if (callListener != null) {
                    callListener.onError(this, -1, "Can not publish the local video track");
                }
                releaseResourcesAsync();
            }
        }
    }

    /**
     * Runs once: ending makes any later call return at once. On the executor it unpublishes the
     * local and screen tracks, leaves and releases the room, and then passes the call to
     * MilatroVideo.handleCall.
     */
    public final void leaveRoom() {
        if (ending) {
            return;
        }

        zeroRateReportCount = 0;
        republishNeeded = false;
        // ending is set before the task is posted, so two quick calls still queue only one task.
        ending = true;
        if (client != null) {
            client.getExecutor().execute(() -> {
                // releaseResources may have dropped the room already, and released its tracks.
                if (localVideoTrack != null && room != null) {
                    room.unpublish(localVideoTrack, new EndCallUnpublishListener());
                }
                if (screenVideoTrack != null && room != null) {
                    room.unpublish(screenVideoTrack, new ScreenUnpublishListener());
                }
                if (room != null) {
                    room.leave(false, new LeaveRoomListener());
                    MilatroVideo.release(context, room);
                }
                // handleCall runs even when the room was already gone.
                MilatroVideo.handleCall(client, this);
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Registers MakeCallListener and this call under the same request id, in callbackListeners and
     * in the client's pendingVideoCalls, so the reply can be matched to this call. It then sends
     * toNumber, fromNumber and the video flag, adding custom only when non-empty and encryptPhone
     * only when set. With no requestSender nothing is sent, and both registrations stay in place.
     */
    public final void sendMakeCallRequest(StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        MakeCallListener makeCallListener = new MakeCallListener(this, listener);
        RequestRegistry.callbackListeners.put(requestId, makeCallListener);
        this.client.pendingVideoCalls.put(requestId, this);
        JsonRequest request = new JsonRequest(SignalType.VIDEO_ROOM_MAKE_CALL);
        request.put("requestId", requestId);
        request.put("toNumber", getTo());
        request.put("fromNumber", getFrom());
        request.put("video", isVideoCall());
        if (!StringUtils.isEmpty(custom)) {
            request.put("custom", custom);
        }
        if (encryptPhone != null) {
            request.put("encryptPhone", encryptPhone);
        }
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Ends the call locally and, when a call id exists, on the server. Nothing happens for a call
     * handled on another device or one already ENDED or BUSY. Outgoing or answered calls send an
     * end-call request with the reason; an incoming unanswered call sends response code 486
     * instead, through a ForwardingStatusListener. callListener hears ENDED with cause NORMAL
     * without waiting for the server.
     */
    public final void endCallRequest(StatusListener listener, String reason) {
        if (handledOnAnotherDevice) {
            return;
        }
        // A null state, meaning the call was never answered or rejected, passes this check.
        if (signalingState != SignalingState.ENDED && signalingState != SignalingState.BUSY) {
            // Without a call id, for example on an outgoing call whose make-call reply has not
            // arrived, no request or callback is sent, but the call is still marked ended and
            // released.
            if (callId != null) {
                int requestId;
                synchronized (RequestRegistry.counterLock) {
                    requestId = ++RequestRegistry.requestIdSeed;
                }
                if (outgoing || signalingState == SignalingState.ANSWERED) {
                    if (listener != null) {
                        RequestRegistry.statusListeners.put(requestId, listener);
                    }
                    JsonRequest request = new JsonRequest(SignalType.VIDEO_ROOM_END_CALL);
                    RequestParams.putIds(requestId, request, "requestId", "callId", this.callId);
                    request.put("reason", reason);
                    RequestSender sender = client.requestSender;
                    if (sender != null) {
                        sender.send(request);
                    }
                } else {
                    ForwardingStatusListener forwardingStatusListener = new ForwardingStatusListener(listener);
                    RequestRegistry.statusListeners.put(requestId, forwardingStatusListener);
                    CallSignalingSender.sendCallResponse(client, requestId, callId, 486, reason);
                }
                if (callListener != null) {
                    callListener.onSignalingStateChange(this, SignalingState.ENDED, EndCallCause.NORMAL.getValue(), -1, "");
                }
            }
            // State is set after the request is queued, so a repeated hangup finds ENDED and
            // returns.
            callStatus = 487;
            signalingState = SignalingState.ENDED;
            releaseResourcesAsync();
        }
    }

    /**
     * Publishes the capture's video track into room; the track becomes screenVideoTrack only once
     * ScreenPublishListener sees success. A capture without a track reports code -1. room must be
     * non-null here.
     */
    public final void publishScreenCapture(MilatroScreenCapture milatroScreenCapture, StatusListener listener) {
        MilatroVideoTrack milatroVideoTrack = milatroScreenCapture.videoTrack;
        if (milatroVideoTrack == null) {
            if (listener != null) {
                ListenerUtil.notifyError(-1, "Can not get the video track from the screen capture", listener);
            }
            return;
        }
        room.publish(milatroVideoTrack, new ScreenPublishListener(this, milatroVideoTrack, milatroScreenCapture, listener));
    }

    /**
     * Sends info under the call id with a fresh request id, and registers any given listener for
     * the reply. With no requestSender nothing is sent.
     */
    public final void sendCallInfoRequest(StatusListener listener, JSONObject info) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        JsonRequest request = new JsonRequest(SignalType.CALL_INFO);
        RequestParams.putIds(requestId, request, "requestId", "callId", this.callId);
        request.put("info", info);
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Drops the call from activeCalls, releases and clears the room, resets zeroRateReportCount
     * and cancels both timers. Nulling each field makes a repeated call skip the room and timer
     * steps. It does not change signalingState or notify anyone.
     */
    public final void releaseResources() {
        if (callId != null) {
            client.activeCalls.remove(callId);
        }
        if (room != null) {
            MilatroVideo.release(context, room);
            room = null;
        }
        zeroRateReportCount = 0;
        if (ringTimer != null) {
            // Timer.cancel stops future runs, and a task that is already running is allowed to
            // finish.
            ringTimer.cancel();
            ringTimer = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Call states reported to MilatroCallListener, each with a short code from 0 for CALLING to 4
     * for ENDED.
     */
    public enum SignalingState {
        CALLING((short) 0),
        RINGING((short) 1),
        ANSWERED((short) 2),
        BUSY((short) 3),
        ENDED((short) 4);

        private final short value;

        SignalingState(short val) {
            value = val;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Each value's string equals its constant name. getValue supplies the reason string to
     * onSignalingStateChange, as with NORMAL from endCallRequest and CALL_NOT_EXIST_IN_SERVER from
     * answer.
     */
    public enum EndCallCause {
        NORMAL("NORMAL"),
        NOT_ENOUGH_MONEY("NOT_ENOUGH_MONEY"),
        MAX_CONNECT_TIME("MAX_CONNECT_TIME"),
        TIMEOUT_CLOSE_CONNECTION("TIMEOUT_CLOSE_CONNECTION"),
        USER_BUSY("USER_BUSY"),
        USER_END_CALL("USER_END_CALL"),
        USER_CANCEL("USER_CANCEL"),
        TIMEOUT_WAIT_SDP_TO_MAKE_CALL("TIMEOUT_WAIT_SDP_TO_MAKE_CALL"),
        CAN_NOT_MAKE_CALL("CAN_NOT_MAKE_CALL"),
        USER_TEMPORARILY_UNAVAILABLE("USER_TEMPORARILY_UNAVAILABLE"),
        TIMEOUT_MAKE_CALL("TIMEOUT_MAKE_CALL"),
        TIMEOUT_ANSWER("TIMEOUT_ANSWER"),
        DTMF_END("DTMF_END"),
        VOICE_MAIL_END("VOICE_MAIL_END"),
        USER_MAKE_ANOTHER_CALL("USER_MAKE_ANOTHER_CALL"),
        REST_API_STOP("REST_API_STOP"),
        MILATRO_CLIENT_DISCONNECTED("MILATRO_CLIENT_DISCONNECTED"),
        UNKNOWN("UNKNOWN"),
        CALL_NOT_EXIST_IN_SERVER("CALL_NOT_EXIST_IN_SERVER");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED((short) 0),
        DISCONNECTED((short) 1);

        private final short value;

        MediaState(short val) {
            value = val;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Older quality type, accepted only by setQuality, which maps it to the top-level VideoQuality
     * of the same name.
     */
    @Deprecated
    public enum VideoQuality {
        QUALITY_288P((short) 0),
        QUALITY_480P((short) 1),
        QUALITY_720P((short) 2),
        QUALITY_1080P((short) 3);

        private final short value;

        VideoQuality(short val) {
            value = val;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Called from several threads: permission failures in makeCall and answer fire on the caller's
     * thread, the rest from executor tasks or reply listeners.
     */
    public interface MilatroCallListener {
        /**
         * sipCode and sipReason are -1 and empty in every call this package makes.
         */
        void onSignalingStateChange(MilatroCall2 call, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onMediaStateChange(MilatroCall2 call, MediaState mediaState);

        /**
         * code is -1 for local failures, while MakeCallListener passes the server's error code.
         */
        void onError(MilatroCall2 call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState signalingState, String description);

        @Deprecated
        void onLocalStream(MilatroCall2 call);

        @Deprecated
        void onRemoteStream(MilatroCall2 call);

        @Deprecated
        void onVideoTrackAdded(MilatroVideoTrack videoTrack);

        @Deprecated
        void onVideoTrackRemoved(MilatroVideoTrack videoTrack);

        void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack);

        void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack);

        void onCallInfo(MilatroCall2 call, JSONObject callInfo);

        void onTrackMediaStateChange(String from, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Filled by collectCallStats; a field stays 0 when no matching report entry exists.
     */
    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public long timeStamp;
    }
}
