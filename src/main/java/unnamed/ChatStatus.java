package unnamed;

/**
 * A customer conversation's chat status, as the server's "chatStatus" number gives it.
 */
public enum ChatStatus {
    /** No chat status: not a customer chat, or not started. */
    NONE(0),
    ACTIVE(1),
    ENDED(2);

    private final int value;

    ChatStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status with this number; a number no status has gives NONE.
     */
    public static ChatStatus fromValue(int value) {
        for (ChatStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NONE;
    }
}
