package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import my.com.brivinia.brivinia.R;

/**
 * Stand-in for the upload server: a JDK HttpServer on the port of the app's api_base_url. A POST
 * to /locations whose form field "locations" is a JSON array keeps its rows and is answered
 * {"result":true}; anything else is answered {"result":false}. It prints what it keeps.
 */
public class UploadServer {
    public final List<JSONObject> rows = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public UploadServer() throws IOException {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean kept = false;
        if ("POST".equals(exchange.getRequestMethod()) && "/locations".equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && "locations".equals(URLDecoder.decode(pair[0], StandardCharsets.UTF_8))) {
                    try {
                        JSONArray array = new JSONArray(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                        List<JSONObject> batch = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            batch.add(array.getJSONObject(i));
                        }
                        batch.forEach(row -> System.out.println("server kept: " + row));
                        rows.addAll(batch);
                        kept = true;
                    } catch (JSONException e) {
                        System.out.println("server refused: " + e.getMessage());
                    }
                }
            }
        }
        byte[] answer = ("{\"result\":" + kept + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
