// Stand-in for the WebRTC Android library, which can't load here.
// Lists cameras from the legacy android.hardware.Camera API.
package org.webrtc;

import android.hardware.Camera;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < names.length; index++) {
            names[index] = "Camera " + index;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** The events handler is not used: the stand-in camera has no events to report. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }

    /** Reads the camera's facing, or -1 for an unknown name. */
    private int facing(String deviceName) {
        int index = Arrays.asList(getDeviceNames()).indexOf(deviceName);
        if (index < 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
