/*
 * Handles the server's reply to a make-call request. The reply's requestId matches it to a call
 * waiting in pendingCalls and to a callback in RequestRegistry. When r is 0, the pending call gets
 * the server's call id, type, custom data and ICE servers and is passed to onSuccess. If the call
 * already has status 487, a CALL_STOP is sent for the new call id instead. Any other r is turned
 * into a message and passed to onError. A JSON error fails the pending call with code -1.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallMakeHandler extends RequestHandler
{
    private static void handleMakeCallResponse(JsonRequest request, MilatroClient milatroClient)
    {
        request.parse();
        try {
            // r is the result code: 0 is success, and any other value becomes the error code given
            // to onError.
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            String customDataFromYourServer = "";
            if (request.json != null){
                //noinspection ConstantConditions
                customDataFromYourServer = request.json.optString("customDataFromYourServer", customDataFromYourServer);
            }

            // A reply whose requestId has no pending call is ignored, and no callback runs for it.
            MilatroCall call = milatroClient.pendingCalls.get(requestId);
            if (call == null) {
                return;
            }

            CallbackListener callbackListener = RequestRegistry.callbackListeners.get(requestId);

            if (r == 0) {
                String callId = request.getString("callId");
                // A call that reached status 487 before this reply arrived is not set up. The call
                // just created on the server is stopped instead, and the method returns without a
                // callback.
                if (call.getCallStatus() == 487) {
                    int stopRequestId;
                    // The id seed is shared, so the increment and read happen under counterLock to
                    // give each request its own id. For example, a seed of 41 becomes 42, and 42
                    // is used.
                    synchronized (RequestRegistry.counterLock) {
                        stopRequestId = ++RequestRegistry.requestIdSeed;
                    }
                    JsonRequest stopRequest = new JsonRequest(SignalType.CALL_STOP);
                    stopRequest.put("requestId", stopRequestId);
                    stopRequest.put("callId", callId);
                    stopRequest.put("reason", "Current call is ended");
                    RequestSender sender = milatroClient.requestSender;
                    if (sender != null) {
                        sender.send(stopRequest);
                    }
                    return;
                }

                boolean peerToPeerCall = false;
                if (request.json != null) {
                    peerToPeerCall = request.json.optBoolean("peerToPeerCall", peerToPeerCall);
                }
                String toType = request.getString("toType");
                // toType "external", in any letter case, gives APP_TO_PHONE. Any other toType
                // gives APP_TO_APP_OUTGOING.
                boolean isPstn = toType.equalsIgnoreCase("external");
                // getJSONArray throws if iceServers is missing. The call then fails as below.
                JSONArray iceServersArray = request.getJSONArray("iceServers");

                LinkedList<IceServerConfig> iceServerConfigs = new LinkedList<>();

                if (!StringUtils.isEmpty(iceServersArray)) {
                    for (int i = 0; i < iceServersArray.length(); i++) {
                        JSONObject iceServer = iceServersArray.getJSONObject(i);
                        // Every entry needs urls, username and credential. One missing field
                        // fails the whole call.
                        iceServerConfigs.add(new IceServerConfig(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential")));
                    }
                }

                // All fields are set before onSuccess, so the listener sees the server's id, type
                // and ICE servers.
                call.peerToPeer = peerToPeerCall;
                call.signalingState = MilatroCall.SignalingState.CALLING;
                call.callId = callId;
                call.setCallType(isPstn ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
                call.customData = customDataFromYourServer;
                call.iceServers = iceServerConfigs;

                if (callbackListener != null) {
                    callbackListener.onSuccess(call);
                }

            }
            else {
                // Codes 1 to 11 get specific messages, and any other non-zero r keeps the generic
                // text. For example, r = 8 gives the balance message and r = 12 gives "Can not
                // make a call.".
                String message = "Can not make a call.";
                switch (r) {
                    case 1:
                        message = "answer_url is empty.";
                        break;
                    case 2:
                        message = "answer_url SCCO format is incorrect.";
                        break;
                    case 3:
                        message = "To type is not internal or external.";
                        break;
                    case 4:
                        message = "From number not found.";
                        break;
                    case 5:
                        message = "From number is not your account's answer.";
                        break;
                    case 6:
                        message = "Sip trunk not found.";
                        break;
                    case 7:
                        message = "Sip trunk is not linked to your account.";
                        break;
                    case 8:
                        message = "Your balance is not enough to make a call.";
                        break;
                    case 9:
                        message = "Can not connect to charging server.";
                        break;
                    case 10:
                        message = "Pricing table is not configured.";
                        break;
                    case 11:
                        message = "This call is blocked.";
                        break;
                }

                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(r, message));
                }
            }
            // Only the success and error branches reach this line. The early returns for an
            // unknown request and for status 487 skip it.
            milatroClient.pendingCalls.remove(requestId);
        }
        catch (JSONException ex) {
            Logger.getLogger(CallMakeHandler.class.getName()).log(Level.SEVERE, null, ex);
            // A reply that can't be read fails its pending call, so the caller hears of it.
            int requestId = request.optInt("requestId");
            CallbackListener callbackListener = RequestRegistry.callbackListeners.get(requestId);
            // The error is reported only when remove finds the call still pending, so a call that
            // was already handled is not failed a second time.
            if (milatroClient.pendingCalls.remove(requestId) != null && callbackListener != null) {
                callbackListener.onError(new MilatroError(-1, "Can not make a call."));
            }
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleMakeCallResponse(request, milatroClient);
        });
    }

}
