package com.milatro.messaging;

/**
 * A user as chat sees it: a conversation's participant, a message's sender or the one who ended a
 * conversation. The sequence marks are the participant's own in one conversation.
 */
public final class User {

    /** A participant's role in a conversation, as the server's "role" text gives it. */
    public enum Role {
        ADMIN("admin"),
        MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The role with this text; an empty or unknown text gives MEMBER.
         */
        public static Role getRole(String value) {
            for (Role role : values()) {
                if (role.value.equalsIgnoreCase(value)) {
                    return role;
                }
            }
            return MEMBER;
        }
    }

    public final String userId;
    public String name;
    public String avatarUrl;
    public Role role = Role.MEMBER;
    /** The highest sequence this user has received in the conversation. */
    public long lastMsgSeqReceived;
    /** The highest sequence this user has seen in the conversation. */
    public long lastMsgSeqSeen;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public void setLastMsgSeqSeen(long lastMsgSeqSeen) {
        this.lastMsgSeqSeen = lastMsgSeqSeen;
    }
}
