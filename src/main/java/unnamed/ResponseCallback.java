/*
 * Receives ApiClient.post's outcome on the main looper: the parsed reply object, or onError for
 * any failure.
 */
package unnamed;

import org.json.JSONObject;

public interface ResponseCallback {
    void onError();

    void onResponse(JSONObject jsonObject);
}
