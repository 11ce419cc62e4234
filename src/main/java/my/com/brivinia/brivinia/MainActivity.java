/*
 * Wires the location tasks to this activity at creation and tears them down at destruction. Two
 * listeners share the activity and differ only in their foreground flag. The background one drives
 * the kept LocationUpdater and the GeofenceManager. The foreground one drives a second
 * LocationUpdater that is started and not kept. ActivityRecognitionManager takes the activity
 * itself, and the cell signal is described once and logged.
 */
package my.com.brivinia.brivinia;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import my.com.brivinia.brivinia.tasks.CellSignalReader;
import my.com.brivinia.brivinia.tasks.GMS.ActivityRecognitionManager;
import my.com.brivinia.brivinia.tasks.GMS.GeofenceManager;
import my.com.brivinia.brivinia.tasks.GMS.LocationUpdater;
import unnamed.TaskLogger;

/**
 * Starts the location tasks: background tracking with upload, one foreground fix, the wake-up
 * geofence and activity updates; reads the cell signal once. Stops them when destroyed.
 */
public class MainActivity extends Activity {
    private static final String tag = "LMTask_" + MainActivity.class.getSimpleName();

    private LocationUpdater backgroundUpdater;

    private GeofenceManager geofenceManager;

    private ActivityRecognitionManager activityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request does not wait for the user's answer; everything below starts in
        // the same call.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION}, 1);

        ActivityTaskListener background = new ActivityTaskListener(this, false);
        ActivityTaskListener foreground = new ActivityTaskListener(this, true);

        backgroundUpdater = new LocationUpdater(background);
        backgroundUpdater.checkSettings();
        backgroundUpdater.start();
        // Not kept in a field, so onDestroy never stops it; LocationUpdaterTest expects a
        // foreground updater to stop itself after one fix.
        new LocationUpdater(foreground).start();

        geofenceManager = new GeofenceManager(background);
        geofenceManager.rebuildGeofences();

        activityManager = new ActivityRecognitionManager(this);
        activityManager.startActivityUpdates();

        TaskLogger.log(tag, CellSignalReader.describeCellSignal(this));
    }

    @Override
    protected void onDestroy() {
        backgroundUpdater.stop();
        activityManager.stopActivityUpdates();
        geofenceManager.removeAllGeofences();
        super.onDestroy();
    }
}
