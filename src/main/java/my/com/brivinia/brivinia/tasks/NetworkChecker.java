/*
 * Tells whether the activity's active network exists and is connected, answering false rather than
 * failing when the platform reports no active network at all.
 */
package my.com.brivinia.brivinia.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private final Activity activity;

    public NetworkChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
