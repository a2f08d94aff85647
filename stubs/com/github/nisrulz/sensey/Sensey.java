// Stand-in for Sensey: shake detection registered on the device's accelerometer through SensorManager.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class Sensey {
    private static final Sensey INSTANCE = new Sensey();
    private SensorManager sensorManager;

    public static Sensey getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startShakeDetection(float threshold, long timeBeforeStopMs, ShakeDetector.ShakeListener listener) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer never reports a shake.
        if (accelerometer != null) {
            sensorManager.registerListener(new ShakeDetector(threshold, timeBeforeStopMs, listener),
                    accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }
}
