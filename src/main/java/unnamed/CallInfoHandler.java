/*
 * Forwards a call-info signal to the listener of the call it names, on the client's worker
 * executor. handle only queues the work. handleCallInfo parses the request, looks the id up among
 * ordinary calls and then among active calls, and passes the info object to that call's listener.
 * A signal with no id, an unknown id or no listener is dropped without notice, and a JSON error is
 * only logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends RequestHandler
{
    private static void handleCallInfo(JsonRequest request, MilatroClient milatroClient)
    {
        request.parse();
        try {
            String callId = request.optString("callId");
            JSONObject info = (JSONObject) request.get("info");
            ConcurrentHashMap<String, MilatroCall> callMaps = milatroClient.calls;
            if (callId != null) {
                // The calls map is searched first. activeCalls is searched only when the id is not
                // found there.
                MilatroCall call = callMaps.get(callId);
                if (call != null) {
                    MilatroCall.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        callListener.onCallInfo(call, info);
                    }
                } else {
                    MilatroCall2 videoRoomCall = milatroClient.activeCalls.get(callId);
                    if (videoRoomCall != null) {
                        MilatroCall2.MilatroCallListener videoRoomCallListener = videoRoomCall.callListener;
                        if (videoRoomCallListener != null) {
                            videoRoomCallListener.onCallInfo(videoRoomCall, info);
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Logger.getLogger(CallInfoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(JsonRequest request, MilatroClient milatroClient) {
        // handle returns before the listener runs, because parsing and the listener callback
        // happen on the worker executor, off the caller's thread.
        milatroClient.getWorkerExecutor().execute(() ->
        {
            handleCallInfo(request, milatroClient);
        });
    }
}
