package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Callback nội bộ sau khi làm mới conversation từ server: phát sự kiện
 * MilatroChange(UPDATE) lên EventManager.
 */
public final class ConversationUpdateListener extends CallbackListener<Conversation> {
    /**
     * Held so the update event is dispatched for this client.
     */
    public final MilatroClient client;

    public ConversationUpdateListener(MilatroClient client) {
        super();
        this.client = client;
    }

    /**
     * Every successful conversation refresh emits an UPDATE MilatroChange for that conversation.
     */
    @Override
    public final void onSuccess(Conversation conversation) {
        EventManager.notifyChange(this.client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
    }
}
