package unnamed;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

/**
 * Forwards a WebRTC camera-switch outcome to an optional StatusListener.
 */
public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {

    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
        this.listener = listener;
    }

    public final void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public final void onCameraSwitchError(String errorDescription) {
        if (listener != null) {
            // Errors carry code -1 and the capturer's description.
            ListenerUtil.notifyError(-1, errorDescription, listener);
        }
    }
}
