/*
 * Builds nested maps for TaskListener.sendResult, so a listener can tell geofence outcomes by
 * their outer key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Results for the listener, in the shape of LocationSyncTask's http_response maps.
 */
public class ResultMaps {
    public static Map<String, Object> geofenceResult(boolean success) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> geofenceResponse = new HashMap<>();
        // geofenceResult(true) gives {geofence_response={result=true}}.
        geofenceResponse.put("result", success);
        map.put("geofence_response", geofenceResponse);
        return map;
    }
}
