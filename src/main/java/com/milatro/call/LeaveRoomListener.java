package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * leaveRoom ignores a successful leave; errors take the StatusListener default.
 */
public final class LeaveRoomListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
