/*
 * Turns a geofence event from the location library into an in-app broadcast. Events that are
 * missing or carry an error are logged and dropped, and enter and dwell transitions are ignored.
 * Only an exit is resent, with the triggering Location as the "location" extra that
 * GeofenceManagerTest reads back.
 */
package my.com.brivinia.brivinia.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import unnamed.TaskLogger;

/**
 * Receives geofence broadcasts (action brivinia_geofence) and re-broadcasts an exit inside this
 * app as "geofence_intent", with the location that triggered it.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    protected static final String tag = "LMTask_" + GeofenceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent returns null for an intent holding no geofencing data, so both cases end
        // here.
        if (event == null || event.hasError()) {
            TaskLogger.log(tag, "No geofence event to handle");
            return;
        }
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Intent msgIntent = new Intent("geofence_intent");
            msgIntent.putExtra("location", event.getTriggeringLocation());
            // Limiting the broadcast to this package keeps it inside the app.
            msgIntent.setPackage(context.getPackageName());
            TaskLogger.log(tag, "Geofence exit at " + event.getTriggeringLocation());
            context.sendBroadcast(msgIntent);
        }
    }
}
