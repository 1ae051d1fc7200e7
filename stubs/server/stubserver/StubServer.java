package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local replacement of the app's backend: the JDK's HTTP server on 127.0.0.1, answering
 * http://127.0.0.1:&lt;port&gt;/&lt;host&gt;/&lt;path&gt; for https://&lt;host&gt;/&lt;path&gt; (the
 * app's "ixtara.server" setting). State is kept in memory and built from the seed catalogue;
 * requests are served one at a time under one lock, so it is safe to share across threads.
 */
public final class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Api api;

    private StubServer(int port) throws IOException {
        api = new Api(Catalogue.load());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        Catalogue.mediaUrl = baseUrl() + Catalogue.FILES_HOST + "/";
    }

    /** Starts a server on a free port. */
    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value for the app's server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Drops every stored account, purchase and setting and starts again from the seed. */
    public void reset() {
        api.reset();
        calls.clear();
        throttles.clear();
    }

    /**
     * From now until the next reset, answers to addresses whose path ends with the given text are
     * sent in pieces of 4 KB, the given time apart, as over a slow network.
     */
    public void throttle(String pathEnd, int pauseMillis) {
        throttles.put(pathEnd, pauseMillis);
    }

    /** How many requests since the last reset asked for an address whose path ends with the given text. */
    public int calls(String pathEnd) {
        synchronized (calls) {
            return (int) calls.stream().filter(path -> path.endsWith(pathEnd)).count();
        }
    }

    /** Runs the server alone: {@code java stubserver.StubServer [port]} (default 8080). */
    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + server.baseUrl());
    }

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> throttles = new ConcurrentHashMap<>();

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.of(exchange);
            calls.add(exchange.getRequestURI().getPath());
            response = api.handle(request);
        } catch (RuntimeException e) {
            response = Response.text(500, "text/plain", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        String path = exchange.getRequestURI().getPath();
        int pause = throttles.entrySet().stream().filter(e -> path.endsWith(e.getKey())).mapToInt(Map.Entry::getValue).max().orElse(0);
        try (OutputStream out = exchange.getResponseBody()) {
            int piece = pause > 0 ? 4096 : Math.max(1, response.body.length);
            for (int at = 0; at < response.body.length; at += piece) {
                if (at > 0) {
                    out.flush();
                    Thread.sleep(pause);
                }
                out.write(response.body, at, Math.min(piece, response.body.length - at));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One request: the host and path segments of the address it stands for, and its fields. */
    static final class Request {
        String method;
        String host;
        List<String> path = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        String token;
        String deviceUid;
        State.User user;
        State.Session session;
        boolean installation;

        static Request of(HttpExchange exchange) throws IOException {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    r.path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            r.host = r.path.isEmpty() ? "" : r.path.remove(0);
            parseForm(exchange.getRequestURI().getRawQuery(), r.query);
            if ("POST".equalsIgnoreCase(r.method)) {
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.form);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                r.token = auth.substring(7).trim();
            }
            r.deviceUid = exchange.getRequestHeaders().getFirst("X-Device-Uid");
            return r;
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** A form field, else a query parameter, else "". */
        String param(String name) {
            String v = form.get(name);
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v;
        }

        int intParam(String name, int otherwise) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        String segment(int index) {
            return index < path.size() ? path.get(index) : "";
        }

        int intSegment(int index) {
            try {
                return Integer.parseInt(segment(index));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The device uid of the request: the form's, else the header's. */
        String device() {
            String uid = param("deviceUID");
            return uid.isEmpty() && deviceUid != null ? deviceUid : uid;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object value) {
            return text(200, "application/json; charset=utf-8", Json.write(value));
        }

        static Response json(int status, Object value) {
            return text(status, "application/json; charset=utf-8", Json.write(value));
        }

        static Response html(String page) {
            return text(200, "text/html; charset=utf-8", page);
        }

        static Response text(int status, String type, String text) {
            return new Response(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
