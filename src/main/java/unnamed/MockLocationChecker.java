/*
 * Reports whether the platform marked a fix as coming from a mock provider.
 */
package unnamed;

import android.location.Location;

public class MockLocationChecker {
    public static boolean isMock(Location location) {
        return location.isFromMockProvider();
    }
}
