/*
 * Sends one form-encoded POST per call and hands the parsed JSON object reply, or a failure, to a
 * ResponseCallback. post resolves the URL on the calling thread. It then encodes the fields,
 * writes the body and reads the reply on a new thread, and posts the callback to a main-looper
 * Handler. Every IOException or JSONException is logged under this class's tag and ends in
 * onError.
 */
package my.com.brivinia.brivinia.tasks;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONException;
import org.json.JSONObject;

import my.com.brivinia.brivinia.R;
import unnamed.ResponseCallback;
import unnamed.TaskListener;
import unnamed.TaskLogger;

/**
 * Posts form fields to the upload server named by the api_base_url setting. The request runs on
 * its own thread; the callback runs on the main looper.
 */
public class ApiClient {
    private static final String tag = "LMTask_" + ApiClient.class.getSimpleName();

    private final TaskListener listener;

    public ApiClient(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * The URL is the api_base_url string with endpoint appended as is, so any separator between
     * them has to be part of one of the two.
     */
    public void post(String endpoint, Map<String, Object> fields, ResponseCallback callback) {
        String url = listener.getContext().getString(R.string.api_base_url) + endpoint;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                StringJoiner body = new StringJoiner("&");
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    // Keys and values are encoded as UTF-8 form data and joined with &: {n=1, a="x
                    // y"} gives n=1&a=x+y in map iteration order, and a null value becomes the
                    // text null.
                    body.add(URLEncoder.encode(field.getKey(), "UTF-8") + "="
                            + URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        text.append(line);
                    }
                }
                JSONObject response = new JSONObject(text.toString());
                main.post(() -> callback.onResponse(response));
            } catch (IOException | JSONException e) {
                TaskLogger.log(tag, "Post to " + url + " failed : " + e.getMessage());
                main.post(callback::onError);
            }
        }).start();
    }
}
