// Stand-in for WebRTC's Camera1Enumerator: the device's android.hardware.Camera cameras, named by index, and which way they face.
package tvi.webrtc;

import android.hardware.Camera;

/**
 * Lists the android.hardware.Camera cameras and reads which way each faces from
 * Camera.getCameraInfo.
 */
public class Camera1Enumerator {
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        // Each name is just the camera's index, unlike WebRTC's names, which also give facing and
        // orientation.
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(i);
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private int facing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing;
    }
}
