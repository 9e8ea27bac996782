/*
 * Stand-in for the signalling server's peer-to-peer call service: it makes the call (a new call
 * id, ICE servers, the incoming call for a connected callee), passes each side's SDP and
 * candidates to the other with the sender's device id, and ends the call for the other side on
 * CALL_STOP. The call's responses, info and existence checks are CallService's.
 */
package stubserver;

import org.json.JSONObject;

import unnamed.SignalType;

public final class PeerCallService {
    private final StubServer server;

    private PeerCallService(StubServer server) {
        this.server = server;
    }

    static void install(StubServer server) {
        PeerCallService service = new PeerCallService(server);
        server.peerCallService = service;
        server.on(SignalType.CALL_MAKE, service::makeCall);
        server.on(SignalType.CALL_SDP_CANDIDATE, service::forwardSignal);
        server.on(SignalType.CALL_STOP, service::stopCall);
    }

    /**
     * Replies with the call id, "internal" for a connected callee (who gets CALL_INCOMING) or
     * "external" otherwise, the ICE servers and the caller's custom data.
     */
    private void makeCall(StubServer.Session from, JSONObject body) throws Exception {
        String callee = body.optString("toNumber");
        CallService.Call call = new CallService.Call(server.callService.newCallId(), from.userId, callee, false);
        call.callerDeviceId = from.deviceId;
        server.callService.calls.put(call.callId, call);
        boolean calleeConnected = server.sessionOf(callee) != null;
        JSONObject reply = new JSONObject().put("callId", call.callId)
                .put("toType", calleeConnected ? "internal" : "external")
                .put("iceServers", server.callService.iceServers(call.callId))
                .put("customDataFromYourServer", body.optString("custom"));
        server.reply(from, SignalType.CALL_MAKE, body.optInt("requestId"), 0, reply);
        if (calleeConnected) {
            JSONObject incoming = new JSONObject().put("callId", call.callId)
                    .put("fromNumber", body.optString("fromNumber")).put("toNumber", callee)
                    .put("fromInternal", true).put("video", body.optBoolean("video"))
                    .put("fromAlias", from.userId).put("toAlias", callee)
                    .put("iceServers", server.callService.iceServers(call.callId))
                    .put("customDataFromYourServer", body.optString("custom"));
            server.sendTo(callee, SignalType.CALL_INCOMING, incoming);
        }
    }

    /** Passes an SDP or a candidate on as it came, with the sender's device id; no reply. */
    private void forwardSignal(StubServer.Session from, JSONObject body) throws Exception {
        CallService.Call call = server.callService.calls.get(body.optString("callId"));
        if (call != null && !call.ended) {
            server.sendTo(call.otherParty(from.userId), SignalType.CALL_SDP_CANDIDATE,
                    new JSONObject(body.toString()).put("deviceId", from.deviceId));
        }
    }

    /** Ends the call; the other party hears CALL_ENDED. A call that is gone gets r 1. */
    private void stopCall(StubServer.Session from, JSONObject body) throws Exception {
        CallService.Call call = server.callService.calls.get(body.optString("callId"));
        boolean active = call != null && !call.ended;
        server.reply(from, SignalType.CALL_STOP, body.optInt("requestId"), active ? 0 : 1,
                active ? null : new JSONObject().put("message", "The call does not exist"));
        if (active) {
            call.ended = true;
            server.sendTo(call.otherParty(from.userId), SignalType.CALL_ENDED, new JSONObject().put("callId", call.callId));
        }
    }
}
