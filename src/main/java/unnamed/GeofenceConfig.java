/*
 * Constants for the geofence code; the exit distances GeofenceManagerTest expects fit a 100 metre
 * fence with high accuracy and 200 without.
 */
package unnamed;

/**
 * Geofence sizes in metres, and the weakest accuracy that a distance from the fence is taken at.
 */
public class GeofenceConfig {
    public static final float radius = 200.0f;

    public static final float highAccuracyRadius = 100.0f;

    public static final float maxAccuracy = 50.0f;
}
