package com.milatro;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ConversationDatabase;

public final class UserRegistrationListener extends StatusListener {

    public final User user;
    public final MilatroClient.ClientConnectCallback callback;

    public UserRegistrationListener(MilatroClient.ClientConnectCallback callback, User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onSuccess() {
        // The write is queued on the client's database executor, so the listener's onSuccess below
        // can fire before the user row is stored.
        callback.client.getDatabaseExecutor().execute(() -> {
            ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(callback.client.context);
            // Insert the user if it is not stored yet, otherwise update it
            if (conversationDatabase.getUser(callback.client.userId) == null) {
                conversationDatabase.insertUser(user);
            } else {
                conversationDatabase.updateUser(user);
            }
        });

        if (callback.listener != null) {
            callback.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        // The parent's error handling runs before the caller's listener is told.
        super.onError(error);
        if (callback.listener != null) {
            callback.listener.onError(error);
        }
    }
}
