/*
 * Builds the row recorded for each tracked fix, including its straight-line distance from the
 * previous fix.
 */
package unnamed;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class LocationUtils {
    /**
     * distanceTo is called on from, so a null from throws NullPointerException.
     */
    public static float distanceBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    /**
     * The current fix with its distance in metres from the previous one, as a row to record.
     */
    public static Map<String, Object> distanceMap(Location current, Location previous, boolean foreground) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", current.getLatitude());
        map.put("longitude", current.getLongitude());
        map.put("accuracy", current.getAccuracy());
        map.put("time", current.getTime());
        // Measured from previous to current; fixes 0.001 degrees of latitude apart give about
        // 110.6 m, as LocationUpdaterTest expects.
        map.put("distance", distanceBetween(previous, current));
        map.put("foreground", foreground);
        return map;
    }
}
