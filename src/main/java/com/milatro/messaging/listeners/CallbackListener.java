package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Result of a request that returns data. An error that a subclass does not handle is logged.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
        Logger.getLogger(CallbackListener.class.getName()).log(Level.WARNING, "{0}", error);
    }
}
