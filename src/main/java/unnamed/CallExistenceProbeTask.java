package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.TimerTask;

/**
 * Same existence probe as CallExistenceCheckTask, but for MilatroCall2. Ids come from the same
 * shared seed, so they never collide across both tasks.
 */
public final class CallExistenceProbeTask extends TimerTask {

    public final MilatroCall2 call;

    public CallExistenceProbeTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        int requestId;
        // Holding the lock keeps concurrent increments from handing out the same id.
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
        if (sender != null) {
            sender.send(request);
        }
    }
}
