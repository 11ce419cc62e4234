package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' activity recognition (the Play services app on a device), as a
 * Robolectric shadow: it keeps the PendingIntent of requestActivityTransitionUpdates, drops it on
 * removal, and deliver() sends it a transition the way Play services does.
 */
@Implements(value = ActivityRecognitionClient.class, isInAndroidSdk = false)
public class ShadowActivityRecognitionClient {
    private static PendingIntent registered;

    // The application that registered; a new one (a new test) starts with nothing registered.
    private static Application owner;

    /**
     * The request is ignored, so deliver() can send any activity and transition type; Play
     * services sends only the transitions the request lists.
     */
    @Implementation
    protected Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        registered = pendingIntent;
        owner = RuntimeEnvironment.getApplication();
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        if (pendingIntent.equals(registered)) {
            registered = null;
        }
        return Tasks.forResult(null);
    }

    /**
     * Sends one transition that happens now; false when no updates are registered.
     */
    public static boolean deliver(int activityType, int transitionType) throws PendingIntent.CanceledException {
        if (registered == null || owner != RuntimeEnvironment.getApplication()) {
            return false;
        }
        ActivityTransitionEvent event = new ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos());
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(event)),
                intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        registered.send(owner, 0, intent);
        return true;
    }
}
