package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Turns an incoming video-room call into a MilatroCall2, built with the incoming constructor
 * (which registers it and starts its existence probe), and announces it to the app.
 */
public final class VideoRoomIncomingCallHandler extends RequestHandler {
    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleIncomingCall(request, client));
    }

    public static void handleIncomingCall(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            String callId = request.getString("callId");
            // A call id that is already known is a repeated notice.
            if (client.activeCalls.containsKey(callId)) {
                return;
            }
            VideoRoomMakeCallHandler.readIceServers(request);
            MilatroCall2 call = new MilatroCall2(client, callId, request.optString("fromNumber"), request.optString("toNumber"));
            call.fromAlias = request.optString("fromAlias");
            call.toAlias = request.optString("toAlias");
            call.setVideoCall(request.optBoolean("video"));
            call.customDataFromServer = request.optString("customDataFromYourServer");
            call.setCallType(request.optBoolean("fromInternal") ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP);
            EventManager.notifyIncomingCall2(client, call);
        } catch (JSONException e) {
            Logger.getLogger(VideoRoomIncomingCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
