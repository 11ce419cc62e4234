/*
 * Receives activity transition broadcasts from Google Play services and re-broadcasts the newest
 * transition inside the app as an "activity_intent" with a type name and a confidence. Only the
 * last event in each batch is used, and only when it is at most 30 whole seconds old. Its activity
 * type is mapped to one of six names.
 */
package my.com.brivinia.brivinia.tasks.GMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.TaskLogger;

public class MotionActivityDetectedGMSTask extends BroadcastReceiver {
    protected static final String tag = "LMTask_" + MotionActivityDetectedGMSTask.class.getSimpleName();

    /**
     * Set at the start of each onReceive and used by broadcastActivity during that same call.
     */
    private Context context;

    private void broadcastActivity(String typeDetected, int confidence) {
        Intent msgIntent = new Intent("activity_intent");
        msgIntent.putExtra("type", typeDetected);
        msgIntent.putExtra("confidence", confidence);
        // The package restriction keeps the broadcast within this app.
        msgIntent.setPackage(context.getPackageName());
        TaskLogger.log(tag, "Detected activity : " + typeDetected + " with confidence " + confidence);
        context.sendBroadcast(msgIntent);
    }

    private void handleDetectedActivity(ActivityTransitionEvent activity) {
        // Activity types other than the listed cases keep this STILL default.
        String type = "STILL";
        switch (activity.getActivityType()) {
            case DetectedActivity.IN_VEHICLE: // leaving the vehicle counts as still
                type = activity.getTransitionType()==ActivityTransition.ACTIVITY_TRANSITION_EXIT ? "STILL" : "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                type = "ON_BICYCLE";
                break;
            case DetectedActivity.ON_FOOT:
                type = "ON_FOOT";
                break;
            case DetectedActivity.RUNNING:
                type = "RUNNING";
                break;
            case DetectedActivity.STILL:
                type = "STILL";
                break;
            case DetectedActivity.WALKING:
                type = "WALKING";
                break;
            default:
                break;
        }
        int confidence = 100; // fixed confidence
        broadcastActivity(type, confidence);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("GMS_Motion_Activity")) {
                // extractResult returns null when the intent holds no transition result, and
                // handling ends there.
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                if (result != null) {
                    List<ActivityTransitionEvent> detectedActivities = new ArrayList<>(result.getTransitionEvents());
                    // The last element is taken as the newest event; an empty list gives -1 and
                    // nothing is sent.
                    int latest = detectedActivities.size() - 1;
                    if (latest >= 0) {
                        ActivityTransitionEvent last_detected = detectedActivities.get(latest);
                        // only handle events at most 30 seconds old
                        long diff_s = (SystemClock.elapsedRealtimeNanos() - last_detected.getElapsedRealTimeNanos())/1000000000;
                        // Integer division floors the age to whole seconds: an event 30.9 seconds
                        // old gives 30 and is handled, while one 31.0 seconds old gives 31 and is
                        // dropped.
                        if (diff_s <= 30) {
                            handleDetectedActivity(last_detected);
                        }
                    }
                }
            }
        }
    }
}
