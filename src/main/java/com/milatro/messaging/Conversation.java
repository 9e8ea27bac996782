package com.milatro.messaging;

import unnamed.ChatStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation as the current user (clientId) sees it: its participants with their sequence
 * marks, the user's own marks and state, and its last message.
 */
public final class Conversation {

    /** The current user's place in the conversation. */
    public enum State {
        /** The user is a participant. */
        DEFAULT,
        /** The user is not (or no longer) a participant. */
        LEFT
    }

    public String convId;
    public String localDbId;
    public String name;
    public int unread;
    public long lastUpdate;
    public long created;
    public String creator;
    public boolean isGroup;
    public boolean isDistinct;
    /** The sequence of the conversation's last message. */
    public long convLastSeq;
    /** The highest sequence the current user has received. */
    public long lastMsgSeqReceived;
    /** The highest sequence the current user has seen. */
    public long lastMsgSeqSeen;
    public String pinMsgId;
    public ChannelType channelType = ChannelType.DEFAULT;
    public boolean ended;
    public String oaId;
    public String customData;
    public ChatStatus status = ChatStatus.NONE;
    /** The current user, whose copy of the conversation this is. */
    public String clientId;
    public List<User> participants = new ArrayList<>();
    public State state = State.DEFAULT;
    /** The time of the last message. */
    public long lastTimeNewMsg;
    /** The last message's content as the list shows it. */
    public String lastMsgContent;
    /** The server's "lastMsg" object as JSON text, empty without one. */
    public String lastMsg;
    public Message lastMessage;

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdateAt() {
        return lastUpdate;
    }

    public boolean isEnded() {
        return ended;
    }

    public Message getLastMessage() {
        return lastMessage;
    }
}
