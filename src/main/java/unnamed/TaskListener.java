/*
 * The task classes reach the platform, their mode and their result sink only through this
 * interface; the event sink and result handler are untyped Objects with no use declared here.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * What the task classes run for: the context they work in, whether they serve the foreground, and
 * where their results go.
 */
public interface TaskListener {
    Context getContext();

    Activity getActivity();

    boolean isForeground();

    void sendResult(Object result);

    Object getEventSink();

    void setEventSink(Object eventSink);

    Object getResultHandler();

    void setResultHandler(Object resultHandler);
}
