/*
 * Stand-in for the company's backend server, which can't be had. An in-memory HTTP server on
 * 127.0.0.1 at the port of ApiClient.baseUrl that does the real work of each api the app calls
 * (routing, decryption, sessions and the handlers registered below), with no canned answers.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import adhoc.app.totalrecharge.api.ApiClient;

public final class BackendServer {

    /** The authTokenHeader value of the pre-login calls (DeviceRegisterOTP, EnterOtpActivity, login). */
    public static final String PRE_LOGIN_TOKEN = "vibILlsbya8TuOvCi6xcOaykNijhlEY64sWIgRKJ/QtXVOIIEgnjbcOs5hVYRjPz";
    static final Set<String> PRE_LOGIN = Set.of("login", "getOTP", "setPassword", "doActivateDevice", "doResendRDOTP");
    static final String SESSION_EXPIRED = "Session expired, please login again";

    private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Store store = new Store();
    private final HttpServer http;
    public final int port;

    private BackendServer(int port) throws IOException {
        this.port = port;
        // One line per domain class.
        LoginApi.register(handlers);
        AccountApi.register(handlers);
        RechargeApi.register(handlers);
        ReportApi.register(handlers);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server at the port of ApiClient.baseUrl, or returns the one already running there. */
    public static synchronized BackendServer start() {
        URI base = URI.create(ApiClient.baseUrl);
        int port = base.getPort() == -1 ? 80 : base.getPort();
        BackendServer s = RUNNING.get(port);
        if (s == null) {
            try {
                s = new BackendServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen on 127.0.0.1:" + port, e);
            }
            RUNNING.put(port, s);
        }
        return s;
    }

    public synchronized void stop() {
        synchronized (BackendServer.class) {
            RUNNING.remove(port, this);
        }
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /** The last OTP sent by SMS to mobile, or null. */
    public String lastOtp(String mobile) {
        return store.lastOtp(mobile);
    }

    public List<Store.Sms> sms() {
        return store.sms();
    }

    public static void main(String[] args) {
        BackendServer s = start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port + "/  (api path \"" + ApiClient.apiPath + "\")");
        System.out.println("Seeded logins (mobile / password, ATI, UID):");
        for (Store.User u : s.store.users()) {
            System.out.println("  " + u.mobile + " / " + u.password + "   ATI " + u.ati + "   UID " + u.uid + "   " + u.name);
        }
        System.out.println("A new device gets an activation OTP, printed here as an SMS. Ctrl-C stops.");
    }

    /**
     * Runs one call through the same auth and handler as an HTTP request would, as a B-form call
     * with params from key, value pairs and authToken as the authTokenHeader value.
     */
    public JsonObject call(String name, String authToken, String... keyAndValue) {
        JsonObject json = new JsonObject();
        json.addProperty("api", name);
        for (int i = 0; i < keyAndValue.length; i += 2) json.addProperty(keyAndValue[i], keyAndValue[i + 1]);
        Map<String, String> headers = new HashMap<>();
        if (authToken != null) headers.put(ApiClient.authTokenHeader, authToken);
        return dispatch(new Call(name, "B", List.of(), Map.of(), json, headers, store));
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject reply;
        String name = "?";
        Call call = null;
        try {
            call = parse(ex);
        } catch (Exception e) {
            System.out.println("[backend] unreadable request: " + e);
        }
        if (call == null) {
            reply = Call.fail("Invalid request");
        } else {
            name = call.name;
            reply = dispatch(call);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + name
                + " -> " + (reply.has("res") ? "res=" + reply.get("res") + " " + reply.get("msg") : "list"));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Call parse(HttpExchange ex) throws Exception {
        Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.putIfAbsent(k, v);
            }
        }

        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = null;
        if (!body.isBlank()) {
            JsonObject outer = JsonParser.parseString(body).getAsJsonObject();
            if (outer.has("para") && !outer.get("para").isJsonNull()) {
                String para = outer.get("para").getAsString().trim();
                json = JsonParser.parseString(para.startsWith("{") ? para : StandInKey.decrypt(para)).getAsJsonObject();
            }
        }

        String name;
        String form;
        List<String> segments;
        if (query.containsKey("api")) {
            name = query.get("api");
            form = "Q";
            segments = List.of();
        } else {
            String path = ex.getRequestURI().getRawPath();
            String prefix = URI.create(ApiClient.baseUrl).getRawPath() + ApiClient.apiPath;
            if (path.startsWith(prefix)) path = path.substring(prefix.length());
            while (path.startsWith("/")) path = path.substring(1);
            List<String> parts = new ArrayList<>();
            for (String s : path.split("/", -1)) parts.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            name = parts.get(0);
            segments = parts.subList(1, parts.size());
            form = json == null ? "P" : "B";
        }

        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
        }
        return new Call(name, form, segments, query, json, headers, store);
    }

    // ---------------------------------------------------------------- auth and dispatch

    private JsonObject dispatch(Call call) {
        Handler handler = handlers.get(call.name);
        if (handler == null) return Call.fail("Unknown api");
        String headerToken = call.header(ApiClient.authTokenHeader);
        if (PRE_LOGIN.contains(call.name)) {
            if (!PRE_LOGIN_TOKEN.equals(headerToken)) return Call.fail(SESSION_EXPIRED);
        } else {
            Store.User user = store.userByToken(headerToken);
            if (user == null) user = store.userByToken(call.param("ato"));
            if (user == null) return Call.fail(SESSION_EXPIRED);
            call.user = user;
        }
        try {
            return handler.handle(call);
        } catch (IllegalArgumentException e) {
            return Call.fail(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Call.fail("Server error");
        }
    }
}
