// Stand-in for the SDK's backend (event collection, licence check, transport-mode prediction):
// a small HTTP server on 127.0.0.1 that records the events posted to it, always refuses the API
// key, and answers predictions computed from the posted sensor features.
//
// Prediction rule: s = the mean of the "std" statistic of the features acceleration_x,
// acceleration_y and acceleration_z (linear acceleration, m/s^2) among those present with a number
// in the posted sensor_time_series_features. One flag is set to 1, the others to 0:
//     s < 0.5         train      (smooth rail ride)
//     0.5 <= s < 1.5  car        (road vibration)
//     1.5 <= s < 3.0  non-train  (bumpier than a car, e.g. bus or bike)
//     s >= 3.0        non-car    (body movement: walking, running)
// No features, or no such std value: the prediction is {} (no flag set).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BackendServer {
    public static final int DEFAULT_PORT = 8765;

    private static final String KEY_VALIDATION_PATH = "/api_key_validations";
    private static final String PREDICTION_PATH = "/transport_mode_predictions";
    private static final List<String> EVENT_PATHS = Arrays.asList(
            "/events", "/events/battery_level", "/events/vacated_parking_canceled", "/events/stmp",
            "/events/exception", "/events/sony_stamina_active",
            "/parkings/vacated", "/parkings/parked", "/parkings/searching");
    private static final String[] ACCELERATION_FEATURES = {"acceleration_x", "acceleration_y", "acceleration_z"};

    /**
     * One posted event: its path, the top-level key of the body, that object's "event" value
     * (null if none), the Authorization header and the whole body as received.
     */
    public static class Event {
        public final String path;
        public final String tag;
        public final String event;
        public final String authorization;
        public final String body;

        Event(String path, String tag, String event, String authorization, String body) {
            this.path = path;
            this.tag = tag;
            this.event = event;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + tag + " " + event;
        }
    }

    private final HttpServer mServer;
    private final List<Event> mEvents = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts a server on a free port.
     */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /**
     * The base URL to put in the io.predict.sdk.base_url system property, e.g.
     * "http://127.0.0.1:8765/".
     */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The events recorded so far, oldest first.
     */
    public synchronized List<Event> events() {
        return new ArrayList<>(mEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (KEY_VALIDATION_PATH.equals(path)) {
            // A licence server: the key is never accepted.
            System.out.println("[backend] " + path + " key refused (401)");
            reply(exchange, 401, "{\"success\":false}");
        } else if (PREDICTION_PATH.equals(path)) {
            JsonObject prediction = predict(body);
            System.out.println("[backend] " + path + " prediction " + prediction);
            JsonObject response = new JsonObject();
            response.add("prediction", prediction);
            JsonObject answer = new JsonObject();
            answer.add("transport_mode_prediction_response", response);
            reply(exchange, 200, answer.toString());
        } else if (EVENT_PATHS.contains(path)) {
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            String tag = null;
            String event = null;
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                tag = entry.getKey();
                JsonElement value = entry.getValue();
                if (value.isJsonObject() && value.getAsJsonObject().has("event")) {
                    event = value.getAsJsonObject().get("event").getAsString();
                }
                break;
            }
            Event recorded = new Event(path, tag, event, exchange.getRequestHeaders().getFirst("Authorization"), body);
            synchronized (this) {
                mEvents.add(recorded);
            }
            System.out.println("[backend] " + recorded);
            reply(exchange, 200, "{\"success\":true}");
        } else {
            System.out.println("[backend] " + path + " unknown (404)");
            reply(exchange, 404, "{\"success\":false}");
        }
    }

    /**
     * Applies the rule written at the top of this file.
     */
    static JsonObject predict(String body) {
        JsonObject prediction = new JsonObject();
        JsonElement request = new JsonParser().parse(body).getAsJsonObject().get("transport_mode_prediction_request");
        JsonElement features = request != null && request.isJsonObject()
                ? request.getAsJsonObject().get("sensor_time_series_features") : null;
        if (features == null || !features.isJsonObject()) {
            return prediction;
        }
        double sum = 0;
        int count = 0;
        for (String name : ACCELERATION_FEATURES) {
            JsonElement feature = features.getAsJsonObject().get(name);
            if (feature == null || !feature.isJsonObject()) {
                continue;
            }
            JsonElement std = feature.getAsJsonObject().get("std");
            if (std != null && std.isJsonPrimitive() && std.getAsJsonPrimitive().isNumber()) {
                sum += std.getAsDouble();
                count++;
            }
        }
        if (count == 0) {
            return prediction;
        }
        double s = sum / count;
        prediction.addProperty("car", s >= 0.5 && s < 1.5 ? 1 : 0);
        prediction.addProperty("non-car", s >= 3.0 ? 1 : 0);
        prediction.addProperty("train", s < 0.5 ? 1 : 0);
        prediction.addProperty("non-train", s >= 1.5 && s < 3.0 ? 1 : 0);
        return prediction;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in as a program: java backend.BackendServer [port]
     */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in at " + server.url()
                + " (run the SDK with -Dio.predict.sdk.base_url=" + server.url() + ")");
    }
}
