// Stand-in server for tests: stands in for the shop's PHP back end (shop_api/, api/, store_api/,
// index.php?route=api/...), the merchant host (merchant/Api/) and the outside sign-in hosts the
// app calls. An HTTPS server on 127.0.0.1 (port 443, or system property stub.port) with the TLS
// key from the keystore in system property stub.keystore; the test hosts file points the app's
// host names here. State lives in memory, loaded from the stubs/server/*.json files.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Parses each request into a Req before passing it to a handler, and this parsing differs from
 * PHP's in three ways: a repeated field keeps its first value, a query field wins over a body
 * field of the same name, and names such as a[] or a.b stay as sent instead of becoming an array
 * or a_b.
 */
public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static Map<String, Endpoint> routes;
    private static JsonObject data;

    /**
     * A reply with its own HTTP status, for the outside hosts that answer errors that way.
     */
    public static class Reply {
        public final int code;
        public final Object body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Map<String, Endpoint> m = new HashMap<>();
        Catalog.register(m);
        Account.register(m);
        Orders.register(m);
        Auctions.register(m);
        Wallet.register(m);
        routes = m;
        try {
            int port = Integer.getInteger("stub.port", 443);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.addr", "127.0.0.1"), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread t = new Thread(runnable, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("stub.keystore", "target/stub.jks"));
        KeyStore keyStore = null;
        Exception failure = null;
        for (String type : new String[]{"PKCS12", "JKS"}) {
            try (InputStream in = new FileInputStream(file)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, PASSWORD);
                keyStore = ks;
                break;
            } catch (Exception e) {
                failure = e;
            }
        }
        if (keyStore == null) {
            throw failure;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The merged top-level keys of every stubs/server/*.json file, loaded on first use.
     */
    public static synchronized JsonObject data() {
        if (data == null) {
            JsonObject merged = new JsonObject();
            File dir = new File(System.getProperty("stub.data", "stubs/server"));
            File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) {
                throw new IllegalStateException("no data directory " + dir.getAbsolutePath());
            }
            Arrays.sort(files);
            for (File f : files) {
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        merged.add(e.getKey(), e.getValue());
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + f + ": " + e, e);
                }
            }
            data = merged;
        }
        return data;
    }

    /**
     * Drops the in-memory state; the next call reloads it from the files.
     */
    public static synchronized void reset() {
        data = null;
    }

    private static void handle(HttpExchange ex) {
        try {
            int code;
            Object out;
            Req r = parse(ex);
            Endpoint endpoint = routes.get(r.name);
            if (endpoint == null) {
                code = 404;
                out = "No such endpoint: " + r.name;
            } else {
                try {
                    synchronized (StubServer.class) {
                        out = endpoint.handle(r);
                    }
                    code = 200;
                } catch (Exception e) {
                    code = 500;
                    out = String.valueOf(e.getMessage());
                }
            }
            if (out instanceof Reply) {
                code = ((Reply) out).code;
                out = ((Reply) out).body;
            }
            String type;
            String text;
            if (out == null) {
                type = "text/plain; charset=utf-8";
                text = "";
            } else if (out instanceof String) {
                text = (String) out;
                type = text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
            } else {
                type = "application/json; charset=utf-8";
                text = out instanceof JsonElement ? GSON.toJson((JsonElement) out) : GSON.toJson(out);
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = bytes.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        String host = r.headers.get("host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        r.host = host;

        Map<String, String> query = new LinkedHashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
        for (Map.Entry<String, String> e : query.entrySet()) {
            r.form.putIfAbsent(e.getKey(), e.getValue());
        }

        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = r.headers.get("content-type");
        if (contentType != null && body.length > 0) {
            String lower = contentType.toLowerCase();
            if (lower.startsWith("multipart/")) {
                String boundary = parameter(contentType, "boundary");
                if (boundary != null) {
                    parseMultipart(body, boundary, r);
                }
            } else if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.form);
            }
        }

        String route = query.get("route");
        if (route != null && !route.isEmpty()) {
            r.name = route.substring(route.lastIndexOf('/') + 1);
        } else {
            String[] parts = r.path == null ? new String[0] : r.path.split("/");
            List<String> segments = new ArrayList<>();
            for (String p : parts) {
                if (!p.isEmpty()) {
                    segments.add(p);
                }
            }
            String name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
            // api.linkedin.com/v1/people/~:(fields): the resource is the segment before "~"
            if (name.startsWith("~") && segments.size() > 1) {
                name = segments.get(segments.size() - 2);
            }
            if (name.endsWith(".php")) {
                name = name.substring(0, name.length() - 4);
            }
            r.name = name;
        }
        return r;
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            // For tags[]=1&tags[]=2 this stores only the key tags[] with the value 1, where PHP
            // would give $_GET['tags'] as the array of 1 and 2.
            into.putIfAbsent(k, v);
        }
    }

    /** A parameter of a header value such as multipart/form-data; boundary=xyz. */
    private static String parameter(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int i = p.indexOf('=');
            if (i > 0 && p.substring(0, i).trim().equalsIgnoreCase(name)) {
                String v = p.substring(i + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return;
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // skip the line break after the delimiter
            while (pos < body.length && (body[pos] == '\r' || body[pos] == '\n')) {
                pos++;
            }
            int end = indexOf(body, next, pos);
            if (end < 0) {
                end = body.length;
            }
            int split = indexOf(body, headerEnd, pos);
            if (split >= 0 && split < end) {
                String headers = new String(body, pos, split - pos, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, split + headerEnd.length, end);
                String name = null;
                String fileName = null;
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-disposition")) {
                        String value = line.substring(colon + 1);
                        name = unescape(parameter(value, "name"));
                        fileName = unescape(parameter(value, "filename"));
                    }
                }
                if (name != null) {
                    if (fileName != null) {
                        // A later file part with the same field name is dropped here, while PHP's
                        // $_FILES keeps the last one.
                        r.files.putIfAbsent(name, content);
                        r.fileNames.putIfAbsent(name, fileName);
                    } else {
                        r.form.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            if (end >= body.length) {
                break;
            }
            pos = end + next.length;
        }
    }

    /** OkHttp writes a quote or line break inside a part's name as %22, %0D or %0A. */
    private static String unescape(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }
}
