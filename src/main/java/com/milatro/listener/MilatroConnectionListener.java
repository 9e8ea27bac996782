package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * The app's listener for the client's connection, incoming calls and custom messages. Every
 * method does nothing unless the app overrides it.
 */
public interface MilatroConnectionListener {
    default void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
    }

    default void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
    }

    default void onConnectionError(MilatroClient client, MilatroError error) {
    }

    default void onIncomingCall(MilatroCall call) {
    }

    default void onIncomingCall2(MilatroCall2 call) {
    }

    default void onCustomMessage(String from, JSONObject message) {
    }
}
