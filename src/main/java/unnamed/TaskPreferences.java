/*
 * Records whether a geofence is registered under geofence_registered in the private
 * task_preferences file. apply writes it in the background, and GeofenceManagerTest reads the flag
 * back.
 */
package unnamed;

import android.content.Context;

public class TaskPreferences {
    private static final String name = "task_preferences";

    public static void setGeofenceRegistered(Context context, boolean registered) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putBoolean("geofence_registered", registered).apply();
    }
}
