// Stand-in for Twilio Video's CameraCapturer: keeps the camera id; switchCamera reports onCameraSwitched on the main looper.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CameraCapturer {
    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(int errorCode);
    }

    private final Listener listener;
    private String cameraId;

    /**
     * Never reports onFirstFrameAvailable or onError, as no camera is opened.
     */
    public CameraCapturer(Context context, String cameraId, Listener listener) {
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCameraSwitched(newCameraId));
    }
}
