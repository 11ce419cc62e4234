/*
 * Adapts an Activity to TaskListener for the task classes. The activity serves as both context and
 * activity, and the foreground flag is fixed at construction. The event sink and result handler
 * are plain fields that are stored and handed back without being used here. Results go nowhere but
 * the debug log, so any result a task sends through this listener ends as a log line.
 */
package my.com.brivinia.brivinia;

import android.app.Activity;
import android.content.Context;

import unnamed.TaskListener;
import unnamed.TaskLogger;

/**
 * Runs the task classes for an activity, in the foreground or in the background; their results
 * go to the log.
 */
public class ActivityTaskListener implements TaskListener {
    private static final String tag = "LMTask_" + ActivityTaskListener.class.getSimpleName();

    private final Activity activity;

    private final boolean foreground;

    private Object eventSink;

    private Object resultHandler;

    public ActivityTaskListener(Activity activity, boolean foreground) {
        this.activity = activity;
        this.foreground = foreground;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void sendResult(Object result) {
        // With foreground false, sendResult(true) logs "Background result : true", and a null
        // result is logged as "null" by string concatenation.
        TaskLogger.log(tag, (foreground ? "Foreground" : "Background") + " result : " + result);
    }

    @Override
    public Object getEventSink() {
        return eventSink;
    }

    @Override
    public void setEventSink(Object eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public Object getResultHandler() {
        return resultHandler;
    }

    @Override
    public void setResultHandler(Object resultHandler) {
        this.resultHandler = resultHandler;
    }
}
