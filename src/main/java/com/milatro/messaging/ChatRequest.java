package com.milatro.messaging;

/**
 * A request to take over a customer's conversation, waiting for the current user (userId) to
 * accept or reject it.
 */
public final class ChatRequest {

    /** The answer a chat request got. */
    public enum State {
        ACCEPTED,
        REJECTED
    }

    /** Why the request came. */
    public enum RequestType {
        /** Another agent hands the conversation over. */
        TRANSFER
    }

    public String convId;
    public String customerId;
    public String customerName;
    /** The user the request waits for. */
    public String userId;
    public ChannelType channelType;
    public RequestType requestType;
    /** The user who sent the request. */
    public User from;
}
