/*
 * STAND-IN SERVER: a small local replacement for the vendor server, for runs and tests on this
 * machine only. It is not the vendor's server and not part of the SDK. It answers each call listed
 * in ../shared/SERVER.md with the shape its caller parses, computed from the request and from
 * brand.json beside this file, records what it receives, and prints one line per request. It
 * sends no pushes.
 *
 * The SDK reaches it when the host manifest sets meta-data notifyvisitors_server_url to
 * http://127.0.0.1:<port> (see ManifestConfig.serverUrl).
 *
 * Alone:   javac -d /tmp/standin stubs/server/standin/StandInServer.java
 *          java -cp /tmp/standin standin.StandInServer [port] [brand.json]
 * In a test: StandInServer.start(8931); ... StandInServer.stop();
 * In brand.json, the text {server} stands for this server's base URL (e.g. for image URLs).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8931;

    // What the server received, for tests to assert on.
    /** One line per request: "GET /path {param=value, ...} -> status". */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    /** The query of each accepted event request (event_name, userID, attributes, ...). */
    public static final List<Map<String, String>> EVENTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** userID -> uuid (made from deviceID and userID), per accepted user request. */
    public static final Map<String, String> USERS = new ConcurrentHashMap<>();
    /** deviceID -> subscribed push token. */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** The query of each accepted push-stats (has "type") and in-app-stats (has "action") request. */
    public static final List<Map<String, String>> STATS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** deviceID -> "1" push stopped, "0" resumed. */
    public static final Map<String, String> PUSH_STATUS = new ConcurrentHashMap<>();
    /** The error JSON text of each accepted error log. */
    public static final List<String> ERROR_LOGS = Collections.synchronizedList(new ArrayList<String>());
    /** deviceID -> notifications scheduled for it (they join its notification-center list). */
    public static final Map<String, List<Object>> SCHEDULED = new ConcurrentHashMap<>();

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOklEQVR42u3OQQ0AAAgEoGtmJOsaxxbOBxsBSPW8EiEhISEhISEhISEhISEhISEhISEhISEhISGhOwu2ObbEGw5BRwAAAABJRU5ErkJggg==");

    private static HttpServer server;
    private static String brandText;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("standin.brand", args[1]);
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    /** Starts the server on 127.0.0.1:port, reading brand.json (property standin.brand overrides its path). */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        File f = new File(System.getProperty("standin.brand", "stubs/server/brand.json"));
        brandText = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // A test sandbox (e.g. Robolectric's class loader) may hold another copy of this class
        // whose server still has the port: stop that one first.
        Object other = System.getProperties().get("standin.server");
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        System.getProperties().put("standin.server", server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in: listening on http://127.0.0.1:" + port + " with " + f);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        System.getProperties().remove("standin.server");
        server = null;
    }

    /** Forgets everything recorded. */
    public static void clear() {
        REQUESTS.clear(); EVENTS.clear(); USERS.clear(); TOKENS.clear(); STATS.clear();
        PUSH_STATUS.clear(); ERROR_LOGS.clear(); SCHEDULED.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort());
        @SuppressWarnings("unchecked")
        Map<String, Object> brand = (Map<String, Object>) Json.parse(brandText.replace("{server}", base));
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            String out = answer(path, q, brand);
            if (out == null) {
                status = 404;
                out = "{}";
            } else if (out.startsWith("<")) {
                type = "text/html; charset=utf-8";
            }
            body = out.getBytes(StandardCharsets.UTF_8);
            if (isImage(path)) {
                status = 200;
                type = "image/png";
                body = PNG;
            }
        } catch (RuntimeException e) {
            status = 500;
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        String line = ex.getRequestMethod() + " " + path + " " + q + " -> " + status;
        REQUESTS.add(line);
        System.out.println("stand-in: " + line);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static boolean isImage(String path) {
        String p = path.toLowerCase();
        return p.startsWith("/images/") || p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg")
                || p.endsWith(".gif") || p.endsWith(".webp");
    }

    /** The body for one request, or null for an unknown path. */
    private static String answer(String path, Map<String, String> q, Map<String, Object> brand) {
        String bid = String.valueOf(brand.get("bid"));
        boolean ok = bid.equals(q.get("bid")) && String.valueOf(brand.get("bid_e")).equals(q.get("bid_e"));
        String device = q.containsKey("deviceID") ? q.get("deviceID") : q.get("device_id");
        Map<String, Object> fail = obj("Authentication", "fail", "Message", "Invalid brand or encrypted id");
        switch (path) {
            case "/mobile/api_v2/settings": {
                Map<String, Object> r = new LinkedHashMap<>();
                if (!ok) {
                    for (String s : new String[]{"banner", "push", "events", "bot"})
                        r.put(s, obj("data", obj("Authentication", "fail")));
                    return Json.write(r);
                }
                r.put("banner", obj("data", obj("Authentication", "success", "notifications", brand.get("inapp"))));
                r.put("push", obj("data", obj("Authentication", "success", "push_details", brand.get("push"))));
                r.put("events", obj("data", obj("Authentication", "success", "status", brand.get("events_status"))));
                Map<String, Object> bot = obj("Authentication", "success");
                bot.putAll(map(brand.get("bot")));
                r.put("bot", obj("data", bot));
                r.put("logs", obj("status", brand.get("logs_status")));
                // A new session when the request carries no session cookie; ids made from the device.
                String cookies = q.get("cookieData") == null ? "" : q.get("cookieData");
                String uuid = uuid(device, q.get("userID"));
                String sess = cookie(cookies, "_nv_sess");
                r.put("campaignCookie", obj(
                        "expires", obj("_nv_sess", "20", "_nv_uid", "1051200"),
                        "cookies", obj("_nv_sess", sess != null ? sess : "s" + Long.toHexString(System.currentTimeMillis()),
                                "_nv_uid", "u" + uuid.replace("-", "")),
                        "uuid", uuid, "newSess", sess == null));
                return Json.write(r);
            }
            case "/mobile/api/event":
                if (!ok) return Json.write(fail);
                EVENTS.add(q);
                return Json.write(obj("Authentication", "success", "Account", "success", "Message", "tracked"));
            case "/mobile/api/user": {
                if (!ok) return Json.write(fail);
                String uuid = uuid(device, q.get("userID"));
                if (q.get("userID") != null) USERS.put(q.get("userID"), uuid);
                return Json.write(obj("Authentication", "success", "Account", "success", "userID", q.get("userID"), "uuid", uuid));
            }
            case "/mobile/api/stats":
                if (!ok) return Json.write(fail);
                STATS.add(q);
                return Json.write(obj("Authentication", "success"));
            case "/mobile/api/stopReceivingPushApp":
                if (!ok) return Json.write(fail);
                if (device != null) PUSH_STATUS.put(device, String.valueOf(q.get("status")));
                return Json.write(obj("Authentication", "success", "message", "1".equals(q.get("status")) ? "Push stopped" : "Push resumed"));
            case "/mobile/api/android_subscribe":
                if (!ok) return Json.write(fail);
                if (device != null && q.get("subscriptionId") != null) TOKENS.put(device, q.get("subscriptionId"));
                return Json.write(obj("Authentication", "success"));
            case "/mobile/api/schedule":
            case "/mobile/api/demoAppPush": {
                if (!ok) return Json.write(obj("Authentication", "fail", "message", "Invalid brand", "responseType", "error", "status_code", "401"));
                String target = deviceOf(q.get("subscriptionID"));
                Map<String, Object> n = centerItem(q);
                if (target != null) {
                    SCHEDULED.computeIfAbsent(target, k -> Collections.synchronizedList(new ArrayList<Object>())).add(n);
                }
                return Json.write(obj("Authentication", "success", "message", "Notification scheduled",
                        "responseType", "success", "status_code", "200"));
            }
            case "/brand/device_logs/show_log": {
                String error = q.get("error") == null ? "" : q.get("error");
                Object e;
                try {
                    e = Json.parse(error);
                } catch (RuntimeException x) {
                    e = null;
                }
                Object errorBid = e instanceof Map ? ((Map<?, ?>) e).get("BrandID") : null;
                if (errorBid == null || !bid.equals(Json.write(errorBid))) return Json.write(obj("response", "fail"));
                ERROR_LOGS.add(error);
                return Json.write(obj("response", "success"));
            }
            case "/mobile/api/notification_center": {
                if (!ok) return Json.write(fail);
                List<Object> list = new ArrayList<>(list(brand.get("center")));
                String me = device != null ? device : q.get("device_id");
                if (me == null) me = deviceOf(q.get("subscriptionId"));
                if (me != null && SCHEDULED.containsKey(me)) list.addAll(SCHEDULED.get(me));
                return Json.write(obj("Authentication", "success", "notifications", list));
            }
            case "/user/survey/modal":
                if (!bid.equals(q.get("brandid"))) return page("Unknown brand", "<p>No survey for this brand.</p>");
                return page("Survey " + q.get("notificationid"),
                        "<p>How do you like the app?</p>"
                                + "<button onclick='NV.surveyAttempt(JSON.stringify({answer:\"good\"}))'>Good</button> "
                                + "<button onclick='NV.surveySubmit(JSON.stringify({answer:\"good\"}))'>Submit</button> "
                                + "<button onclick='NV.stopShowAgain()'>Close</button>");
            case "/api/chatbot/template":
                if (!bid.equals(q.get("brandID"))) return page("Unknown brand", "<p>No bot for this brand.</p>");
                return page("Chat " + q.get("storyID"),
                        "<p>Hello! How can I help?</p><a href='nvinapp://HostActivity?from=bot'>Open the app page</a>");
            default:
                return isImage(path) ? "" : null;
        }
    }

    /** The device whose subscribed token this is. */
    private static String deviceOf(String token) {
        if (token == null) return null;
        for (Map.Entry<String, String> e : TOKENS.entrySet())
            if (token.equals(e.getValue())) return e.getKey();
        return null;
    }

    /** A scheduled notification as a notification-center entry. */
    private static Map<String, Object> centerItem(Map<String, String> q) {
        String url = q.get("url") == null ? "" : q.get("url");
        return obj("nid", q.get("notificationID"), "title", q.get("title") == null ? "" : q.get("title"),
                "message", q.get("message") == null ? "" : q.get("message"),
                "icon", q.get("icon") == null ? "" : q.get("icon"), "target", url.isEmpty() ? "0" : "1", "url", url,
                "time", q.get("time"), "send_time", q.get("time"), "bigUrl", "",
                "btnTitleOne", "", "btnUrlOne", "", "btnTargetOne", "", "btnResourceOne", "",
                "btnTitleTwo", "", "btnUrlTwo", "", "btnTargetTwo", "", "btnResourceTwo", "",
                "actionParams", new ArrayList<Object>(), "summary", "", "actionExtra", new LinkedHashMap<String, Object>(),
                "type", "1", "tag", q.get("tag"), "crousel", new ArrayList<Object>());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String uuid(String device, String user) {
        return UUID.nameUUIDFromBytes((device + ":" + (user == null ? "" : user)).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String cookie(String cookies, String name) {
        for (String c : cookies.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1);
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                q.put(p, "");
            }
        }
        return q;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** Just enough JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    public static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        public static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + st);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        public static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : (List<?>) o) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(v));
                }
                return b.append(']').toString();
            }
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
