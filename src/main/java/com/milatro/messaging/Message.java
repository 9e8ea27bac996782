package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message: its ids, sender, sequence in the conversation, content by type, direction and
 * delivery state. The current user's copy is stored under clientId.
 */
public final class Message {

    /** A message's kind, as the server's "type" number gives it. */
    public enum Type {
        TEXT(0),
        PHOTO(1),
        VIDEO(2),
        AUDIO(3),
        FILE(4),
        LOCATION(5),
        CONTACT(6),
        STICKER(7),
        CREATE_CONVERSATION(8),
        RENAME_CONVERSATION(9),
        RATING(10),
        NOTIFICATION(11);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type with this number; a number no type has gives TEXT, so its text is still shown.
         */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /**
     * How far a message has got. The values are the sequence-mark types of
     * {@code ConversationDatabase.updateSeq}: DELIVERED (2) moves a received mark, READ (3) a seen
     * mark.
     */
    public enum State {
        SENT(1),
        DELIVERED(2),
        READ(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The state with this number; a number no state has gives SENT.
         */
        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return SENT;
        }
    }

    /** A message's direction: sent by the current user or received from another. */
    public enum MsgType {
        SEND(0),
        RECEIVE(1);

        private final int value;

        MsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The direction with this number; a number no direction has gives SEND.
         */
        public static MsgType getMsgType(int value) {
            return value == RECEIVE.value ? RECEIVE : SEND;
        }
    }

    /** The server's message id. */
    public String id;
    /** The message's own local id ("localDbId" of a message). */
    public String localDbId;
    /** The local id of the message's conversation ("localDbId" of a conversation). */
    public String convLocalDbId;
    public String convId;
    public long createdAt;
    /** The time this device made the message; orders a message the server has not stamped. */
    public long localCreatedAt;
    public long updatedAt;
    public User sender;
    /** The message's sequence in its conversation. */
    public long sequence;
    public String content;
    public Type type = Type.TEXT;
    public State state = State.SENT;
    public MsgType msgType = MsgType.SEND;
    public double latitude;
    public double longitude;
    public String fileUrl;
    public String thumbnailUrl;
    public String fileId;
    public String fileName;
    public long fileLength;
    public int duration;
    public float imageRatio;
    /** A contact's vCard text. */
    public String contact;
    public String stickerCategory;
    public String stickerName;
    /** The message's "metadata" object. */
    public JSONObject customData;
    /** The current user, whose copy of the message this is. */
    public String clientId;
    public boolean deleted;

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return convId;
    }

    public String getClientId() {
        return clientId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getSequence() {
        return sequence;
    }

    public void setState(State state) {
        this.state = state;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
