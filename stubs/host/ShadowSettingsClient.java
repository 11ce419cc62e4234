package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' location settings check (the Play services app on a device), as a
 * Robolectric shadow: success while the GPS provider is on, else a ResolvableApiException with
 * status RESOLUTION_REQUIRED whose resolution opens the location settings.
 */
@Implements(value = SettingsClient.class, isInAndroidSdk = false)
public class ShadowSettingsClient {
    @Implementation
    protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored and only the GPS provider is checked; Play services checks the
        // settings that the request's location requests need.
        if (ShadowFusedLocationProviderClient.locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
        }
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", resolution)));
    }
}
