package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an incoming-call signal into a MilatroCall and announces it to listeners.
 */
public final class IncomingCallHandler extends RequestHandler
{
    private static void handleIncomingCall(JsonRequest request, MilatroClient milatroClient)
    {
        request.parse();
        try {
            String callId = request.getString("callId");
            MilatroCall oldCall = milatroClient.calls.get(callId);
            // A callId already present in calls is ignored.
            if (oldCall != null) {
                return;
            }
            boolean peerToPeerCall = false;
            if (request.body != null) {
                //noinspection ConstantConditions
                peerToPeerCall = request.body.optBoolean("peerToPeerCall", peerToPeerCall);
            }
            String from = request.optString("fromNumber");
            String to = request.optString("toNumber");
            // fromInternal is required. Without it the signal is only logged and no call is
            // announced.
            boolean fromInternal = request.getBoolean("fromInternal");
            boolean isVideoCall = false;
            if (request.body != null) {
                //noinspection ConstantConditions
                isVideoCall = request.body.optBoolean("video", isVideoCall);
            }
            String fromAlias = "";
            if (request.body != null) {
                //noinspection ConstantConditions
                fromAlias = request.body.optString("fromAlias", fromAlias);
            }
            String toAlias = "";
            if (request.body != null) {
                //noinspection ConstantConditions
                toAlias = request.body.optString("toAlias", toAlias);
            }
            String customDataFromYourServer = "";
            if (request.body != null) {
                //noinspection ConstantConditions
                customDataFromYourServer = request.body.optString("customDataFromYourServer", customDataFromYourServer);
            }
            // Only the "from" field of encryptPhone is used. It stays empty when the object is
            // absent.
            JSONObject encryptPhone = request.optJSONObject("encryptPhone");
            String from2 = "";
            if (encryptPhone != null) {
                from2 = encryptPhone.optString("from", "");
            }
            // fromInternal chooses between app-to-app incoming and phone-to-app.
            CallType callType = fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP;

            MilatroCall call = new MilatroCall(milatroClient, callId, from, to);
            call.setCallType(callType);
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.outgoing = false;
            call.customData = customDataFromYourServer;
            call.peerToPeer = peerToPeerCall;
            call.encryptedFrom = from2;

            // The request is kept by callId, but the call is not added to calls here. The
            // duplicate check above therefore does not see calls recorded only in this map.
            milatroClient.incomingCallRequests.put(callId, request);

            EventManager.notifyIncomingCall(milatroClient, call);
        }
        catch (JSONException ex) {
            Logger.getLogger(IncomingCallHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleIncomingCall(request, milatroClient);
        });
    }

}
