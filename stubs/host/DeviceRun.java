package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import my.com.brivinia.brivinia.ActivityTaskListener;
import my.com.brivinia.brivinia.MainActivity;
import my.com.brivinia.brivinia.tasks.LocationStore;

/**
 * Stand-in for a run on a device: under Robolectric, with the Play services shadows and the
 * upload server, it grants the permissions, turns the GPS provider on, launches MainActivity and
 * plays the file given with -Dfixes=, one event a line ("lat,lng,accuracy" a GPS fix,
 * "activity,<type>,<transition>" an activity transition), one second of clock a line. Then 31 s
 * more, the activity is destroyed, and it prints the app's log, the in-app broadcasts, the rows
 * the server kept and the rows left in the store. Not part of the test run:
 * mvn -B test -Dtest=DeviceRun -Dfixes=stubs/example.fixes
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        LocationManager locationManager = ShadowFusedLocationProviderClient.locationManager();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UploadServer server = new UploadServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
                String[] fields = line.trim().split(",");
                if (fields[0].equals("activity")) {
                    ShadowActivityRecognitionClient.deliver(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                } else if (fields.length == 3) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(fields[0]));
                    fix.setLongitude(Double.parseDouble(fields[1]));
                    fix.setAccuracy(Float.parseFloat(fields[2]));
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(locationManager).simulateLocation(fix);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            settle();
            controller.pause().stop().destroy();
            settle();
        } finally {
            server.stop();
        }

        System.out.println("== app log");
        ShadowLog.getLogs().stream().filter(log -> log.tag.startsWith("LMTask_"))
                .forEach(log -> System.out.println(log.tag + ": " + log.msg));
        System.out.println("== in-app broadcasts");
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (app.getPackageName().equals(intent.getPackage())) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }
        System.out.println("== server kept " + server.rows.size() + " rows");
        server.rows.forEach(System.out::println);
        Object left = new LocationStore(new ActivityTaskListener(controller.get(), false)).readBatch("500").get("data");
        System.out.println("== rows left in the store: " + left);
    }

    /**
     * Lets uploads in flight answer, then runs what they posted to the main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
