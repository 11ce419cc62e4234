/*
 * Checks LocationSyncTask against a local UploadServer. Rows recorded in LocationStore are posted
 * and deleted only once the reply confirms. They are kept when the post fails or is refused. A
 * foreground caller is told the outcome. Each settle call names the condition that marks the end
 * of the background post.
 */
package my.com.brivinia.brivinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import host.UploadServer;
import my.com.brivinia.brivinia.tasks.LocationStore;
import my.com.brivinia.brivinia.tasks.LocationSyncTask;

public class LocationSyncTaskTest extends TaskTestCase {
    /**
     * The map a confirmed upload is expected to send to the listener.
     */
    private static final Map<String, Object> confirmed = Map.of("http_response", Map.of("result", true));

    private UploadServer server;

    @Before
    public void startServer() throws IOException {
        server = new UploadServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Records rows {n=1} to {n=rows}, so n follows insertion order.
     */
    private LocationStore storeWith(int rows) {
        LocationStore store = new LocationStore(listener(false));
        store.startRecording();
        for (int n = 1; n <= rows; n++) {
            store.record(Collections.singletonMap("n", n));
        }
        return store;
    }

    @Test
    public void syncPostsTheStoredRowsAndDeletesThemWhenTheServerConfirms() throws Exception {
        LocationStore store = storeWith(2);
        LocationSyncTask.getInstance(listener(true)).sync();
        settle(() -> !results.isEmpty());
        assertEquals(2, server.rows.size());
        assertEquals(1, server.rows.get(0).getInt("n"));
        // last 0 means the table is empty, so both posted rows were deleted.
        assertEquals(0L, store.readBatch("500").get("last"));
        assertEquals(List.of(confirmed), results);
    }

    @Test
    public void anEmptyStoreReportsSuccessToAForegroundCallerOnly() {
        // With nothing stored, a background caller gets no result and a foreground caller gets the
        // confirmed map.
        LocationSyncTask.getInstance(listener(false)).sync();
        assertTrue(results.isEmpty());
        LocationSyncTask.getInstance(listener(true)).sync();
        assertEquals(List.of(confirmed), results);
    }

    @Test
    public void oneUploadAtATimeDeletingOnlyUpToTheBatchsLastRow() throws Exception {
        LocationStore store = storeWith(3);
        LocationSyncTask sync = LocationSyncTask.getInstance(listener(true));
        // The second syncFrom comes while the first upload is in flight and is expected to do
        // nothing: two rows reach the server and one result arrives.
        sync.syncFrom("2");
        sync.syncFrom("2");
        // Row 4 is recorded after the batch of ids 1 and 2 was read; deleting up to id 2 leaves
        // rows 3 and 4.
        store.record(Collections.singletonMap("n", 4));
        settle(() -> !results.isEmpty());
        assertEquals(2, server.rows.size());
        assertEquals(1, results.size());
        assertEquals("[{\"n\":3},{\"n\":4}]", store.readBatch("500").get("data"));
    }

    @Test
    public void rowsStayWhenTheUploadFailsOrIsRefused() throws Exception {
        LocationStore store = storeWith(1);
        server.stop();
        LocationSyncTask sync = LocationSyncTask.getInstance(listener(true));
        sync.sync();
        // With the server down, ApiClient logs one failure and the row stays, last still 1.
        settle(() -> ShadowLog.getLogsForTag("LMTask_ApiClient").size() == 1);
        assertEquals(1L, store.readBatch("500").get("last"));

        AtomicInteger asked = new AtomicInteger();
        // A reply of {"result":false} counts as a refusal: the row stays and no result is sent,
        // even to a foreground caller.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"result\":false}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            asked.incrementAndGet();
        });
        refusing.start();
        sync.sync();
        settle(() -> asked.get() == 1);
        refusing.stop(0);
        assertEquals(1L, store.readBatch("500").get("last"));
        assertTrue(results.isEmpty());

        server = new UploadServer();
        sync.sync();
        settle(() -> !results.isEmpty());
        assertEquals(1, server.rows.size());
    }

    @Test
    public void startedSyncRunsEveryThirtySecondsUntilStopped() {
        LocationSyncTask sync = LocationSyncTask.getInstance(listener(false));
        sync.start();
        // Two logged runs by 30 seconds, and none more in the 60 seconds after stop.
        idle(30);
        assertEquals(2, ShadowLog.getLogsForTag("LMTask_LocationSyncTask").size());
        sync.stop();
        idle(60);
        assertEquals(2, ShadowLog.getLogsForTag("LMTask_LocationSyncTask").size());
    }

    @Test
    public void toListConvertsNestedJson() throws Exception {
        // Nested arrays and objects become Lists and Maps, while JSON null stays JSONObject.NULL
        // rather than Java null.
        List<Object> list = LocationSyncTask.toList(new JSONArray("[1,{\"a\":[true]},null]"));
        assertEquals(Arrays.asList(1, Map.of("a", List.of(true)), JSONObject.NULL), list);
    }
}
