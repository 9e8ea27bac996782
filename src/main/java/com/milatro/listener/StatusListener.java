package com.milatro.listener;

import com.milatro.exception.MilatroError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Result of a request that returns no data. An error that a subclass does not handle is logged.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
        Logger.getLogger(StatusListener.class.getName()).log(Level.WARNING, "{0}", error);
    }
}
