/*
 * Stand-in for the E3 storage service, not the service itself: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the requests StorageSystemE3 makes, for the tests and the
 * README example. It keeps the content in memory and binds the loopback address only.
 */
package e3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class E3Server {
    private static final String META_DATA_PREFIX = "x-amz-meta-";
    /** Stored content is served under this path prefix, which the 302 redirect points at. */
    private static final String DATA_PREFIX = "/data";

    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> metaData = new ConcurrentHashMap<>();
    private final String authorization;
    private final HttpServer server;

    /** Port 0 takes a free port. With a user set, every request needs that user's Basic auth. */
    public E3Server(int port, String user, String pass) throws IOException {
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public byte[] getContent(String path) {
        return contents.get(path);
    }

    /** Metadata stored with the path, keyed without the header prefix, in any case. */
    public Map<String, String> getMetaData(String path) {
        return metaData.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else if (method.equals("PUT")) {
                Map<String, String> meta = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    if (header.getKey().toLowerCase().startsWith(META_DATA_PREFIX))
                        meta.put(header.getKey().substring(META_DATA_PREFIX.length()), header.getValue().get(0));
                }
                contents.put(path, body);
                metaData.put(path, meta);
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") && contents.containsKey(path)) {
                exchange.getResponseHeaders().set("Location",
                        "http://" + exchange.getRequestHeaders().getFirst("Host") + DATA_PREFIX + path);
                exchange.sendResponseHeaders(302, -1);
            } else if (method.equals("GET") && path.startsWith(DATA_PREFIX)
                    && contents.containsKey(path.substring(DATA_PREFIX.length()))) {
                byte[] content = contents.get(path.substring(DATA_PREFIX.length()));
                exchange.sendResponseHeaders(200, content.length > 0 ? content.length : -1);
                exchange.getResponseBody().write(content);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Usage: port [user pass] */
    public static void main(String[] args) throws IOException {
        E3Server server = new E3Server(Integer.parseInt(args[0]),
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("E3 stand-in listening on " + server.server.getAddress());
    }
}
