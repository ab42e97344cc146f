// Stand-in for the company's dispatch backend (it commands the drivers' terminals, so it is not rebuilt):
// a plain HTTP server on loopback.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers every call the app makes from the state kept by {@link Backend}. This file is the HTTP side: it
 * reads the parameters from the query string and the form body (a repeated key keeps all its values) and
 * answers HTTP 200 with a JSON object (the card page: HTML and a redirect; an unknown path: 404).
 *
 * Start alone: port from the system property wicar.stub.port or the first argument, default 8089;
 * data file from wicar.stub.data, default stubs/backend-data.json.
 */
public class BackendServer {
    private final HttpServer server;
    private final Backend backend;

    /** The request parameters: every value of every key, with empty values left out. */
    static class Params {
        final Map<String, List<String>> values = new HashMap<>();
        byte[] body = new byte[0];
        String contentType = "";

        String get(String key) {
            List<String> list = values.get(key);
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
        }

        List<String> all(String key) {
            List<String> list = values.get(key);
            return list == null ? new ArrayList<>() : list;
        }

        void parse(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1)).trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                return text;
            }
        }
    }

    public BackendServer(int port, File data) throws IOException, JSONException {
        backend = new Backend(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (the real one when started on port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            Params params = new Params();
            params.parse(exchange.getRequestURI().getRawQuery());
            params.body = exchange.getRequestBody().readAllBytes();
            params.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (!params.contentType.startsWith("multipart/")) {
                params.parse(new String(params.body, StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Object reply = backend.answer(path, params);
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("error", "404");
            } else if (reply instanceof URI) {
                status = 302;
                exchange.getResponseHeaders().set("Location", reply.toString());
            } else if (reply instanceof String) {
                type = "text/html; charset=utf-8";
            }
            answer = reply.toString();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = "{\"error\":\"500\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // One exchange per connection (the app asks for that too): a kept-alive connection from one client
        // (e.g. a test's operator call) reused by the app's streamed POST can be reset when the server drops it.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("wicar.stub.port", "8089"));
        BackendServer server = new BackendServer(port, new File(System.getProperty("wicar.stub.data", "stubs/backend-data.json")));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}
