/*
 * Keeps one exit-only circular geofence centred on the device's latest position and reports
 * registration outcomes to a TaskListener as geofence results. rebuildGeofences and updateGeofence
 * both first remove every geofence tied to the shared PendingIntent. They then build a new fence
 * from a fresh fix or from a given location. The manager is itself the completion listener for
 * additions, so onComplete sets registrationState, the stored registered flag and the build time.
 * lastLocation holds the fence centre that getDistanceFromFence measures against.
 */
package my.com.brivinia.brivinia.tasks.GMS;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import my.com.brivinia.brivinia.tasks.GeofenceBroadcastReceiver;

import unnamed.GeofenceConfig;
import unnamed.LocationResultCallback;
import unnamed.LocationUtils;
import unnamed.MockLocationChecker;
import com.google.android.gms.tasks.Task;
import androidx.core.content.ContextCompat;
import unnamed.ResultMaps;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.TaskListener;
import unnamed.TaskLogger;
import unnamed.TaskPreferences;

public class GeofenceManager implements OnCompleteListener<Void> {
    private static final String tag = "LMTask_" + GeofenceManager.class.getSimpleName();

    private final ArrayList<Geofence> geofences;

    private final TaskListener listener;

    private final GeofencingClient geofencingClient;

    /**
     * Holds either a build message or a remove message; onComplete checks it to tell whether a
     * build has just finished.
     */
    private String status = "";

    /**
     * Centre of the fence last passed to addGeofences. It is null after removeAllGeofences, which
     * makes getDistanceFromFence return -1.
     */
    private Location lastLocation;

    private PendingIntent pendingIntent;

    private long lastBuildTime = 0;

    private final List<String> geofenceIds = new ArrayList<>();

    public boolean highAccuracy = true;

    private boolean building = false;

    /**
     * 1 after a successful addition; 0 after a failed one or after removeAllGeofences.
     */
    public int registrationState = 0;

    public GeofenceManager(TaskListener listener) {
        this.listener = listener;

        this.geofencingClient = LocationServices.getGeofencingClient(listener.getContext());

        geofences = new ArrayList<>();

        this.pendingIntent = this.getPendingIntent();
    }

    private void buildGeofence(Location location) {
        if (location == null) return;
        // A mock fix leaves all state as it was: no fence is added and no result is sent to the
        // listener.
        if (MockLocationChecker.isMock(location)) {
            TaskLogger.log(tag, "Mock location detected. No geofence built.");
            return;
        }
        // The centre is stored before the permission check, so getDistanceFromFence measures from
        // it even when the check below stops the addition.
        lastLocation = location;
        status = "Build geofence at [" + location.getLatitude() + ", " + location.getLongitude() + "]";
        if (ContextCompat.checkSelfPermission(listener.getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            TaskLogger.log(tag, "Fine location access not granted.");
            return;
        }
        // A failed addition reaches both this failure listener and onComplete; a successful one
        // reaches only onComplete.
        geofencingClient.addGeofences(createGeofencingRequest(location.getLatitude(), location.getLongitude()), getPendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        listener.sendResult(ResultMaps.geofenceResult(false));
                        e.printStackTrace();
                    }
                })
                .addOnCompleteListener(this);
    }

    private List<Geofence> createGeofenceList(double latitude, double longitude) {
        float radius = GeofenceConfig.radius;
        // High accuracy is the default and swaps in the GeofenceConfig high-accuracy radius.
        if (highAccuracy) radius = GeofenceConfig.highAccuracyRadius;
        // Clearing first keeps the request to exactly one geofence, however often it is rebuilt.
        geofences.clear();
        geofences.add(new Geofence.Builder()
                // Set the request ID, string to identify the geofence.
                .setRequestId("landmileswaker")
                // Set the circular region of this geofence.
                .setCircularRegion(latitude, longitude, radius)
                // The geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Set the transition types of interest. Only exit transitions are tracked.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)  // enter not used
                .build());
        return geofences;
    }

    private PendingIntent getPendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            // Keeping a single PendingIntent lets removeGeofences match the fences added earlier
            // with it.
            return pendingIntent;
        }
        Intent intent = new Intent(listener.getContext(), GeofenceBroadcastReceiver.class);
        intent.setAction("brivinia_geofence");
        // A mutability flag is required above SDK R. Request code 0 with FLAG_UPDATE_CURRENT
        // returns the matching PendingIntent for the same intent if one already exists.
        pendingIntent = (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)?PendingIntent.getBroadcast(listener.getContext(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT):PendingIntent.getBroadcast(listener.getContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private GeofencingRequest createGeofencingRequest(double latitude, double longitude) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an exit initial trigger, a device that is already outside the circle when the fence
        // is added gets an exit event straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(createGeofenceList(latitude, longitude));
        return builder.build();
    }

    private void handleRemoveResult(Task<Void> task) {
        if (task.isSuccessful()) {
            TaskLogger.log(tag, "Remove geofences success");
        } else {
            Exception exception = task.getException();
            // A failed task is expected to carry an exception; if it has none, this throws
            // NullPointerException instead of logging.
            Objects.requireNonNull(exception);
            TaskLogger.log(tag, "Remove geofences failed : " + exception.getMessage());
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        long buildTime = 0;
        // Only a build sets building to false and records a timestamp; otherwise lastBuildTime is
        // reset to 0. For example, if removeAllGeofences ran while an addition was pending, status
        // reads "Remove all geofences" and the time stays 0.
        if (status.contains("Build geofence")) {
            building = false;
            buildTime = System.currentTimeMillis();
        }
        lastBuildTime = buildTime;
        if (task.isSuccessful()) {
            registrationState = 1;
            TaskPreferences.setGeofenceRegistered(listener.getContext(), true);
            listener.sendResult(ResultMaps.geofenceResult(true));
            TaskLogger.log(tag, status + " success with timestamp " + buildTime);
        } else {
            registrationState = 0;
            TaskPreferences.setGeofenceRegistered(listener.getContext(), false);
            listener.sendResult(ResultMaps.geofenceResult(false));
            Exception exception = task.getException();
            Objects.requireNonNull(exception);
            TaskLogger.log(tag, status + " failed : " + exception.getMessage());
        }
    }

    public void rebuildGeofences() {
        removeAllGeofences().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                handleRemoveResult(task);
                // A fresh fix is requested after removal finishes, whether or not removal
                // succeeded. Passing true makes requestLocation wait for a fix within 50 metres
                // and give up 10 seconds after the request is accepted.
                LocationUpdater.requestLocation(listener.getContext(), new LocationResultCallback() {
                            @Override
                            public void onFailure() {
                                building = false;
                                listener.sendResult(ResultMaps.geofenceResult(false));
                            }

                            @Override
                            public void onLocation(Location location) {
                                buildGeofence(location);
                            }
                        }, true);
            }
        });
    }

    public void updateGeofence(Location location) {
        removeAllGeofences().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                handleRemoveResult(task);
                // The given location is used as is, so the mock check inside buildGeofence is its
                // only filter.
                buildGeofence(location);
            }
        });
    }

    /**
     * Returns -9 for a mock fix and -2 when accuracy is below 0 or above
     * GeofenceConfig.maxAccuracy. Returns -1 when no fence centre is stored; otherwise it returns
     * the LocationUtils distance from the centre.
     */
    public float getDistanceFromFence(Location currentLocation) {
        if (MockLocationChecker.isMock(currentLocation)) {
            TaskLogger.log(tag, "Mock location detected. No calculation made.");
            return -9.0f;
        }
        float accuracy = currentLocation.getAccuracy();
        if (accuracy < 0||accuracy > GeofenceConfig.maxAccuracy) {
            TaskLogger.log(tag, "Signal too weak to tell out of bound (" + currentLocation.getAccuracy() + ")");
            return -2.0f;
        } else {
            if (lastLocation == null) {
                TaskLogger.log(tag, "No geofence to calculate. Build one now.");
                return -1.0f;
            } else {
                return LocationUtils.distanceBetween(lastLocation, currentLocation);
            }
        }
    }

    public Task<Void> removeAllGeofences() {
        status = "Remove all geofences";
        // Forgetting the centre makes distance checks return -1 until buildGeofence stores a new
        // one.
        lastLocation = null;
        registrationState = 0;
        geofenceIds.clear();
        geofenceIds.add("landmileswaker");
        geofenceIds.add("landmilessafewaker");
        // Removes every geofence registered with the shared PendingIntent and hands the task to
        // the caller to chain on.
        return geofencingClient.removeGeofences(getPendingIntent());
    }

}
