package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.TimerTask;

/**
 * Asks the server whether this call still exists and hangs the call up when the reply is false.
 */
public final class CallExistenceCheckTask extends TimerTask {

    public final MilatroCall call;

    public CallExistenceCheckTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public final void run() {
        int requestId;
        // The lock keeps ids unique across every task sharing the seed.
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }

        // Registered before sending, so the reply always finds its listener.
        RequestRegistry.callbackListeners.put(requestId, new CallbackListener() {
            @Override
            public void onSuccess(Object object) {
                boolean exist = (boolean) object;
                if (!exist) {
                    call.hangup("Call does not exist on the server", null);
                }
            }
        });

        MilatroClient client = call.client;
        JsonRequest request = new JsonRequest(SignalType.CHECK_EXIST_CALL);
        RequestParams.putIds(requestId, request, "requestId", "callId", call.callId);
        RequestSender sender = client.requestSender;
        // Without a sender, nothing goes out on this run.
        if (sender != null) {
            sender.send(request);
        }
    }
}
