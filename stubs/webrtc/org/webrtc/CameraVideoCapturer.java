// Stand-in for the WebRTC Android library, which can't load here.
// Interface of camera capturers that can switch cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera life-cycle events. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    /** Result of a camera switch. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    /** Switches to the next camera. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** Switches to the named camera. */
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
