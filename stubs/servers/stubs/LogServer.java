package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the remote log server: an HTTP server on this machine that takes the JSON posts of
 * log.startRemoteLog (LogId, Lines) and log.uploadFullLog (LogId, Content), keeps them per LogId
 * and prints them. GET /logs/LOGID serves back what was kept for that id, as a text file.
 */
public class LogServer {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> logs = new ConcurrentHashMap<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<JSONObject> getPosts(String logId) {
        return logs.getOrDefault(logId, new ArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject post = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String logId = post.getString("LogId");
                logs.computeIfAbsent(logId, id -> new CopyOnWriteArrayList<>()).add(post);
                System.out.println("[log-server] " + logId + ": " + (post.has("Lines") ? post.get("Lines") : "Content of " + post.getString("Content").length() + " chars"));
                reply(exchange, 200, "{}");
            } else if (exchange.getRequestURI().getPath().startsWith("/logs/")) {
                StringBuilder text = new StringBuilder();
                for (JSONObject post : getPosts(exchange.getRequestURI().getPath().substring(6))) {
                    text.append(post.has("Content") ? post.getString("Content") : post.get("Lines").toString()).append('\n');
                }
                reply(exchange, text.length() == 0 ? 404 : 200, text.toString());
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 400, e.toString());
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
