package com.milatro.listener;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

/**
 * The app's listener for chat events. Every method does nothing unless the app overrides it.
 */
public interface MilatroChatListener {
    default void onChangeEvent(MilatroChange change) {
    }

    default void onReceiveChatRequest(ChatRequest request) {
    }

    default void onChatRequestStateChange(ChatRequest request, ChatRequest.State state) {
    }

    default void onConversationEnded(Conversation conversation, User endedBy) {
    }

    default void onUserEvent(Conversation conversation, User user, boolean begin) {
    }
}
