/*
 * Registers and removes activity transition updates with Google Play services, so that motion
 * changes arrive as broadcasts to MotionActivityDetectedGMSTask. Requesting and removing are both
 * keyed by one PendingIntent built from the same intent and request code 100. registering is set
 * by startActivityUpdates and cleared by its task callbacks, and it guards against overlapping
 * start requests; registered changes only in task callbacks. A successful stop cancels the
 * PendingIntent, and start replaces it before its next request.
 */
package my.com.brivinia.brivinia.tasks.GMS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.TaskLogger;
import com.google.android.gms.tasks.OnSuccessListener;

public class ActivityRecognitionManager {
    private static final String tag = "LMTask_" + ActivityRecognitionManager.class.getSimpleName();

    /**
     * Starts as true before any request has been made; after that it follows the outcome of the
     * start and stop tasks.
     */
    public boolean registered = true;

    /**
     * True while a start request is in flight; startActivityUpdates returns at once while it is
     * set.
     */
    public boolean registering = false;

    private PendingIntent pendingIntent;

    private final Intent motionIntent;
    Context context;

    List<ActivityTransition> activityRequests;

    private final ActivityRecognitionClient activityClient;

    public ActivityRecognitionManager(Context context) {
        this.context = context;

        this.activityClient = new ActivityRecognitionClient(context);

        motionIntent = new Intent(context, MotionActivityDetectedGMSTask.class);
        motionIntent.setAction("GMS_Motion_Activity");
        // Above SDK R a mutability flag is required, and a mutable PendingIntent lets the service
        // fill in the transition result. FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
        // refreshes its extras.
        pendingIntent = PendingIntent.getBroadcast(context, 100, motionIntent, (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)?PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Vehicle is the only type with an exit, and MotionActivityDetectedGMSTask maps that exit to
     * STILL.
     */
    private ActivityTransitionRequest buildActivityRequest() {

        // The list is rebuilt on every call, so repeated starts do not pile up duplicate
        // transitions in the field.
        activityRequests = new ArrayList<>();
        // still
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // in vehicle
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        // on bicycle
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // walking
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // on foot
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        // running
        activityRequests.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        return new ActivityTransitionRequest(activityRequests);
    }

    public void stopActivityUpdates() {
        // Removal is keyed by the same PendingIntent used for the request. The listeners run when
        // Play services answers, not before this method returns.
        Task<Void> task = activityClient.removeActivityTransitionUpdates(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                registered = false;
                TaskLogger.log(tag, "Removed activity updates successfully");
                // Cancelling only after removal succeeds keeps the PendingIntent valid while the
                // service may still hold it.
                pendingIntent.cancel();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // After a failed removal, updates may still be delivered, so the manager keeps
                // reporting itself as registered.
                registered = true;
                TaskLogger.log(tag, "Failed to remove activity updates!");
            }
        });
    }

    public void startActivityUpdates() {
        if (registering) {
            return;
        }
        registering = true;
        // A successful stop cancels the PendingIntent, so each request takes a live one.
        pendingIntent = PendingIntent.getBroadcast(context, 100, motionIntent, (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)?PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
        // The request carries the seven transitions from buildActivityRequest; whichever of the
        // two listeners runs clears registering.
        Task<Void> task = activityClient.requestActivityTransitionUpdates(buildActivityRequest(), pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                registering = false;
                registered = true;
                TaskLogger.log(tag, "Successfully requested activity updates");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Clearing registering here lets a later call to startActivityUpdates try again.
                registered = false;
                registering = false;
                TaskLogger.log(tag, "Requesting activity updates failed to start");
            }
        });
    }
}
