/*
 * Drives GeofenceManager through Robolectric's location and permission shadows. It checks the
 * geofenceResult maps sent to the listener, registrationState, the geofence_registered preference,
 * exit broadcasts and getDistanceFromFence. Fixes move by latitude only, and 0.001 degrees is
 * about 110.6 metres. So, from a fence at 3.0, a fix at 3.0005 is about 55 m away, one at 3.0015
 * about 166 m and one at 3.002 about 221 m.
 */
package my.com.brivinia.brivinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import my.com.brivinia.brivinia.tasks.GMS.GeofenceManager;
import unnamed.ResultMaps;

public class GeofenceManagerTest extends TaskTestCase {
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("task_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void rebuildPutsOneExitFenceAroundAFreshAccurateFix() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        manager.rebuildGeofences();
        idle(0);
        // Two fixes arrive but only one success result is expected after 11 seconds, so a single
        // fence is built.
        fix(3.0, 101.0, 80);
        fix(3.0, 101.0, 10);
        idle(11);
        assertEquals(List.of(ResultMaps.geofenceResult(true)), results);
        assertEquals(1, manager.registrationState);
        assertTrue(preferences().getBoolean("geofence_registered", false));
        // About 55 m out stays inside; about 166 m out is past the 100 m high-accuracy radius and
        // gives one exit broadcast.
        fix(3.0005, 101.0, 10);
        assertEquals(0, broadcasts("geofence_intent").size());
        fix(3.0015, 101.0, 10);
        assertEquals(1, broadcasts("geofence_intent").size());
    }

    @Test
    public void theFenceIsWiderWithoutHighAccuracy() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        // Without high accuracy the 166 m fix stays inside and only the 221 m one exits, which
        // fits the 200 m radius.
        manager.highAccuracy = false;
        manager.updateGeofence(location(3.0, 101.0, 10));
        idle(0);
        fix(3.0015, 101.0, 10);
        assertEquals(0, broadcasts("geofence_intent").size());
        fix(3.002, 101.0, 10);
        assertEquals(1, broadcasts("geofence_intent").size());
    }

    @Test
    public void updateBuildsAtTheGivenFixAndItsExitIsBroadcastInApp() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        manager.updateGeofence(location(3.0, 101.0, 10));
        idle(0);
        assertEquals(List.of(ResultMaps.geofenceResult(true)), results);
        fix(3.002, 101.0, 10);
        List<Intent> exits = broadcasts("geofence_intent");
        assertEquals(1, exits.size());
        // The exit carries the fix that crossed the fence, not the fence centre.
        assertEquals(3.002, ((Location) exits.get(0).getParcelableExtra("location")).getLatitude(), 0);
    }

    @Test
    public void mockNullAndUnpermittedFixesBuildNoFence() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        Location mock = location(3.0, 101.0, 10);
        mock.setMock(true);
        manager.updateGeofence(mock);
        idle(0);
        manager.updateGeofence(null);
        idle(0);
        // Mock and null fixes build nothing; after fine location is denied a real fix builds
        // nothing either, as the later distant fix shows.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.updateGeofence(location(3.0, 101.0, 10));
        idle(0);
        fix(3.01, 101.0, 10);
        assertTrue(results.isEmpty());
        assertEquals(0, broadcasts("geofence_intent").size());
        assertEquals(0, manager.registrationState);
    }

    @Test
    public void aRefusedFenceReportsFailure() {
        // With GPS off the fence is refused: two false results come from this one update, and the
        // preference is written false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GeofenceManager manager = new GeofenceManager(listener(false));
        manager.updateGeofence(location(3.0, 101.0, 10));
        idle(0);
        assertEquals(List.of(ResultMaps.geofenceResult(false), ResultMaps.geofenceResult(false)), results);
        assertEquals(0, manager.registrationState);
        assertFalse(preferences().getBoolean("geofence_registered", true));
    }

    @Test
    public void distanceFromTheFenceOrACode() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        Location here = location(3.0, 101.0, 10);
        // -1 before any fence is built; with a fence, about 110.6 m; -9 for a mock fix; -2 for
        // accuracy 60, weaker than the 50 m maxAccuracy, and for accuracy -1.
        assertEquals(-1, manager.getDistanceFromFence(here), 0);
        manager.updateGeofence(here);
        idle(0);
        assertEquals(110.6, manager.getDistanceFromFence(location(3.001, 101.0, 10)), 0.5);
        Location mock = location(3.001, 101.0, 10);
        mock.setMock(true);
        assertEquals(-9, manager.getDistanceFromFence(mock), 0);
        assertEquals(-2, manager.getDistanceFromFence(location(3.001, 101.0, 60)), 0);
        assertEquals(-2, manager.getDistanceFromFence(location(3.001, 101.0, -1)), 0);
    }

    @Test
    public void removeAllDropsTheFence() {
        GeofenceManager manager = new GeofenceManager(listener(false));
        Location here = location(3.0, 101.0, 10);
        manager.updateGeofence(here);
        idle(0);
        manager.removeAllGeofences();
        idle(0);
        // After removal a distant fix gives no exit, and the distance is back to -1 as before any
        // fence.
        fix(3.01, 101.0, 10);
        assertEquals(0, broadcasts("geofence_intent").size());
        assertEquals(0, manager.registrationState);
        assertEquals(-1, manager.getDistanceFromFence(here), 0);
    }
}
