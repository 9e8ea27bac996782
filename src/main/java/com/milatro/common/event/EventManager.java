/*
 * Routes SDK events to the two listeners the app sets on the client: connection, incoming-call and
 * custom-message events go to connectionListener, and chat events go to chatListener. Each static
 * method reads the listener field once, checks it for null, then calls the matching callback on
 * that same reference. Nothing is caught here, so an exception thrown by a listener goes back to
 * whoever raised the event.
 */
package com.milatro.common.event;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroChatListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import org.json.JSONObject;

/**
 * Hands each event to the listener that the app set on the client. An event for a listener
 * that is not set is dropped.
 */
public final class EventManager {

    /**
     * isReconnecting is passed through unchanged, and the interface's default does nothing unless
     * the app overrides onConnectionConnected.
     */
    public static void notifyConnected(MilatroClient client, boolean isReconnecting) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if the field is reset between them.
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onConnectionConnected(client, isReconnecting);
        }
    }

    public static void notifyDisconnected(MilatroClient client, boolean isReconnecting) {
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onConnectionDisconnected(client, isReconnecting);
        }
    }

    public static void notifyConnectionError(MilatroClient client, MilatroError error) {
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onConnectionError(client, error);
        }
    }

    /**
     * MilatroCall and MilatroCall2 have separate callbacks, so an app that overrides only
     * onIncomingCall never hears calls that go through notifyIncomingCall2.
     */
    public static void notifyIncomingCall(MilatroClient client, MilatroCall call) {
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onIncomingCall(call);
        }
    }

    public static void notifyIncomingCall2(MilatroClient client, MilatroCall2 call) {
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onIncomingCall2(call);
        }
    }

    /**
     * from and message reach the listener as given, without parsing.
     */
    public static void notifyCustomMessage(MilatroClient client, String from, JSONObject message) {
        MilatroConnectionListener listener = client.connectionListener;
        if (listener != null) {
            listener.onCustomMessage(from, message);
        }
    }

    /**
     * The change's object is either a Conversation or a Message, and the listener must tell which
     * by checking its type.
     */
    public static void notifyChange(MilatroClient client, MilatroChange change) {
        MilatroChatListener listener = client.chatListener;
        if (listener != null) {
            listener.onChangeEvent(change);
        }
    }

    public static void notifyChatRequest(MilatroClient client, ChatRequest request) {
        MilatroChatListener listener = client.chatListener;
        if (listener != null) {
            listener.onReceiveChatRequest(request);
        }
    }

    /**
     * state is the answer the request got and is passed separately from the request.
     */
    public static void notifyChatRequestState(MilatroClient client, ChatRequest request, ChatRequest.State state) {
        MilatroChatListener listener = client.chatListener;
        if (listener != null) {
            listener.onChatRequestStateChange(request, state);
        }
    }

    public static void notifyConversationEnded(MilatroClient client, Conversation conversation, User endedBy) {
        MilatroChatListener listener = client.chatListener;
        if (listener != null) {
            listener.onConversationEnded(conversation, endedBy);
        }
    }

    /**
     * begin is the second argument here but the last in onUserEvent, so the two orders differ.
     */
    public static void notifyUserEvent(MilatroClient client, boolean begin, Conversation conversation, User user) {
        MilatroChatListener listener = client.chatListener;
        if (listener != null) {
            listener.onUserEvent(conversation, user, begin);
        }
    }
}
