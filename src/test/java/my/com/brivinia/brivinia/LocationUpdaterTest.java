/*
 * Checks LocationUpdater's two modes and its static helpers through Robolectric's location shadow.
 * In background mode every fix after a start's first one is broadcast as "location_intent" with
 * the previous fix; it is also recorded and then uploaded on stop. In foreground mode the first
 * fix is broadcast on "location_intent_method_channel" and the updater stops. getCurrentLocation
 * returns the last fix. requestLocation reports one accurate fix or one failure. checkSettings
 * reports whether location is on.
 */
package my.com.brivinia.brivinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.UploadServer;
import my.com.brivinia.brivinia.tasks.GMS.LocationUpdater;
import my.com.brivinia.brivinia.tasks.LocationStore;
import unnamed.LocationResultCallback;

public class LocationUpdaterTest extends TaskTestCase {
    /**
     * getParcelableExtra is generic, so the Location return type fixes the type it is read as.
     */
    private static Location extra(Intent intent, String name) {
        return intent.getParcelableExtra(name);
    }

    @Test
    public void backgroundTrackingBroadcastsRecordsAndUploadsTheFixesAfterTheFirst() throws Exception {
        UploadServer server = new UploadServer();
        try {
            LocationUpdater updater = new LocationUpdater(listener(false));
            updater.start();
            idle(0);
            // The first fix after start is only a reference: one broadcast is expected, for 3.001,
            // with 3.0 as previousLocation.
            fix(3.0, 101.0, 10);
            fix(3.001, 101.0, 10);
            List<Intent> sent = broadcasts("location_intent");
            assertEquals(1, sent.size());
            assertEquals(3.001, extra(sent.get(0), "location").getLatitude(), 0);
            assertEquals(3.0, extra(sent.get(0), "previousLocation").getLatitude(), 0);

            updater.stop();
            // Stopping uploads the recorded row; its distance is the 0.001-degree step, about
            // 110.6 m, and the store is empty afterwards.
            settle(() -> server.rows.size() == 1);
            assertEquals(1, server.rows.size());
            assertEquals(3.001, server.rows.get(0).getDouble("latitude"), 0);
            assertEquals(110.6, server.rows.get(0).getDouble("distance"), 0.5);
            assertEquals(false, server.rows.get(0).getBoolean("foreground"));
            assertEquals(0L, new LocationStore(listener(false)).readBatch("500").get("last"));
            // After stop, fixes are no longer broadcast.
            fix(3.002, 101.0, 10);
            assertEquals(1, broadcasts("location_intent").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void eachStartSkipsItsFirstFixAndFixesOutOfOrderAreDropped() {
        LocationUpdater updater = new LocationUpdater(listener(false));
        updater.start();
        idle(0);
        Location first = fix(3.0, 101.0, 10);
        Location late = location(3.5, 101.0, 10);
        // One nanosecond older than the first fix on the elapsed-realtime clock, so it arrives out
        // of order and is dropped.
        late.setElapsedRealtimeNanos(first.getElapsedRealtimeNanos() - 1);
        shadowOf(locationManager).simulateLocation(late);
        idle(1);
        assertEquals(0, broadcasts("location_intent").size());
        fix(3.001, 101.0, 10);
        assertEquals(1, broadcasts("location_intent").size());

        updater.stop();
        // A restart skips its first fix again: 3.002 gives no broadcast and 3.003 gives the
        // second.
        updater.start();
        idle(0);
        fix(3.002, 101.0, 10);
        assertEquals(1, broadcasts("location_intent").size());
        fix(3.003, 101.0, 10);
        assertEquals(2, broadcasts("location_intent").size());
    }

    @Test
    public void startWithoutANetworkActsAsStop() {
        // With no active network reported, start behaves like stop: nothing is broadcast or
        // recorded.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new LocationUpdater(listener(false)).start();
        idle(0);
        fix(3.0, 101.0, 10);
        fix(3.001, 101.0, 10);
        assertEquals(0, broadcasts("location_intent").size());
        assertEquals(0L, new LocationStore(listener(false)).readBatch("500").get("last"));
    }

    @Test
    public void foregroundBroadcastsOneFixThenStops() {
        new LocationUpdater(listener(true)).start();
        idle(0);
        fix(3.0, 101.0, 10);
        fix(3.001, 101.0, 10);
        List<Intent> sent = broadcasts("location_intent_method_channel");
        assertEquals(1, sent.size());
        assertEquals(3.0, extra(sent.get(0), "location").getLatitude(), 0);
        // In foreground mode the first fix is sent as both location and previousLocation, and the
        // second fix is ignored.
        assertEquals(3.0, extra(sent.get(0), "previousLocation").getLatitude(), 0);
    }

    @Test
    public void aMockFixIsNotBroadcastButStillEndsTheForegroundFix() {
        new LocationUpdater(listener(true)).start();
        idle(0);
        Location mock = location(3.0, 101.0, 10);
        mock.setMock(true);
        shadowOf(locationManager).simulateLocation(mock);
        idle(1);
        fix(3.001, 101.0, 10);
        // A mock fix is not broadcast, yet it still ends the foreground run, so the later real fix
        // is not broadcast either.
        assertEquals(0, broadcasts("location_intent_method_channel").size());
    }

    @Test
    public void currentLocationIsTheLastFixOrNull() {
        Task<Location> none = LocationUpdater.getCurrentLocation(activity);
        idle(0);
        // Before any fix the task succeeds with a null result rather than failing.
        assertEquals(null, none.getResult());
        fix(3.0, 101.0, 10);
        Task<Location> last = LocationUpdater.getCurrentLocation(activity);
        idle(0);
        assertEquals(3.0, last.getResult().getLatitude(), 0);
    }

    /**
     * Counts failures and keeps each fix, so tests can check that exactly one outcome arrived.
     */
    private static class Recorder implements LocationResultCallback {
        final List<Location> fixes = new ArrayList<>();

        int failures = 0;

        @Override
        public void onFailure() {
            failures++;
        }

        @Override
        public void onLocation(Location location) {
            fixes.add(location);
        }
    }

    @Test
    public void requestLocationGivesTheFirstAccurateFixOnceAndNoFailureAfterIt() {
        Recorder recorder = new Recorder();
        LocationUpdater.requestLocation(activity, recorder, true);
        idle(0);
        // The 65 m fix is passed over, the 20 m fix is delivered, and the 5 m fix is not, since
        // only one fix is given.
        fix(3.0, 101.0, 65);
        fix(3.001, 101.0, 20);
        fix(3.002, 101.0, 5);
        // Running past the ten-second limit after the fix shows that no failure follows a
        // delivered fix.
        idle(11);
        assertEquals(1, recorder.fixes.size());
        assertEquals(3.001, recorder.fixes.get(0).getLatitude(), 0);
        assertEquals(0, recorder.failures);
    }

    @Test
    public void requestLocationFailsTenSecondsAfterAcceptanceWithoutAFix() {
        Recorder recorder = new Recorder();
        LocationUpdater.requestLocation(activity, recorder, true);
        idle(0);
        idle(9);
        assertEquals(0, recorder.failures);
        // Nine seconds bring no failure and the tenth brings exactly one, with no fix.
        idle(1);
        assertEquals(1, recorder.failures);
        assertEquals(0, recorder.fixes.size());
    }

    @Test
    public void requestLocationFailsAtOnceWhenTheRequestIsRefused() {
        // Without fine location the request is refused, and the failure comes at once rather than
        // after ten seconds.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Recorder recorder = new Recorder();
        LocationUpdater.requestLocation(activity, recorder, true);
        idle(0);
        assertEquals(1, recorder.failures);
    }

    @Test
    public void settingsCheckSendsTrueWhenLocationIsOn() {
        new LocationUpdater(listener(false)).checkSettings();
        idle(0);
        assertEquals(List.of(Boolean.TRUE), results);
    }

    @Test
    public void settingsCheckWithLocationOffStartsTheResolutionAndSendsFalse() {
        // With GPS off the updater is expected to start the settings resolution with request code
        // 100 and send false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new LocationUpdater(listener(false)).checkSettings();
        idle(0);
        assertEquals(List.of(Boolean.FALSE), results);
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
