package com.milatro.messaging;

/**
 * A change to a chat object (a conversation or a message) that the SDK announces to the app's
 * chat listener.
 */
public final class MilatroChange {

    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    public final Type type;
    /** The changed Conversation or Message. */
    public final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }
}
