package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Video enable notifications need no follow-up on success; errors take the StatusListener default.
 */
public final class VideoEnableNotifyListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
