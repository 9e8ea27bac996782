/*
 * Status listener for mute's audio-enable notification; its success callback does nothing.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public final class AudioMuteNotifyListener extends StatusListener {
    public AudioMuteNotifyListener() {
    }

    @Override
    public void onSuccess() {
    }
}
