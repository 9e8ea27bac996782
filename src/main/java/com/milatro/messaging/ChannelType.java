package com.milatro.messaging;

/**
 * The channel a conversation comes from, as the server's "channelType" number gives it.
 */
public enum ChannelType {
    /** A conversation between users of the app. */
    DEFAULT(0),
    /** A customer's chat, the kind that chat requests and transfers are about. */
    LIVE_CHAT(1);

    private final int value;

    ChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The channel with this number; a number no channel has gives DEFAULT.
     */
    public static ChannelType getType(int value) {
        for (ChannelType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return DEFAULT;
    }
}
