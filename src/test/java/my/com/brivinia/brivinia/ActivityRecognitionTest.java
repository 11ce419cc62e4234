/*
 * Checks activity recognition against a shadow client under Robolectric.
 * ActivityRecognitionManager must register once however often it is started, and must be able to
 * register again after a stop. MotionActivityDetectedGMSTask must turn transition results into
 * in-app "activity_intent" broadcasts carrying a type name and a confidence. The transitions
 * helper builds intents the way the library would deliver them, with events aged in seconds, so
 * the receiver's age filter and its choice among several events can be tested.
 */
package my.com.brivinia.brivinia;

import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER;
import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT;
import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.WALKING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import host.ShadowActivityRecognitionClient;
import my.com.brivinia.brivinia.tasks.GMS.ActivityRecognitionManager;
import my.com.brivinia.brivinia.tasks.GMS.MotionActivityDetectedGMSTask;

public class ActivityRecognitionTest extends TaskTestCase {
    @Test
    public void activityUpdatesAreRegisteredOnceUntilStopped() throws Exception {
        ActivityRecognitionManager manager = new ActivityRecognitionManager(activity);
        manager.startActivityUpdates();
        // The second start comes while the first registration is still pending; the single log
        // line checked below shows it did not register again.
        manager.startActivityUpdates();
        assertTrue(manager.registering);
        idle(0);
        assertTrue(manager.registered);
        assertFalse(manager.registering);
        assertEquals(1, ShadowLog.getLogsForTag("LMTask_ActivityRecognitionManager").size());
        manager.stopActivityUpdates();
        idle(0);
        assertFalse(manager.registered);
        // deliver returns false when no receiver is registered, so stop really unregistered; after
        // a new start it returns true.
        assertFalse(ShadowActivityRecognitionClient.deliver(WALKING, ACTIVITY_TRANSITION_ENTER));
        manager.startActivityUpdates();
        idle(0);
        assertTrue(ShadowActivityRecognitionClient.deliver(WALKING, ACTIVITY_TRANSITION_ENTER));
    }

    @Test
    public void aDetectedActivityIsBroadcastInApp() throws Exception {
        new ActivityRecognitionManager(activity).startActivityUpdates();
        idle(0);
        assertTrue(ShadowActivityRecognitionClient.deliver(WALKING, ACTIVITY_TRANSITION_ENTER));
        idle(0);
        List<Intent> sent = broadcasts("activity_intent");
        assertEquals(1, sent.size());
        assertEquals("WALKING", sent.get(0).getStringExtra("type"));
        assertEquals(100, sent.get(0).getIntExtra("confidence", 0));
    }

    private static Intent transitions(long ageSeconds, int[]... events) {
        List<ActivityTransitionEvent> list = new ArrayList<>();
        for (int[] event : events) {
            // Each event is stamped ageSeconds before now on the elapsed-realtime clock; an age of
            // 31 seconds subtracts 31_000_000_000 nanoseconds.
            list.add(new ActivityTransitionEvent(event[0], event[1], SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L));
        }
        Intent intent = new Intent("GMS_Motion_Activity");
        // The result is serialized under the extra key that ActivityTransitionResult reads, so the
        // receiver gets it as if the library had sent it.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(list), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        return intent;
    }

    @Test
    public void onlyTheNewestRecentEventCountsAndLeavingAVehicleIsStill() {
        // Moving the clock 60 seconds first keeps a 31-second-old timestamp above zero.
        idle(60);
        MotionActivityDetectedGMSTask receiver = new MotionActivityDetectedGMSTask();
        // At 31 seconds old no broadcast is expected, while the 30-second-old event below is
        // broadcast, so the age cut lies between the two.
        receiver.onReceive(activity, transitions(31, new int[]{WALKING, ACTIVITY_TRANSITION_ENTER}));
        // Two events at the same time yield one broadcast, STILL, for leaving a vehicle; the
        // walking entry is not reported.
        receiver.onReceive(activity, transitions(0, new int[]{WALKING, ACTIVITY_TRANSITION_ENTER},
                new int[]{IN_VEHICLE, ACTIVITY_TRANSITION_EXIT}));
        receiver.onReceive(activity, transitions(30, new int[]{IN_VEHICLE, ACTIVITY_TRANSITION_ENTER}));
        List<String> types = broadcasts("activity_intent").stream()
                .map(intent -> intent.getStringExtra("type")).collect(Collectors.toList());
        assertEquals(List.of("STILL", "IN_VEHICLE"), types);
    }
}
