/*
 * Builds a call object from an incoming-call signal and announces it, with the work run on the
 * worker executor. A call id already in calls is dropped. Otherwise the numbers, optional flags,
 * aliases, custom data and encrypted caller are read into a new incoming call. The request is then
 * stored and the incoming-call event fires. A missing callId or fromInternal stops the handling
 * with a logged JSONException.
 */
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
            // A resent signal for a known call id does not create a second call or raise a second
            // event.
            if (oldCall != null) {
                return;
            }
            boolean peerToPeerCall = false;
            if (request.json != null) {
                //noinspection ConstantConditions
                peerToPeerCall = request.json.optBoolean("peerToPeerCall", peerToPeerCall);
            }
            String from = request.optString("fromNumber");
            String to = request.optString("toNumber");
            // getBoolean requires fromInternal, so a signal without it creates no call.
            boolean fromInternal = request.getBoolean("fromInternal");
            boolean isVideoCall = false;
            // Each optional field starts at its default, so a null json leaves it false or empty.
            if (request.json != null) {
                //noinspection ConstantConditions
                isVideoCall = request.json.optBoolean("video", isVideoCall);
            }
            String fromAlias = "";
            if (request.json != null) {
                //noinspection ConstantConditions
                fromAlias = request.json.optString("fromAlias", fromAlias);
            }
            String toAlias = "";
            if (request.json != null) {
                //noinspection ConstantConditions
                toAlias = request.json.optString("toAlias", toAlias);
            }
            String customDataFromYourServer = "";
            if (request.json != null) {
                //noinspection ConstantConditions
                customDataFromYourServer = request.json.optString("customDataFromYourServer", customDataFromYourServer);
            }
            // Without encryptPhone, or without its from key, encryptedFrom stays empty.
            JSONObject encryptPhone = request.optJSONObject("encryptPhone");
            String encryptedFrom = "";
            if (encryptPhone != null) {
                encryptedFrom = encryptPhone.optString("from", "");
            }
            // fromInternal true gives APP_TO_APP_INCOMING and false gives PHONE_TO_APP.
            // CallSignalHandler applies SDP differently for these two types.
            CallType callType = fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP;

            MilatroCall call = new MilatroCall(milatroClient, callId, from, to);
            call.setCallType(callType);
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            // Because outgoing is false, CallSignalHandler records each sender's deviceId as
            // remoteDeviceId.
            call.outgoing = false;
            call.customData = customDataFromYourServer;
            call.peerToPeer = peerToPeerCall;
            call.encryptedFrom = encryptedFrom;

            // The request is kept by callId for answer(), which reads its ICE servers. The call's
            // constructor already put it into calls, so the duplicate check above sees it.
            milatroClient.incomingCallRequests.put(callId, request);

            // The event fires last, so listeners receive a call with every field and the stored
            // request already in place.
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
