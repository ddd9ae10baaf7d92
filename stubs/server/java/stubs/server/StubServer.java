// Stand-in for the app's own web service (app.php, details/groups.xml, details/questions.xml, offers.php and
// the images its photo URLs name) and, through ChatRelay, for its chat relay. Listens on 127.0.0.1 only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final boolean LOG = System.getProperty("stubs.log") != null;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final ChatRelay chat;
    private final Map<String, byte[]> placeholders = new ConcurrentHashMap<>();

    /** Starts both servers on 127.0.0.1; a port of 0 takes a free one. */
    public static StubServer start(int httpPort, int chatPort) throws IOException {
        return new StubServer(httpPort, chatPort);
    }

    private StubServer(int httpPort, int chatPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 64);
        store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        chat = new ChatRelay(store, chatPort);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public String baseUrl() {
        return store.base;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int chatPort() {
        return chat.port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        chat.close();
        pool.shutdownNow();
    }

    /** Runs until killed: `StubServer [httpPort [chatPort]]` (defaults 8080, 49154). */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 49154);
        System.out.println("Stand-in web service at " + s.baseUrl() + "/app.php, chat relay at 127.0.0.1:" + s.chatPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            Map<String, String> p = new LinkedHashMap<>(query);
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                    charset(ex.getRequestHeaders().getFirst("Content-Type"))));
            String type = "text/plain; charset=utf-8", action = query.getOrDefault("action", "");
            byte[] body;
            if (path.equals("/app.php")) {
                body = store.handle(action, p).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/details/groups.xml") || path.equals("/details/questions.xml")) {
                type = "text/xml; charset=utf-8";
                body = (path.endsWith("groups.xml") ? store.groupsXml() : store.questionsXml()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/offers.php")) {
                body = store.offersOf(Store.num(query.get("event_id"))).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/") && path.length() > 8) {
                String name = path.substring(8);
                body = store.image(name);
                type = "image/jpeg";
                if (body == null) {
                    body = placeholders.computeIfAbsent(name, StubServer::placeholder);
                    type = "image/png";
                }
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (LOG) System.err.println("[stub] " + ex.getRequestMethod() + " " + path + (action.isEmpty() ? "" : " " + action)
                    + " " + shorten(p.toString()) + " -> " + (type.startsWith("image") ? body.length + " bytes" : shorten(new String(body, StandardCharsets.UTF_8))));
            reply(ex, 200, type, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses `a=1&b=2` (form or query); a repeated field keeps its last value. */
    static Map<String, String> form(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return m;
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String t = part.trim();
                if (t.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(t.substring(8).replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** A plain one-colour PNG, its colour derived from the name. */
    static byte[] placeholder(String name) {
        int size = 96;
        int[] px = new int[size * size];
        Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, size, size, px, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String shorten(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "…(" + s.length() + ")" : s;
    }
}
