// Base of the stand-in servers: a small HTTP server on this machine that answers each POST with
// JSON worked out from the JSON it is sent, and keeps the requests it was sent.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JsonServer {
    public static final class Request {
        public final String path;
        public final JsonObject body;

        Request(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    public String url;

    /** Answers the request at path, or null for an unknown path (404). */
    protected abstract JsonObject answer(String path, JsonObject body);

    /** Listens on the port of baseUrl, on this machine. */
    public void start(String baseUrl) throws IOException {
        url = baseUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        server.createContext("/", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(path, body));
            JsonObject out;
            synchronized (this) {
                out = answer(path, body);
            }
            byte[] bytes = out == null ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(out == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests sent to paths ending with suffix. */
    public List<JsonObject> sent(String suffix) {
        List<JsonObject> list = new CopyOnWriteArrayList<>();
        for (Request r : requests) if (r.path.endsWith(suffix)) list.add(r.body);
        return list;
    }

    protected static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }
}
