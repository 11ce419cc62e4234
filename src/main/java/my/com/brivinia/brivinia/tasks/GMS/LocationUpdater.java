/*
 * Gets device locations from the fused location provider in two ways: static one-off lookups for
 * other classes, and a continuous high-accuracy stream driven by start and stop. In background
 * mode, each accepted fix is paired with the previous one, its distance record is stored through
 * LocationStore, and an app-local broadcast carries both fixes; LocationSyncTask uploads the
 * stored records on a timer. In foreground mode, each fix is broadcast on a separate action and
 * updates stop after the first result. Location settings can also be checked, with the outcome
 * sent to the listener as a Boolean.
 */
package my.com.brivinia.brivinia.tasks.GMS;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Map;

import my.com.brivinia.brivinia.tasks.LocationStore;
import my.com.brivinia.brivinia.tasks.LocationSyncTask;
import my.com.brivinia.brivinia.tasks.NetworkChecker;

import unnamed.LocationResultCallback;
import unnamed.LocationUtils;
import unnamed.MockLocationChecker;
import com.google.android.gms.tasks.Task;
import unnamed.TaskListener;
import unnamed.TaskLogger;

public class LocationUpdater {
    private final TaskListener listener;
    private static final String tag = "LMTask_" + LocationUpdater.class.getSimpleName();

    private final LocationStore locationStore;

    private final NetworkChecker networkState;
    private final LocationSyncTask syncTask;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * The previous accepted fix in background mode; stop clears it.
     */
    private Location lastLocation = null;
    private boolean requesting = false;

    /**
     * True until the first background fix after construction, or after a background stop, has been
     * swallowed.
     */
    private boolean firstFix = true;

    public LocationUpdater(TaskListener listener) {
        this.listener = listener;
        this.locationStore = new LocationStore(listener);
        this.networkState = new NetworkChecker(listener.getActivity());
        this.syncTask = LocationSyncTask.getInstance(listener);
        setupCallback();
    }

    private LocationRequest createRequest() {
        // Zero interval, fastest interval and displacement ask for updates as often as the
        // provider can deliver them.
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(0)
                .setInterval(0)
                .setFastestInterval(0);
    }

    /**
     * Returns the last known location task. With scheduled false no update request starts, so the
     * empty callback is never called.
     */
    public static Task<Location> getCurrentLocation(Context context) {
        return LocationUpdater.requestLocation(
                context,
                new LocationResultCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onLocation(Location bestResult) {
                    }
                }, false);
    }

    /**
     * With scheduled false, only the last known location is returned. With true, it also starts an
     * update request that calls onLocation once for the first fix with accuracy from 0 to 50, and
     * arms a 10 second timer that calls onFailure if no such fix came. A refused request calls
     * onFailure at once.
     */
    public static Task<Location> requestLocation(Context context, LocationResultCallback callback, boolean scheduled) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        if (scheduled) {
            // A thread without a Looper falls back to the main looper, which then runs both the
            // location callback and the timeout.
            Looper looper = Looper.myLooper();
            if (looper == null) looper = Looper.getMainLooper();
            final Handler timer = new Handler(looper);
            LocationCallback singleLocationCallback = new LocationCallback() {
                private int _accuracyRetry = 0;

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // done stops a result that was already queued before finish from calling
                    // onLocation a second time.
                    if (done) {
                        return;
                    }
                    Location new_loc = locationResult.getLastLocation();
                    float accuracy = new_loc.getAccuracy();
                    // For example, an accuracy of 32 is taken and ends the request, while 75 only
                    // raises the retry count and waits for the next result or the timeout.
                    if (accuracy >= 0 && accuracy <= 50.0f) {
                        callback.onLocation(new_loc);
                        finish("Refresh location service");
                    } else {
                        _accuracyRetry++;
                        TaskLogger.log(tag, "Signal is weak (" + accuracy + "), retry " + _accuracyRetry);
                    }
                }
                private boolean done=false;

                public void finish(String msg) {
                    done = true;
                    // the fix came, so the timer has nothing left to give up on
                    timer.removeCallbacksAndMessages(null);
                    fusedLocationClient.removeLocationUpdates(this)
                            .addOnCompleteListener(s -> TaskLogger.log(tag, msg));
                }
            };
            // gives up when no fix came 10 seconds after the request was accepted
            final Runnable forceStop = () -> {
                callback.onFailure();
                fusedLocationClient.removeLocationUpdates(singleLocationCallback)
                        .addOnCompleteListener(s -> TaskLogger.log(tag, "Removed location update"));
            };

            final LocationRequest singleLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setSmallestDisplacement(0)
                    .setFastestInterval(0)
                    .setInterval(0);

            fusedLocationClient.removeLocationUpdates(singleLocationCallback);

            // The 10 second timer starts only once the request is accepted. If the request fails,
            // onFailure runs and no timer is armed.
            fusedLocationClient
                    .requestLocationUpdates(singleLocationRequest, singleLocationCallback, looper)
                    .addOnSuccessListener(
                            (unused -> timer.postDelayed(forceStop, 10 * 1000))
                    ).addOnFailureListener(e -> callback.onFailure()
                    ).addOnCanceledListener(() -> {
                TaskLogger.log(tag, "Location request cancelled");
                timer.removeCallbacks(forceStop);
            });
        }

        // Returned on both paths; it does not wait for the scheduled fix, which arrives through
        // the callback.
        return fusedLocationClient.getLastLocation();
    }

    // create location request n callback once
    private void setupCallback() {
        this.locationClient = LocationServices.getFusedLocationProviderClient(listener.getContext());

        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                // Mock fixes are dropped, but in foreground mode updates still stop after that
                // first result.
                if (!MockLocationChecker.isMock(location)) dispatchLocation(location);
                if (listener.isForeground()) stop();
            }
        };
    }

    private void requestUpdates(Task task) {
        Looper looper = Looper.myLooper();
        if (looper == null) looper = Looper.getMainLooper();
        // Every update goes through the single locationCallback, so one removeLocationUpdates call
        // in stop ends all updates started here.
        this.locationClient.requestLocationUpdates(createRequest(), locationCallback, looper);
    }

    public void checkSettings() {
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        LocationServices.getSettingsClient(listener.getContext())
                .checkLocationSettings(builder.build())
                .addOnCompleteListener((task) -> onSettingsResult(task));
    }

    private void onSettingsResult(Task<?> task) {
        try {
            // getResult rethrows the task's ApiException, so reaching the next line means the
            // settings check succeeded.
            task.getResult(ApiException.class);
            // All location settings are satisfied.
            listener.sendResult(Boolean.TRUE);
        } catch (ApiException exception) {
            // settings are not satisfied, but the user can fix them from a dialog
            if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    ((ResolvableApiException) exception).startResolutionForResult(listener.getActivity(), 100);
                } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                    // the dialog could not be shown
                }
            }
            // False is sent even after the resolution dialog starts; the dialog's outcome returns
            // to the activity under request code 100.
            listener.sendResult(Boolean.FALSE);
        }
    }

    private void dispatchLocation(Location location) {
        Intent intent;
        if (!listener.isForeground()) {
            intent = new Intent("location_intent");
            intent.putExtra("location", location);
            // lastLocation is seeded with the very first fix, so the order check below has
            // something to compare against.
            if (lastLocation == null) {
                lastLocation = location;
            }
            if (firstFix) {  // ignore first location
                firstFix = false;
                return;
            }
            // drop updates that do not arrive in chronological order
            if (location.getElapsedRealtimeNanos() <= lastLocation.getElapsedRealtimeNanos()) {
                // After stop clears lastLocation, the next fix seeds it with itself. If firstFix
                // is already false, the equal timestamps drop that fix here, so either way the
                // first fix after a stop is not broadcast.
                return;
            }
            // The distance map pairs the new fix with the previous accepted one; only background
            // fixes are recorded.
            Map<String, Object> distance = LocationUtils.distanceMap(location, lastLocation, false); // new
            intent.putExtra("previousLocation", lastLocation); // old
            lastLocation = location;
            locationStore.record(distance);
        } else {
            intent = new Intent("location_intent_method_channel");
            intent.putExtra("location", location);
            // A foreground broadcast sends the same fix as both location and previousLocation, and
            // nothing is stored.
            intent.putExtra("previousLocation", location);
        }
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(listener.getContext().getPackageName());
        listener.getContext().sendBroadcast(intent);
    }

    public void start() {
        // With no network the stream is stopped instead of started, which in background mode also
        // triggers a final sync.
        if (this.networkState.isConnected()) {
            if (this.requesting) {
                return;
            }
            this.requesting = true;
            locationStore.startRecording();
            // drop any earlier registration before requesting updates, unless stop() came first
            locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(
                    (n) -> { if (this.requesting) requestUpdates(n); }
            );
            // The periodic upload runs only in background mode.
            if (!listener.isForeground()) syncTask.start();
        } else {
            this.stop();
        }
    }

    public void stop() {
        this.requesting = false;
        this.locationStore.stopRecording();
        lastLocation = null;
        locationClient.removeLocationUpdates(locationCallback);
        if (!listener.isForeground()) {
            // firstFix is reset only here, so a background restart again swallows its first fix.
            firstFix = true;

            syncTask.stop();
            // Uploads what is left with the same "500" argument as the periodic sync.
            syncTask.syncFrom("500"); // final sync
        }
    }
}
