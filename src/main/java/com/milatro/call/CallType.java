package com.milatro.call;

/**
 * Who called whom: app user to app user (outgoing or incoming), app to phone, or phone to app.
 */
public enum CallType {
    APP_TO_APP_OUTGOING,
    APP_TO_APP_INCOMING,
    APP_TO_PHONE,
    PHONE_TO_APP
}
