/*
 * Stand-in for the MyHealth service, which can't be had here: a small server on 127.0.0.1 (the JDK's
 * HttpServer, JSON through Gson) that does its work for the calls the app's client makes. Sign-in is
 * a plain form that accepts any username and password. Tokens, users and records live in memory for
 * as long as it runs.
 *
 * Start (Gson on the class path, see README):
 *   java -cp "$(mvn -q dependency:build-classpath -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=/dev/stdout)" \
 *       stubs/myhealth/MyHealthStandIn.java [port]   (default 18089)
 */
package myhealth;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every request goes through handle, which is synchronized, so the token maps, the records and
 * nextId are only touched under this instance's lock. GET /auth serves a sign-in form; its POST
 * keeps a one-time code for the username and redirects to redirect_uri with ?code= added. POST
 * /token reads its parameters from the query string rather than the body. An authorization_code
 * grant removes the code, so each code works once, while a refresh_token grant keeps the same
 * refresh token and drops the access token last issued for it. Calls under /api/ need a Bearer
 * header naming a live access token, or they get 401. Records are kept per user, service and
 * resource, take ids from one shared counter, and list newest first, ten to a page when page is
 * given. A RuntimeException becomes a 400 invalid_request.
 */
public class MyHealthStandIn {

    private static final String RECORD_PREFIX = "/api/v1/private/";
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new Gson();

    private static MyHealthStandIn running;

    private final HttpServer server;
    private final Map<String, String> codes = new HashMap<>();          // one-time code -> username
    private final Map<String, String> accessTokens = new HashMap<>();   // live access token -> username
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> username
    private final Map<String, String> refreshAccess = new HashMap<>();  // refresh token -> its access token
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private long nextId = 1;

    public MyHealthStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts one stand-in for this JVM on the port of the myhealth.url setting, once. */
    public static synchronized MyHealthStandIn startOnce() throws IOException {
        if (running == null) {
            String url = System.getProperty("myhealth.url", "http://127.0.0.1:18089");
            running = new MyHealthStandIn(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new MyHealthStandIn(port);
        System.out.println("MyHealth stand-in on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/auth") && method.equals("GET")) {
                String redirect = query.getOrDefault("redirect_uri", "/");
                send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/auth\">"
                        + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                        + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\">"
                        + "<button type=\"submit\">login</button></form></body></html>");
            } else if (path.equals("/auth") && method.equals("POST")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String username = form.get("username");
                if (username == null || username.isEmpty() || form.get("password") == null) {
                    send(exchange, 400, "text/html", "<html><body>username and password are needed</body></html>");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, username);
                exchange.getResponseHeaders().set("Location", form.getOrDefault("redirect_uri", "/") + "?code=" + code);
                send(exchange, 302, "text/html", "");
            } else if (path.equals("/token") && method.equals("POST")) {
                token(exchange, query);
            } else if (path.startsWith("/api/")) {
                String username = accessTokens.get(bearer(exchange));
                if (username == null) {
                    error(exchange, 401, "invalid_token", null);
                } else if (path.equals("/api/v1/user") && method.equals("GET")) {
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("name", username);
                    user.put("username", username);
                    send(exchange, 200, "application/json", GSON.toJson(user));
                } else if (path.startsWith(RECORD_PREFIX)) {
                    record(exchange, username, path.substring(RECORD_PREFIX.length()).split("/"), query);
                } else {
                    error(exchange, 404, "not_found", null);
                }
            } else {
                send(exchange, 200, "text/html", "<html><body>MyHealth</body></html>");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "invalid_request", e.toString());
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            error(exchange, 401, "invalid_client", "client_id is empty");
            return;
        }
        String grantType = params.get("grant_type");
        String username;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            username = codes.remove(params.get("code"));
            refreshToken = UUID.randomUUID().toString();
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = params.get("refresh_token");
            username = refreshTokens.get(refreshToken);
        } else {
            username = null;
            refreshToken = null;
        }
        if (username == null) {
            error(exchange, 400, "invalid_grant", "unknown " + grantType);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String retired = refreshAccess.put(refreshToken, accessToken);
        if (retired != null) {
            accessTokens.remove(retired);
        }
        accessTokens.put(accessToken, username);
        refreshTokens.put(refreshToken, username);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", refreshToken);
        answer.put("token_type", "bearer");
        send(exchange, 200, "application/json", GSON.toJson(answer));
    }

    /** parts: serviceName, "_", resourceName[, id]. */
    private void record(HttpExchange exchange, String username, String[] parts, Map<String, String> query) throws IOException {
        if (parts.length < 3 || !parts[1].equals("_")) {
            error(exchange, 404, "not_found", null);
            return;
        }
        List<Map<String, Object>> list = records.computeIfAbsent(username + "/" + parts[0] + "/" + parts[2], k -> new ArrayList<>());
        String method = exchange.getRequestMethod();
        if (parts.length == 3 && method.equals("POST")) {
            Map<String, Object> record = readObject(exchange);
            record.put("id", String.valueOf(nextId++));
            list.add(record);
            send(exchange, 201, "application/json", GSON.toJson(record));
        } else if (parts.length == 3 && method.equals("GET")) {
            List<Map<String, Object>> newestFirst = new ArrayList<>();
            for (int i = list.size() - 1; i >= 0; i--) {
                newestFirst.add(list.get(i));
            }
            if (query.containsKey("page")) {
                int from = Math.max(0, Math.min((Integer.parseInt(query.get("page")) - 1) * PAGE_SIZE, newestFirst.size()));
                newestFirst = newestFirst.subList(from, Math.min(from + PAGE_SIZE, newestFirst.size()));
            }
            send(exchange, 200, "application/json", GSON.toJson(newestFirst));
        } else if (parts.length == 4) {
            Map<String, Object> found = null;
            for (Map<String, Object> record : list) {
                if (parts[3].equals(record.get("id"))) {
                    found = record;
                }
            }
            if (found == null) {
                error(exchange, 404, "not_found", null);
            } else if (method.equals("GET")) {
                send(exchange, 200, "application/json", GSON.toJson(found));
            } else if (method.equals("PUT")) {
                Map<String, Object> fields = readObject(exchange);
                found.clear();
                found.putAll(fields);
                found.put("id", parts[3]);
                send(exchange, 200, "application/json", GSON.toJson(found));
            } else if (method.equals("DELETE")) {
                list.remove(found);
                send(exchange, 204, "application/json", "");
            } else {
                error(exchange, 405, "method_not_allowed", null);
            }
        } else {
            error(exchange, 405, "method_not_allowed", null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(HttpExchange exchange) throws IOException {
        Map<String, Object> object = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        if (object == null) {
            throw new IllegalArgumentException("a JSON object is expected");
        }
        return object;
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        answer.put("error_description", description);
        send(exchange, status, "application/json", GSON.toJson(answer));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        return header.substring("bearer ".length()).trim();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
