/*
 * Routes an SDP or ICE-candidate signal to the session of the call it names. When the call is not
 * ready, the signal is parked with addPendingSignal under callId plus deviceId. Signals for
 * unknown or ended calls are dropped. At status 1000, the SDP of a non-video call is scanned for a
 * BUNDLE group that names video, which turns the call into a video call and rebuilds its peer
 * connection. Whether an SDP is applied depends on call type, direction and status, and for
 * outgoing calls on the sending device.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSignalHandler extends RequestHandler
{
    private static void handleCallSignal(JsonRequest request, MilatroClient milatroClient)
    {
        request.parse();
        try {
            String callId = request.getString("callId");
            // deviceId stays empty when absent, so the pending key is then just callId.
            String deviceId = "";
            if (request.json != null) {
                //noinspection ConstantConditions
                deviceId = request.json.optString("deviceId", deviceId);
            }

            MilatroCall call = milatroClient.calls.get(callId);
            if (call == null) {
                return;
            }
            if (call.ended) {
                return;
            }

            String signalingType = request.getString("type");
            String body = request.getString("data");
            NameValuePair data = new NameValuePair(signalingType, body);

            // An incoming call records the sender's deviceId as remoteDeviceId. An outgoing call
            // keeps its own, and applies SDP only from that device.
            if (!call.outgoing) {
                //incoming call
                call.remoteDeviceId = deviceId;
            }

            boolean isVideo = false;
            if (call.getCallStatus() == 1000) {
                if (!call.isVideoCall() && signalingType.equals("sdp")) {
                    JSONObject bodyJson = new JSONObject(body);
                    // The SDP is split on CRLF, and only the first a=group:BUNDLE line is checked.
                    // For example, "a=group:BUNDLE audio video" sets isVideo, while
                    // "a=group:BUNDLE audio" does not.
                    String[] lines = bodyJson.getString("sdp").split("\r\n");

                    for (String line : lines) {
                        if (line != null && line.contains("a=group:BUNDLE")) {
                            if (line.contains("video")) {
                                isVideo = true;
                                call.setVideoCall(true);
                            }
                            break;
                        }
                    }
                }
            }

            // Key for pending signals. For example, callId "c1" with deviceId "d2" gives "c1d2".
            String callDeviceId = callId + deviceId;
            int callStatus = call.getCallStatus();

            JSONObject dataJson = new JSONObject(data.value);

            if (data.name.equalsIgnoreCase("sdp")) {
                // Switching to video clears both SDP flags and builds a new peer connection before
                // the remote description is applied.
                if (isVideo) {
                    call.remoteSdpSet = false;
                    call.localSdpSet = false;
                    call.callSession.createPeerConnection(false, false);
                    call.callSession.setRemoteDescription(call, dataJson);
                }
                else {
                    if (call.getCallType() == CallType.APP_TO_PHONE) {
                        call.callSession.setRemoteDescription(call, dataJson);
                    }
                    else if (call.getCallType() == CallType.PHONE_TO_APP) {
                        if (callStatus == 200 || callStatus == 1000) {
                            call.callSession.setRemoteDescription(call, dataJson);
                        }
                        else {
                            milatroClient.addPendingSignal(callDeviceId, data);
                        }
                    }
                    else if (call.outgoing) {
                        // The SDP is applied only at status 200 or 1000 and only when it comes
                        // from remoteDeviceId. SDP from any other device, or at any other status,
                        // is queued.
                        if ((callStatus == 200 || callStatus == 1000) && deviceId.equals(call.remoteDeviceId)) {
                            call.callSession.setRemoteDescription(call, dataJson);
                        }
                        else {
                            milatroClient.addPendingSignal(callDeviceId, data);
                        }
                    }
                    else if (call.answered) {
                        call.callSession.setRemoteDescription(call, dataJson);
                    }
                    else {
                        milatroClient.addPendingSignal(callDeviceId, data);
                    }
                }
            }
            else {
                // At status 1000, non-SDP signals are dropped rather than queued.
                if (callStatus == 1000) {
                    return;
                }
                // A candidate is added only at status 200 and after both descriptions are set.
                // Earlier candidates wait in the pending store.
                if (callStatus == 200 && call.remoteSdpSet && call.localSdpSet) {
                    call.callSession.addIceCandidate(dataJson);
                }
                else {
                    milatroClient.addPendingSignal(callDeviceId, data);
                }
            }
        }
        catch (JSONException ex) {
            Logger.getLogger(CallSignalHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleCallSignal(request, milatroClient);
        });
    }

}
