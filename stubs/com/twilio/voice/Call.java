// Stand-in for Twilio Voice's Call: a call into an empty conference; its audio device captures and renders while it is up; reports onConnected, then onDisconnected after disconnect(), on the main looper.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    public interface Listener {
        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final AudioDevice audioDevice;
    private boolean connected;
    private boolean disconnected;

    Call(Listener listener, AudioDevice audioDevice) {
        this.listener = listener;
        this.audioDevice = audioDevice;
        // A call disconnected before it connects reports only onDisconnected.
        handler.post(() -> {
            if (disconnected) return;
            connected = true;
            if (audioDevice != null) {
                AudioDeviceProxy proxy = new AudioDeviceProxy();
                if (audioDevice.onInitCapturer()) audioDevice.onStartCapturing(proxy);
                if (audioDevice.onInitRenderer()) audioDevice.onStartRendering(proxy);
            }
            listener.onConnected(this);
        });
    }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        if (connected && audioDevice != null) {
            audioDevice.onStopCapturing();
            audioDevice.onStopRendering();
        }
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
