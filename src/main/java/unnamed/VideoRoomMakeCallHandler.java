package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the reply to VIDEO_ROOM_MAKE_CALL. The call's MakeCallListener gets a call holding the
 * server's call id, call type and parent call id; a non-zero r reaches it as an error with the
 * server's code and message.
 */
public final class VideoRoomMakeCallHandler extends RequestHandler {
    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleMakeCallResponse(request, client));
    }

    public static void handleMakeCallResponse(JsonRequest request, MilatroClient client) {
        request.parse();
        CallbackListener callbackListener = null;
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            MilatroCall2 pendingCall = client.pendingVideoCalls.remove(requestId);
            callbackListener = RequestRegistry.callbackListeners.remove(requestId);
            if (pendingCall == null || callbackListener == null) {
                return;
            }
            if (r != 0) {
                callbackListener.onError(new MilatroError(r, request.optString("message")));
                return;
            }
            readIceServers(request);
            MilatroCall2 result = new MilatroCall2(client, pendingCall.getFrom(), pendingCall.getTo());
            result.callId = request.getString("callId");
            result.setCallType(request.optString("toType").equalsIgnoreCase("external")
                    ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
            result.parentCallId = request.optString("parentCallId");
            callbackListener.onSuccess(result);
        } catch (JSONException e) {
            Logger.getLogger(VideoRoomMakeCallHandler.class.getName()).log(Level.SEVERE, null, e);
            // A success reply that can't be read fails the call, which is no longer pending.
            if (callbackListener != null) {
                callbackListener.onError(new MilatroError(-1, "Can not make a call."));
            }
        }
    }

    /**
     * Replaces the ICE servers that video-room tracks connect through with the packet's ones.
     */
    public static void readIceServers(JsonRequest request) throws JSONException {
        JSONArray iceServers = request.optJSONArray("iceServers");
        if (StringUtils.isEmpty(iceServers)) {
            return;
        }
        List<IceServerConfig> configs = IceServerConfig.readAll(iceServers);
        MilatroVideo.iceServerConfigs.clear();
        MilatroVideo.iceServerConfigs.addAll(configs);
    }
}
