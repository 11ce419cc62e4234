/*
 * Drives MainActivity under Robolectric through its whole life. After setup and two GPS fixes, it
 * checks for one broadcast on each location action and for the two results the listener logged,
 * and that an activity transition gets through. After pause, stop and destroy, it waits for one
 * row at the UploadServer. It then checks that transitions are refused and that a new fix adds no
 * broadcast.
 */
package my.com.brivinia.brivinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import host.ShadowActivityRecognitionClient;
import host.UploadServer;

public class MainActivityTest extends TaskTestCase {
    @Test
    public void theAppSetsTheTasksGoingAndStopsThemWhenDestroyed() throws Exception {
        UploadServer server = new UploadServer();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle(0);
            fix(3.0, 101.0, 10);
            // This fix lies 0.0005 degree of latitude north of the first, about 0.0005 × 111 km ≈
            // 56 m, and one second later on the clock.
            fix(3.0005, 101.0, 10);
            assertEquals(1, broadcasts("location_intent_method_channel").size());
            assertEquals(1, broadcasts("location_intent").size());
            List<String> results = ShadowLog.getLogsForTag("LMTask_ActivityTaskListener").stream()
                    .map(log -> log.msg).collect(Collectors.toList());
            assertTrue(results.contains("Background result : true"));
            assertTrue(results.contains("Background result : {geofence_response={result=true}}"));
            // deliver returns true only while a PendingIntent is registered by this application.
            assertTrue(ShadowActivityRecognitionClient.deliver(3, 0));

            controller.pause().stop().destroy();
            settle(() -> server.rows.size() == 1);
            assertEquals(1, server.rows.size());
            assertFalse(ShadowActivityRecognitionClient.deliver(3, 0));
            fix(3.1, 101.0, 10);
            assertEquals(1, broadcasts("location_intent").size());
            assertEquals(0, broadcasts("geofence_intent").size());
        } finally {
            server.stop();
        }
    }
}
