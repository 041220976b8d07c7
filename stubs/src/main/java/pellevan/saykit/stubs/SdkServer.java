package pellevan.saykit.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's own servers, which can't be had here: a small HTTP server on this machine.
 * It serves the remote config it is given (GET /config), takes the analytics events (POST /events)
 * and keeps every request it receives, so that a run can read back what the SDK sent. Start it with {@link #start(String)}, or from the
 * command line: {@code SdkServer <port> <config.json>}.
 */
public final class SdkServer implements AutoCloseable {
    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }

        /** The decoded value of a query parameter, or "" when it is absent. */
        public String param(String name) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
            return "";
        }
    }

    /** A route: what the server answers to a request. */
    interface Route {
        Reply handle(Request request);
    }

    static final class Reply {
        final int code;
        final String contentType;
        final String body;

        Reply(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(String body) {
            return new Reply(200, "application/json", body);
        }

        static Reply html(String body) {
            return new Reply(200, "text/html", "<html><body>" + body + "</body></html>");
        }
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile String config;
    private final Map<String, String> attributions = new ConcurrentHashMap<>();

    private SdkServer(int port, String config) throws IOException {
        this.config = config;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        routes.put("/config", request -> Reply.json(this.config));
        routes.put("/events", request -> Reply.json("{}"));
        // A purchase check always answers unpaid, naming the purchase it was asked about.
        routes.put("/purchases/check", request -> Reply.json("{\"paid\":false,\"purchase\":" + jsonOrNull(request.body) + "}"));
        // A live request is answered with its name and the JSON it carried.
        routes.put("/live", request -> Reply.json("{\"name\":\"" + request.param("name").replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"request\":" + jsonOrNull(request.body) + "}"));
        // The support page of a request: its links close it with or without a submitted issue.
        routes.put("/support", request -> Reply.html("<h1>Support</h1><p>Request " + request.param("request_id")
                + "</p><p>" + request.param("extra") + "</p><a href=\"saykit://close?issue_submitted=true\">Submit</a>"
                + " <a href=\"saykit://close?issue_submitted=false\">Close</a>"));
        // The catalogue page of a placement, the catalogue request of init and the offers it tracks.
        routes.put("/catalogue", request -> Reply.html("<h1>Catalogue " + request.param("placement") + "</h1><p>"
                + request.param("params") + "</p><a href=\"saykit://close\">Close</a>"));
        routes.put("/catalogue/init", request -> Reply.json("{\"cache\":" + !Boolean.parseBoolean(request.param("disable_cache")) + "}"));
        routes.put("/catalogue/offer", request -> Reply.json("{\"source\":\"" + request.param("source") + "\"}"));
        routes.put("/attribution", request -> {
            String attribution = attributions.get(request.param("device_id"));
            return attribution == null ? new Reply(404, "text/plain", "attribution not known") : Reply.json(attribution);
        });
        http.start();
    }

    /** Starts the server on a free port of this machine, serving the given config. */
    public static SdkServer start(String config) throws IOException {
        return new SdkServer(0, config);
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(Integer.parseInt(args[0]),
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println("SdkServer on " + server.url());
    }

    /** The address to give the SDK. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The config JSON that GET /config serves from now on. */
    public void setConfig(String config) {
        this.config = config;
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return requests;
    }

    /** The requests received on one path. */
    public List<Request> requests(String path) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The bodies of the events the SDK posted, oldest first. */
    public List<String> events() {
        List<String> events = new CopyOnWriteArrayList<>();
        for (Request request : requests("/events")) {
            events.add(request.body);
        }
        return events;
    }

    /** Serves body at path from now on, e.g. a localization table the config names under /localization/. */
    public void putFile(String path, String body) {
        routes.put(path, request -> Reply.json(body));
    }

    /** The attribution JSON (campaign, creative) that GET /attribution?device_id= answers for the device from now on. */
    public void setAttribution(String deviceId, String attribution) {
        attributions.put(deviceId, attribution);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private static String jsonOrNull(String body) {
        return body.isBlank() ? "null" : body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), body);
        requests.add(request);
        Route route = routes.get(request.path);
        Reply reply = route == null ? new Reply(404, "text/plain", "not found") : route.handle(request);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
