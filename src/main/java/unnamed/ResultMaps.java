package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Results for the listener, in the shape of LocationSyncTask's http_response maps.
 */
public class ResultMaps {
    public static Map<String, Object> geofenceResult(boolean success) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        map1.put("result", success);
        map.put("geofence_response", map1);
        return map;
    }
}
