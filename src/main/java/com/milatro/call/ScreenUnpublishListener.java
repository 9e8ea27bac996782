package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * leaveRoom ignores a successful screen-track unpublish; errors take the StatusListener default.
 */
public final class ScreenUnpublishListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
