package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;

/**
 * Publishes each chat request from a fetched list as its own event, in list order.
 */
public final class ChatRequestsHandler extends CallbackListener {
    public final MilatroClient client;

    public ChatRequestsHandler(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object object) {
        List<ChatRequest> requests = (List<ChatRequest>) object;
        for (int i = 0; i < requests.size(); i++) {
            ChatRequest request = requests.get(i);
            EventManager.notifyChatRequest(client, request);
        }
    }
}
