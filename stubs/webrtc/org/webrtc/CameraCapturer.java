// Stand-in for the WebRTC Android library, which can't load here.
// Camera capturer that makes blank frames and switches among the enumerator's cameras.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

final class CameraCapturer extends FrameGeneratingCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private volatile String cameraName;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    /** Moves to the camera after the current one; fails when fewer than two cameras are known. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            reportError(switchEventsHandler, "No camera to switch to: " + names.size() + " camera(s) available");
            return;
        }
        switchTo(switchEventsHandler, names.get((names.indexOf(cameraName) + 1) % names.size()));
    }

    /** Moves to the named camera if the enumerator knows it. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            switchTo(switchEventsHandler, cameraName);
        } else {
            reportError(switchEventsHandler, "Camera " + cameraName + " does not exist");
        }
    }

    @Override
    public boolean isScreencast() { return false; }

    private void switchTo(CameraSwitchHandler handler, String newCameraName) {
        cameraName = newCameraName;
        boolean isFrontCamera = enumerator.isFrontFacing(newCameraName);
        if (handler != null) {
            CallbackExecutor.post(() -> handler.onCameraSwitchDone(isFrontCamera));
        }
    }

    private void reportError(CameraSwitchHandler handler, String errorDescription) {
        if (handler != null) {
            CallbackExecutor.post(() -> handler.onCameraSwitchError(errorDescription));
        }
    }
}
