/*
 * Forwards a WebRTC camera-switch result to a StatusListener: success on completion, or an error
 * with code -1 and the capturer's message; a null listener makes both callbacks do nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.ListenerUtil;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StatusListener statusListener;

    public CameraSwitchCallback(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        // The listener only learns that the switch finished, not which camera is now active.
        if(statusListener != null){
            statusListener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String errMsg) {
        if(statusListener != null) {
            ListenerUtil.notifyError(-1, errMsg, statusListener);
        }
    }
}
