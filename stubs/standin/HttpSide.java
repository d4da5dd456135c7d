/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * The HTTP side on 127.0.0.1. The app reaches it as its HTTP proxy, so request lines carry
 * absolute URIs with the app's own host names (http://mnav.im.example/mnav/...), or the WAP
 * gateway's address with the host in X-Online-Host; routing uses the path only (case-insensitive).
 * Areas register a {@link Route} per path with {@link #on}; other paths get 404.
 */
public final class HttpSide {
    /** Handles the requests of one path. */
    public interface Route {
        void handle(Call call) throws IOException;
    }

    /** One HTTP request and its answer. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;
        private final HttpExchange ex;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            URI uri = ex.getRequestURI();
            this.method = ex.getRequestMethod();
            this.path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            this.query = form(uri.getRawQuery());
            this.body = readAll(ex.getRequestBody());
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The host the app addressed: X-Online-Host (gateway mode), else Host. */
        public String host() {
            String h = header("X-Online-Host");
            if (h == null || h.length() == 0) {
                h = header("Host");
            }
            return h;
        }

        public void reply(int status, String contentType, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }

        public void replyXml(int status, String xml) throws IOException {
            reply(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Server server;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private HttpServer http;
    private ExecutorService pool;

    HttpSide(Server server) {
        this.server = server;
    }

    /** Registers the route of a path such as "/mnav/getsystemconfig.aspx". */
    public synchronized void on(String path, Route r) {
        routes.put(path.toLowerCase(Locale.ROOT), r);
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Call call = new Call(ex);
            Route r;
            synchronized (this) {
                r = routes.get(call.path.toLowerCase(Locale.ROOT));
            }
            server.log("HTTP " + call.method + " " + ex.getRequestURI() + (call.body.length > 0 ? " " + call.bodyText() : ""));
            if (r == null) {
                call.reply(404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                r.handle(call);
            } catch (RuntimeException e) {
                server.log("HTTP route failed: " + e);
                call.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Decodes a query string or form body (UTF-8). */
    public static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                out.put(k, v);
            }
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
