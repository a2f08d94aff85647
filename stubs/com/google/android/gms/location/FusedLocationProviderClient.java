// Stand-in for Google Play services' fused location client: listens to Android's LocationManager (passive
// provider, so every fix any provider gets) and hands each fix on as a LocationResult to the callback or, as an
// extra, to the pending intent.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Per key (callback or pending intent), the LocationManager listener that serves it, across clients. */
    private static final Map<Object, LocationListener> listeners = Collections.synchronizedMap(new HashMap<>());

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return request(request, callback, location -> callback.onLocationResult(new LocationResult(location)), looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        return request(request, pendingIntent, location -> {
            try {
                pendingIntent.send(context, 0, new LocationResult(location).toIntentExtra(new Intent()));
            } catch (PendingIntent.CanceledException e) {
                Log.w("FusedLocation", "pending intent cancelled, updates stop", e);
                removeLocationUpdates(pendingIntent);
            }
        }, Looper.getMainLooper());
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return remove(callback);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        return remove(pendingIntent);
    }

    @SuppressLint("MissingPermission")
    private Task<Void> request(LocationRequest request, Object key, LocationListener listener, Looper looper) {
        remove(key);
        try {
            // Only the fastest interval is used, and on the passive provider, so fixes arrive only
            // when some other request runs a provider; the real fused client itself turns sources
            // on as the request's priority and interval ask.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    request.getFastestInterval(), 0f, listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        listeners.put(key, listener);
        return Tasks.forResult(null);
    }

    private Task<Void> remove(Object key) {
        LocationListener listener = listeners.remove(key);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
