package com.milatro.video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room and the tracks that user publishes, keyed by server track id.
 */
public class RemoteParticipant {
    public final String userId;
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }
}
