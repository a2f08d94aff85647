package com.ralrador.ralrador.ar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ralrador.ralrador.MainActivity;

/**
 * The AR view opened from the main screen: the votes around the user, placed by the phone's rotation sensor and
 * its location (on a plain background, no camera picture).
 */
public class ARActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Near and far planes of the frustum, in metres because the overlay's points are east-north-up
     * offsets in metres. A point closer than 0.5 m or farther than 10 km falls outside the depth
     * range.
     */
    private static final float Z_NEAR = 0.5f;
    private static final float Z_FAR = 10000f;

    private AROverlayView arOverlayView;
    private SensorManager sensorManager;
    private FusedLocationProviderClient locationClient;
    private final float[] projectionMatrix = new float[16];

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            if (location != null) arOverlayView.updateCurrentLocation(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arOverlayView = new AROverlayView(this);
        arOverlayView.setBackgroundColor(Color.BLACK);
        setContentView(arOverlayView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // This is the width-to-height ratio, so the frustum spans ±ratio across and ±1 up and down
        // at the near plane. For a 1080x2220 portrait screen the ratio is about 0.486, and with
        // Z_NEAR 0.5 the vertical half-angle is atan(1/0.5), about 63°.
        float ratio = (float) metrics.widthPixels / metrics.heightPixels;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, Z_NEAR, Z_FAR);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        MainActivity main = MainActivity.getInstance();
        // Seeds the position from the main screen so votes can be placed before this activity's
        // first fix arrives.
        if (main != null && main.getLastLocation() != null) arOverlayView.updateCurrentLocation(main.getLastLocation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a rotation-vector sensor no listener is registered, and the overlay never
        // receives a projection matrix.
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        // Updates are requested only if fine location is already granted; nothing here asks for
        // it. Fixes come every 5000 ms on the main looper, so the callback runs on the UI thread.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest request = LocationRequest.create();
            request.setInterval(5000L);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        }
    }

    @Override
    protected void onPause() {
        // Both registrations from onResume are undone here, so the sensor and GPS stop while the
        // activity is hidden and a later resume does not register twice.
        sensorManager.unregisterListener(this);
        locationClient.removeLocationUpdates(locationCallback);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        // As a column-major matrix this turns east-north-up into the phone's axes; the back camera looks along -z.
        float[] rotation = new float[16];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // Projection × rotation applies the rotation to a point first and the projection second;
        // swapping the operands gives a different matrix.
        float[] rotatedProjection = new float[16];
        Matrix.multiplyMM(rotatedProjection, 0, projectionMatrix, 0, rotation, 0);
        // The overlay takes a point as in front of the camera when its projected z is below 0: negating the
        // product gives that and leaves x/w and y/w, the place on the screen, as they were.
        for (int i = 0; i < rotatedProjection.length; i++) rotatedProjection[i] = -rotatedProjection[i];
        arOverlayView.updateRotatedProjectionMatrix(rotatedProjection);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
