/*
 * Uploads stored location records to the server in batches, every 30 seconds while running and
 * also on demand. One shared instance holds at most one foreground and one background
 * TaskListener. The foreground listener, when set, makes the requests and receives the server's
 * reply as an "http_response" map. The uploading flag allows only one upload in flight, and
 * records are deleted up to the batch's last value only after the server answers with result true.
 */
package my.com.brivinia.brivinia.tasks;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiEndpoints;
import unnamed.ResponseCallback;
import unnamed.TaskListener;
import unnamed.TaskLogger;

public class LocationSyncTask {
    protected final String tag = "LMTask_" + LocationSyncTask.class.getSimpleName();

    private final LocationStore storage;

    /**
     * Shared by all callers; the first getInstance call creates it and it is never replaced.
     */
    private static LocationSyncTask instance;

    private final Handler handler;

    private final Runnable syncRunnable;

    private boolean running = false;
    private boolean uploading = false;

    private boolean enabled = false;

    private TaskListener foregroundListener;

    private TaskListener backgroundListener;

    private LocationSyncTask(TaskListener listener) {
        if (listener.isForeground()) {
            this.foregroundListener = listener;
        } else {
            this.backgroundListener = listener;
        }
        this.storage = new LocationStore(listener);
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so that thread needs a looper, and every timed sync runs on it.
        this.handler = new Handler();
        this.syncRunnable = new Runnable() {
            @Override
            public void run() {
                TaskLogger.log(tag, "Sync to server");
                sync();
                // Reposting itself keeps the 30 second chain going until stop removes the pending
                // callback.
                handler.postDelayed(syncRunnable, 30 * 1000);
            }
        };
    }

    public static LocationSyncTask getInstance(TaskListener listener) {
        if (instance == null) {
            instance = new LocationSyncTask(listener);
        } else {
            // Later callers get the same instance; their listener replaces the stored listener of
            // the same mode.
            instance.attachListener(listener);
        }

        return instance;
    }

    /**
     * Recursively turns nested JSON arrays and objects into Lists and Maps, leaving other values
     * such as strings, numbers and JSONObject.NULL as they are.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public void attachListener(TaskListener listener) {
        if (listener.isForeground()) {
            instance.foregroundListener = listener;
            instance.foregroundListener.setEventSink(listener.getEventSink());
            instance.foregroundListener.setResultHandler(listener.getResultHandler());
        } else {
            instance.backgroundListener = listener;
            instance.backgroundListener.setEventSink(listener.getEventSink());
            instance.backgroundListener.setResultHandler(listener.getResultHandler());
        }
    }

    public void start() {
        // A chain already runs; a second one would sync twice each interval.
        if (running) {
            return;
        }
        running = true;
        // The first sync runs at once on the caller's thread; later ones come from the handler.
        syncRunnable.run();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(syncRunnable);
    }

    public void sync() {
        syncFrom("500");
    }

    public void syncFrom(String batchSize) {
        // The foreground listener takes precedence; the background one is used only when no
        // foreground listener is attached.
        TaskListener listener = foregroundListener == null ? backgroundListener : foregroundListener;
        sendLocations(batchSize, listener);
    }

    public void sendLocations(String batchSize, TaskListener listener) {
        if (!uploading) {
            uploading = true;
            // readBatch supplies the JSON text under data and, under last, the value used to
            // delete the batch after upload; a missing last is treated as 0.
            Map<String, Object> result = storage.readBatch(batchSize);
            String post_json = (String) result.get("data");
            Long lastValue = (Long) result.get("last");
            final long last = lastValue != null ? lastValue : 0L;
            // A last of 0 or below means there is nothing to send, so the branch below answers
            // with a locally built result of true.
            if (last > 0) {
                Map<String, Object> post_map = new HashMap<>();
                post_map.put("locations", post_json);

                // Post location as HTTP request
                new ApiClient(listener).post(ApiEndpoints.locations, post_map, new ResponseCallback() {
                    @Override
                    public void onError() {
                        // Clearing the flag on error lets the next sync try again.
                        uploading = false;
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            uploading = false;
                            // A missing result key throws JSONException, which is caught below; on
                            // result false the records stay stored for the next sync.
                            if ((Boolean) jsonObject.get("result")) {
                                // Uses the last value captured when this batch was read, not a
                                // later one.
                                storage.deleteUpTo(last);
                                if (foregroundListener != null) {
                                    Map<String, Object> map = new HashMap<>();
                                    Map<String, Object> httpResponse = toMap(jsonObject);
                                    map.put("http_response", httpResponse);
                                    foregroundListener.sendResult(map);
                                }
                            }
                        } catch (JSONException e) {
                            uploading = false;
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                uploading = false;
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> httpResponse = new HashMap<>();
                httpResponse.put("result", true);
                map.put("http_response", httpResponse);
                if (foregroundListener != null) {  // no timer fire on bg
                    listener.sendResult(map);
                }
            }
        } else {
            // an upload is still running; this response is built but not delivered
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> httpResponse = new HashMap<>();
            httpResponse.put("result", false);
            map.put("http_response", httpResponse);
        }
    }
}
