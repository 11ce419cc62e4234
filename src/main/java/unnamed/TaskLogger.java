/*
 * Every message goes to Log.d at debug level under the caller's tag, which the tests count with
 * ShadowLog.
 */
package unnamed;

import android.util.Log;

/**
 * Writes the task classes' messages to the platform log.
 */
public class TaskLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
