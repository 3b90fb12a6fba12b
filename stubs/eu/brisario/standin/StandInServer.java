// Stand-in server base, not part of any library: the shared part of the small HTTP servers in this package
// that stand in for cloud APIs (OneDrive, Google Drive) over a local folder. It listens on 127.0.0.1 at a
// free port (com.sun.net.httpserver from the JDK), checks the bearer token and answers each request with
// the subclass's handler. Tests and runs start it and point the app's setting at url(). With the system
// property standin.log=true it prints each request to stderr.
package eu.brisario.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StandInServer {

    /** The folder served. */
    protected final java.io.File root;
    /** The access token the server accepts; another gets 401. */
    protected volatile String token;
    /** Entries per page of a folder listing. */
    protected volatile int pageSize = 100;
    private HttpServer server;

    protected StandInServer(java.io.File root, String token) {
        this.root = root;
        this.token = token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized void start() throws IOException {
        // The server speaks plain HTTP on the loopback address only, unlike the HTTPS endpoints of
        // the real services.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (Boolean.getBoolean("standin.log")) {
                    System.err.println(getClass().getSimpleName() + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!open(exchange) && (auth == null || !auth.equalsIgnoreCase("bearer " + token))) {
                    error(exchange, 401, "unauthenticated", "Invalid or expired access token.");
                } else {
                    handle(exchange);
                }
            } catch (Exception e) {
                error(exchange, 500, "generalException", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests served without a token (links handed out like pre-signed URLs). */
    protected boolean open(HttpExchange exchange) {
        return false;
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    protected abstract void error(HttpExchange exchange, int status, String code, String message) throws IOException;

    // ---- helpers ----

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    protected static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static JSONObject jsonBody(HttpExchange exchange) throws IOException, JSONException {
        String text = new String(body(exchange), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The decoded query parameters, in order. */
    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A path segment decoded ('+' stays '+'). */
    protected static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    protected static String mimeType(String name) {
        String lower = name.toLowerCase();
        // Only .jpg, .jpeg, .png and .mp4 get a media type, and every other file is
        // application/octet-stream, so images or videos in other formats never pass the image or
        // video filters as they would on the real services.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    protected static String isoTime(long millis) {
        return java.time.Instant.ofEpochMilli(millis).toString();
    }

    /** Deletes a file or a folder with its contents. */
    protected static boolean deleteAll(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }
}
