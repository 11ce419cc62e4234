package host;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' fused location provider (the Play services app on a device), as a
 * Robolectric shadow: it forwards the platform GPS provider's fixes to each LocationCallback, fails
 * an update request while the app lacks the fine location permission, and answers getLastLocation
 * with the GPS provider's last fix.
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Location permission is not granted"));
        }
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        removeLocationUpdates(callback);
        listeners.put(callback, listener);
        // Every GPS fix goes to the callback at once, whatever the request's interval and
        // priority; the fused provider paces updates by the request and may use sources other than
        // GPS.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
