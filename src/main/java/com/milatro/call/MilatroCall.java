package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RTCStats;

import unnamed.CallExistenceCheckTask;
import unnamed.CallSignalingSender;
import unnamed.CodeMessage;
import unnamed.IceServerConfig;
import unnamed.JsonRequest;
import unnamed.ListenerUtil;
import unnamed.NameValuePair;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.SignalType;
import unnamed.StringUtils;

/**
 * Client-side handle for one peer-to-peer call. The media goes over the call's own
 * {@link CallSession}; the SDP and the ICE candidates go through the server as
 * CALL_SDP_CANDIDATE packets that {@code CallSignalHandler} applies or queues.
 */
public class MilatroCall {
    public final Context context;
    public final MilatroClient client;
    public final String fromNumber;
    public final String toNumber;
    public String fromAlias;
    public String toAlias;
    /** The "from" field of the incoming call's encryptPhone object. */
    public String encryptedFrom;
    /** Data the app sends with the make-call request. */
    public String custom;
    /** Data the server passed on with the make-call reply or the incoming call. */
    public String customData;
    public String callId;
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    public boolean videoCall;
    public boolean outgoing;
    public boolean peerToPeer;
    public boolean answered;
    /** Set when the call is released; signals for an ended call are dropped. */
    public volatile boolean ended;
    public volatile SignalingState signalingState;
    /** SIP-like status: 180 ringing, 200 answered, 1000 media connected, 487 ended. */
    public volatile int statusCode;
    public MilatroCallListener callListener;
    public boolean muted;
    /**
     * The device that answered (outgoing call) or sent the latest signal (incoming call). Signals
     * wait in client.callQueues under the call id followed by this id.
     */
    public volatile String remoteDeviceId;
    public List<IceServerConfig> iceServers = new LinkedList<>();
    public volatile CallSession callSession;
    public MediaStream remoteStream;
    public volatile boolean localSdpSet;
    public volatile boolean remoteSdpSet;
    /** Read by IceRestartTask: bytes received at its previous run and runs in a row without new bytes. */
    public long lastBytesReceived;
    public int noDataCount;
    /** While true, IceRestartTask counts nothing and restarts nothing. */
    public volatile boolean iceRestartPaused;
    /** One entry per StatsReportTask run: {"<timeStamp>": {"bytesReceived": n}}. */
    public final JSONArray statsHistory = new JSONArray();
    /** Runs the existence check, ICE restart and stats tasks once the call has its session. */
    public Timer taskTimer;

    /**
     * Outgoing call. The server call id stays null until CallMakeHandler fills it in.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;
        this.outgoing = true;
    }

    /**
     * Incoming call. The id is known up front, so the call is registered in calls at once and the
     * caller's signals can be queued for it until it is answered.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.callId = callId;
        this.fromNumber = from;
        this.toNumber = to;
        client.calls.put(callId, this);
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

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean isVideo) {
        this.videoCall = isVideo;
    }

    public void setCustom(String data) {
        this.custom = data;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public int getCallStatus() {
        return statusCode;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.callListener = listener;
    }

    public boolean isMute() {
        return muted;
    }

    /**
     * Mutes or unmutes the local audio; a session made later takes the flag when the remote stream
     * arrives.
     */
    public void mute(boolean mute) {
        muted = mute;
        CallSession session = callSession;
        if (session != null) {
            session.setMute(mute);
        }
    }

    /**
     * Permissions and the connection are checked on the caller's thread; each failure reaches the
     * listener and the call listener with code -1, and nothing is sent.
     */
    public void makeCall(StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (!checkPermissions(listener)) {
            return;
        }
        if (!client.isAlreadyConnected()) {
            reportError(listener, "MilatroClient has not been connected yet");
            return;
        }
        client.getExecutor().execute(() -> sendMakeCallRequest(listener));
    }

    /**
     * Permissions are checked on the caller's thread; the rest runs on the executor: the call is
     * registered, answered with 200, gets its session with the incoming request's ICE servers,
     * and takes the signals that were queued for it.
     */
    public void answer(StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (!checkPermissions(listener)) {
            return;
        }
        client.getExecutor().execute(() -> {
            if (!client.isAlreadyConnected()) {
                reportError(listener, "MilatroClient has not been connected yet.");
                return;
            }
            if (ended) {
                reportError(listener, "The call has ended.");
                return;
            }
            client.calls.put(callId, this);
            statusCode = 200;
            answered = true;
            signalingState = SignalingState.ANSWERED;
            JsonRequest incomingRequest = client.incomingCallRequests.get(callId);
            try {
                iceServers = IceServerConfig.readAll(incomingRequest != null ? incomingRequest.optJSONArray("iceServers") : null);
            } catch (JSONException e) {
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
            }
            startSession(false);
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
            applyPendingSignals();
        });
    }

    /**
     * Ends the call: the server is sent CALL_STOP with the reason (and ends the call for the other
     * side), and the call is released. Without a server call id nothing is sent.
     */
    public void hangup(String reason, StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.getExecutor().execute(() -> {
            if (ended) {
                return;
            }
            if (callId != null) {
                int requestId;
                synchronized (RequestRegistry.counterLock) {
                    requestId = ++RequestRegistry.requestIdSeed;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                JsonRequest request = new JsonRequest(SignalType.CALL_STOP);
                RequestParams.putIds(requestId, request, "requestId", "callId", callId);
                request.put("reason", reason);
                RequestSender sender = client.requestSender;
                if (sender != null) {
                    sender.send(request);
                }
                if (callListener != null) {
                    callListener.onSignalingStateChange(this, SignalingState.ENDED, "Ended", -1, "");
                }
            }
            statusCode = 487;
            signalingState = SignalingState.ENDED;
            release();
        });
    }

    /**
     * Reads the session's inbound-rtp entries into MilatroCallStats. Without a session the
     * listener is never called. Missing counters read as 0.
     */
    public void getStats(CallStatsListener listener) {
        CallSession session = callSession;
        if (session == null || session.peerConnection == null) {
            return;
        }
        session.peerConnection.getStats(report -> {
            MilatroCallStats stats = new MilatroCallStats();
            stats.timeStamp = System.currentTimeMillis();
            for (RTCStats entry : report.getStatsMap().values()) {
                Map<String, Object> members = entry.getMembers();
                if (!entry.getType().equals("inbound-rtp")) {
                    continue;
                }
                int bytes = members.get("bytesReceived") != null ? ((Number) members.get("bytesReceived")).intValue() : 0;
                int packets = members.get("packetsReceived") != null ? ((Number) members.get("packetsReceived")).intValue() : 0;
                int lost = members.get("packetsLost") != null ? ((Number) members.get("packetsLost")).intValue() : 0;
                if ("audio".equals(members.get("kind"))) {
                    stats.callBytesReceived = bytes;
                    stats.callPacketsReceived = packets;
                    stats.callPacketsLost = lost;
                } else if ("video".equals(members.get("kind"))) {
                    stats.videoBytesReceived = bytes;
                    stats.videoPacketsReceived = packets;
                    stats.videoPacketsLost = lost;
                }
            }
            listener.onCallStats(stats);
        });
    }

    /**
     * Registers the pending call and its callback under the request id before sending CALL_MAKE,
     * so CallMakeHandler finds both. custom is sent only when non-empty.
     */
    public final void sendMakeCallRequest(StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        RequestRegistry.callbackListeners.put(requestId, new CallbackListener<MilatroCall>() {
            @Override
            public void onSuccess(MilatroCall call) {
                client.calls.put(callId, MilatroCall.this);
                startSession(true);
                if (listener != null) {
                    listener.onSuccess();
                }
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall.this, SignalingState.CALLING, "Calling", -1, "");
                }
            }

            @Override
            public void onError(MilatroError error) {
                super.onError(error);
                if (listener != null) {
                    listener.onError(error);
                }
                if (callListener != null) {
                    callListener.onError(MilatroCall.this, error.getCode(), error.getMessage());
                }
            }
        });
        client.pendingCalls.put(requestId, this);
        JsonRequest request = new JsonRequest(SignalType.CALL_MAKE);
        request.put("requestId", requestId);
        request.put("fromNumber", fromNumber);
        request.put("toNumber", toNumber);
        request.put("video", videoCall);
        if (!StringUtils.isEmpty(custom)) {
            request.put("custom", custom);
        }
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Makes the call's session (the caller's creates the offer) and starts the existence check
     * (every 3 minutes), the ICE restart check (every second) and the stats record (every 5 s).
     */
    public final void startSession(boolean createOffer) {
        callSession = new CallSession(this, iceServers, new PeerEventListener(new MilatroCallSignalingHandler(this)));
        callSession.createPeerConnection(createOffer, false);
        taskTimer = new Timer();
        taskTimer.schedule(new CallExistenceCheckTask(this), 180000, 180000);
        taskTimer.schedule(new IceRestartTask(this), 1000, 1000);
        taskTimer.schedule(new StatsReportTask(this), 5000, 5000);
    }

    /**
     * Applies the signals queued under the call id and the remote device id: an SDP at once, a
     * candidate only once both descriptions are set (it stays queued until then).
     */
    public final void applyPendingSignals() {
        LinkedBlockingQueue<NameValuePair> queue = client.callQueues.get(callId + remoteDeviceId);
        CallSession session = callSession;
        if (queue == null || session == null) {
            return;
        }
        for (NameValuePair signal : queue) {
            try {
                if (signal.name.equalsIgnoreCase("sdp")) {
                    queue.remove(signal);
                    session.setRemoteDescription(this, new JSONObject(signal.value));
                } else if (localSdpSet && remoteSdpSet) {
                    queue.remove(signal);
                    session.addIceCandidate(new JSONObject(signal.value));
                }
            } catch (JSONException e) {
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Takes the call out of calls, closes its session and cancels its timer, then marks it ended.
     * Safe to run twice.
     */
    public final void release() {
        if (callId != null) {
            client.calls.remove(callId);
            client.incomingCallRequests.remove(callId);
        }
        if (taskTimer != null) {
            taskTimer.cancel();
            taskTimer = null;
        }
        CallSession session = callSession;
        callSession = null;
        if (session != null) {
            session.close();
        }
        ended = true;
    }

    /**
     * Hands a session's error to the call listener.
     */
    public static void handleCodeMessage(MilatroCall call, CodeMessage codeMessage) {
        if (call.callListener != null) {
            call.callListener.onError(call, codeMessage.code, codeMessage.message);
        }
    }

    private boolean checkPermissions(StatusListener listener) {
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (!videoCall || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            reportError(listener, "Permission is not granted");
        }
        return granted;
    }

    private void reportError(StatusListener listener, String message) {
        ListenerUtil.notifyError(-1, message, listener);
        if (callListener != null) {
            callListener.onError(this, -1, message);
        }
    }

    /**
     * The short codes follow declaration order, 0 to 4.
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

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onMediaStateChange(MilatroCall call, MediaState mediaState);

        void onError(MilatroCall call, int code, String description);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject callInfo);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Counters come from the last inbound-rtp audio and video entries. timeStamp is
     * System.currentTimeMillis() when the report arrived.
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

    /**
     * The call whose session events PeerEventListener turns into signals and listener calls.
     */
    public static final class MilatroCallSignalingHandler {
        public final MilatroCall call;

        public MilatroCallSignalingHandler(MilatroCall call) {
            this.call = call;
        }
    }
}
