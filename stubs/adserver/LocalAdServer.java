/*
 * Stand-in for the ad server (not part of the SDK): one small HTTP server on 127.0.0.1 that the
 * examples and tests point the SDK's base-URL settings at. Routes are added by the route classes
 * beside this file; every request is recorded so that tracker GETs can be checked.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalAdServer {
    /** One recorded request: method, path with query, body and headers. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final byte[] body;
        public final Map<String, List<String>> headers;

        Request(String method, String uri, byte[] body, Map<String, List<String>> headers) {
            this.method = method;
            this.uri = uri;
            this.body = body;
            this.headers = headers;
        }

        /** The first value of a request header, or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** What a route answers. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    /** Answers every request whose path starts with {@code prefix}. */
    public LocalAdServer route(String prefix, Route route) {
        server.createContext(prefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request(exchange.getRequestMethod(),
                        exchange.getRequestURI().toString(), readAll(exchange.getRequestBody()),
                        exchange.getRequestHeaders());
                requests.add(request);
                Response response;
                try {
                    response = route.handle(request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        });
        return this;
    }

    public LocalAdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:12345/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every request received so far, in order. */
    public List<Request> requests() {
        return requests;
    }

    /** The recorded requests whose path and query contain {@code part}. */
    public List<Request> requestsContaining(String part) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request r : requests) {
            if (r.uri.contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
