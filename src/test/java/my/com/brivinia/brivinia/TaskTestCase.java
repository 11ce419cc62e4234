/*
 * Base for the task tests. Before each test it clears the process-wide LocationSyncTask instance,
 * grants the permissions, turns GPS on and starts a plain Activity. Subclasses then push fixes
 * with fix(), move the main looper on with idle() or settle(), and read what listener() collected
 * or what broadcasts() finds.
 */
package my.com.brivinia.brivinia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.com.brivinia.brivinia.tasks.LocationSyncTask;

/**
 * A device with the permissions granted, GPS on and a network; an activity for the tasks; the
 * results their listeners get.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaskTestCase {
    protected Activity activity;

    protected LocationManager locationManager;

    /**
     * Every listener() adds to this list in call order; JUnit builds a new instance per test
     * method, so the list starts empty each time.
     */
    protected final List<Object> results = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        // The sync task is one instance for the process; each test is a new process here.
        Field instance = LocationSyncTask.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target works only because the field is static.
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() takes the activity through create, start and resume, so the listeners get a
        // resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected ActivityTaskListener listener(boolean foreground) {
        // The anonymous subclass replaces sendResult so that each result lands in results, whether
        // or not the listener is in the foreground.
        return new ActivityTaskListener(activity, foreground) {
            @Override
            public void sendResult(Object result) {
                results.add(result);
            }
        };
    }

    protected static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The default elapsed realtime is 0; stamping the Robolectric clock's value makes the fix
        // current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A GPS fix now, then one second of clock.
     */
    protected Location fix(double latitude, double longitude, float accuracy) {
        Location location = location(latitude, longitude, accuracy);
        shadowOf(locationManager).simulateLocation(location);
        // With the one second, two fix() calls in a row are 1 s apart on the clock, and handlers
        // delayed by up to 1 s run.
        idle(1);
        return location;
    }

    protected static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Lets uploads in flight answer until done holds (at most 5 s), then runs what they posted to
     * the main looper.
     */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times every 50 ms, so 100 × 50 ms = 5 s, idling the main looper each
        // round. If done never holds, it falls through without failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // done can hold as soon as the server keeps a row, so this extra wait and idle let work
        // posted from that answer run.
        Thread.sleep(100);
        idle(0);
    }

    protected List<Intent> broadcasts(String action) {
        // Matches the exact action over every broadcast since the test began, in any package;
        // equals is called on the argument, so an intent with no action never matches.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }
}
