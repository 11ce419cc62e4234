package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' geofencing (the Play services app on a device), as a Robolectric
 * shadow: it keeps the added fences with their PendingIntent, removes them by PendingIntent, fails
 * adding with status GEOFENCE_NOT_AVAILABLE while the GPS provider is off, and when a
 * GPS fix lies outside a kept fence that it was last inside of (or first seen outside of), sends
 * that fence's PendingIntent an exit event.
 */
@Implements(value = GeofencingClient.class, isInAndroidSdk = false)
public class ShadowGeofencingClient {
    private final Map<Geofence, PendingIntent> fences = new LinkedHashMap<>();

    private final Set<Geofence> outside = new HashSet<>();

    private final LocationListener watcher = this::check;

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager manager = ShadowFusedLocationProviderClient.locationManager();
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence, pendingIntent);
        }
        // Fence expiration is not tracked, so fences stay until removed; Play services drops a
        // fence once its expiration duration passes.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, watcher, Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(PendingIntent pendingIntent) {
        fences.values().removeIf(pendingIntent::equals);
        outside.retainAll(fences.keySet());
        return Tasks.forResult(null);
    }

    private void check(Location location) {
        for (Iterator<Map.Entry<Geofence, PendingIntent>> it = fences.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Geofence, PendingIntent> entry = it.next();
            Geofence fence = entry.getKey();
            float[] distance = new float[1];
            Location.distanceBetween(fence.getLatitude(), fence.getLongitude(),
                    location.getLatitude(), location.getLongitude(), distance);
            if (distance[0] <= fence.getRadius()) {
                outside.remove(fence);
            } else if (outside.add(fence)) {
                Intent event = new Intent();
                event.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT);
                ArrayList<byte[]> list = new ArrayList<>();
                list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
                event.putExtra("com.google.android.location.intent.extra.geofence_list", list);
                event.putExtra("com.google.android.location.intent.extra.triggering_location", location);
                try {
                    entry.getValue().send(RuntimeEnvironment.getApplication(), 0, event);
                } catch (PendingIntent.CanceledException e) {
                    it.remove();
                }
            }
        }
    }
}
