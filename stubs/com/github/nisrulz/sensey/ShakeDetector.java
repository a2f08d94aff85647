// Stand-in for Sensey's ShakeDetector: acceleration above gravity past the threshold is a shake; none for timeBeforeStop ms ends it.
package com.github.nisrulz.sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShakeDetected();

        void onShakeStopped();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float threshold;
    private final long timeBeforeStop;
    private final ShakeListener listener;
    private final Runnable stop;

    ShakeDetector(float threshold, long timeBeforeStop, ShakeListener listener) {
        this.threshold = threshold;
        this.timeBeforeStop = timeBeforeStop;
        this.listener = listener;
        stop = listener::onShakeStopped;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration > threshold) {
            listener.onShakeDetected();
            handler.removeCallbacks(stop);
            handler.postDelayed(stop, timeBeforeStop);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
