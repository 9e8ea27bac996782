/*
 * Stand-in for the signalling server's call service: the calls between connected users, both
 * video-room calls and peer-to-peer calls (PeerCallService makes the latter), their responses,
 * info, DTMF, end and existence checks. Every reply is computed from the request.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SignalType;

public final class CallService {

    /** One call as the server knows it. */
    public static final class Call {
        public final String callId;
        public final String callerUserId;
        public final String calleeUserId;
        public final boolean videoRoom;
        public volatile boolean ended;
        public volatile String callerDeviceId;
        public volatile String answeredDeviceId;

        public Call(String callId, String callerUserId, String calleeUserId, boolean videoRoom) {
            this.callId = callId;
            this.callerUserId = callerUserId;
            this.calleeUserId = calleeUserId;
            this.videoRoom = videoRoom;
        }

        /** The party that is not the given user. */
        public String otherParty(String userId) {
            return callerUserId.equals(userId) ? calleeUserId : callerUserId;
        }
    }

    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final AtomicInteger callCounter = new AtomicInteger();
    private final StubServer server;

    private CallService(StubServer server) {
        this.server = server;
    }

    static void install(StubServer server) {
        CallService service = new CallService(server);
        server.callService = service;
        server.on(SignalType.VIDEO_ROOM_MAKE_CALL, service::makeVideoRoomCall);
        server.on(SignalType.CALL_RESPONSE, service::forwardResponse);
        server.on(SignalType.VIDEO_ROOM_END_CALL, service::endVideoRoomCall);
        server.on(SignalType.CALL_INFO, service::forwardInfo);
        server.on(SignalType.CALL_DTMF, (from, body) -> server.reply(from, SignalType.CALL_DTMF, body.optInt("requestId"), 0, null));
        server.on(SignalType.CHECK_EXIST_CALL, service::checkExists);
    }

    /** A new call id, unique on this server. */
    public String newCallId() {
        return "call-" + callCounter.incrementAndGet();
    }

    /** The ICE servers handed out for a call, with a per-call user name. */
    public JSONArray iceServers(String callId) throws Exception {
        JSONObject iceServer = new JSONObject().put("urls", "turn:127.0.0.1:3478")
                .put("username", "user-" + callId).put("credential", "secret-" + callId);
        return new JSONArray().put(iceServer);
    }

    private void makeVideoRoomCall(StubServer.Session from, JSONObject body) throws Exception {
        String callee = body.optString("toNumber");
        if (callee.isEmpty()) {
            server.reply(from, SignalType.VIDEO_ROOM_MAKE_CALL, body.optInt("requestId"), 1,
                    new JSONObject().put("message", "The callee's number is empty"));
            return;
        }
        Call call = new Call(newCallId(), from.userId, callee, true);
        call.callerDeviceId = from.deviceId;
        calls.put(call.callId, call);
        boolean calleeConnected = server.sessionOf(callee) != null;
        JSONObject reply = new JSONObject().put("callId", call.callId)
                .put("toType", calleeConnected ? "internal" : "external")
                .put("parentCallId", "").put("iceServers", iceServers(call.callId));
        server.reply(from, SignalType.VIDEO_ROOM_MAKE_CALL, body.optInt("requestId"), 0, reply);
        JSONObject incoming = new JSONObject().put("callId", call.callId)
                .put("fromNumber", body.optString("fromNumber")).put("toNumber", callee)
                .put("fromAlias", from.userId).put("toAlias", callee)
                .put("video", body.optBoolean("video")).put("fromInternal", true)
                .put("customDataFromYourServer", body.optString("custom"))
                .put("iceServers", iceServers(call.callId));
        server.sendTo(callee, SignalType.VIDEO_ROOM_INCOMING_CALL, incoming);
    }

    /**
     * A response from the callee (180, 200, 486 ...) reaches the caller as call state; a code of
     * 400 or more ends the call. Peer-to-peer callers also learn which device answered.
     */
    private void forwardResponse(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        Call call = calls.get(body.optString("callId"));
        if (call == null || call.ended) {
            server.reply(from, SignalType.CALL_RESPONSE, requestId, 1, new JSONObject().put("message", "The call does not exist"));
            return;
        }
        int code = body.optInt("code");
        if (code == 200) {
            call.answeredDeviceId = from.deviceId;
        }
        if (code >= 400) {
            call.ended = true;
        }
        server.reply(from, SignalType.CALL_RESPONSE, requestId, 0, null);
        JSONObject state = new JSONObject().put("callId", call.callId).put("code", code)
                .put("reason", body.optString("reason")).put("deviceId", from.deviceId);
        server.sendTo(call.otherParty(from.userId), call.videoRoom ? SignalType.VIDEO_ROOM_CALL_STATE : SignalType.CALL_STATE, state);
    }

    /** Ends a video-room call; the other side hears code 487 (ended). */
    private void endVideoRoomCall(StubServer.Session from, JSONObject body) throws Exception {
        Call call = calls.get(body.optString("callId"));
        server.reply(from, SignalType.VIDEO_ROOM_END_CALL, body.optInt("requestId"), 0, null);
        if (call != null && !call.ended) {
            call.ended = true;
            JSONObject state = new JSONObject().put("callId", call.callId).put("code", 487).put("reason", body.optString("reason"));
            server.sendTo(call.otherParty(from.userId), SignalType.VIDEO_ROOM_CALL_STATE, state);
        }
    }

    private void forwardInfo(StubServer.Session from, JSONObject body) throws Exception {
        Call call = calls.get(body.optString("callId"));
        server.reply(from, SignalType.CALL_INFO, body.optInt("requestId"), call != null ? 0 : 1,
                call != null ? null : new JSONObject().put("message", "The call does not exist"));
        if (call != null) {
            JSONObject info = new JSONObject().put("callId", call.callId).put("info", body.get("info"));
            server.sendTo(call.otherParty(from.userId), SignalType.CALL_INFO_RECEIVED, info);
        }
    }

    private void checkExists(StubServer.Session from, JSONObject body) throws Exception {
        Call call = calls.get(body.optString("callId"));
        JSONObject extra = new JSONObject().put("exist", call != null && !call.ended);
        server.reply(from, SignalType.CHECK_EXIST_CALL, body.optInt("requestId"), 0, extra);
    }
}
