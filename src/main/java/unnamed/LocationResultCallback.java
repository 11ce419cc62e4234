/*
 * Receives a one-off location request's outcome: a single fix, or a failure.
 */
package unnamed;

import android.location.Location;

public interface LocationResultCallback {
    void onFailure();

    void onLocation(Location location);
}
