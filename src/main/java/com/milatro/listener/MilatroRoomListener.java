package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;

/**
 * Hears a room's connection: joined, left, or a failed join.
 */
public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);
}
