package com.milatro.video;

/**
 * The current user in a room, with the permissions that the server granted when the room was
 * joined.
 */
public class LocalParticipant {
    public final String userId;
    public boolean permissionControl;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
