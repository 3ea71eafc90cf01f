/*
 * Stand-in for the "Epicentro" single-sign-on service whose user-info look-up
 * rest.security.EpicentroUserInfoRequest performs (for UserServiceImpl's password login of an SSO
 * user and for SsoAuthenticationServlet's check_token login). It is not the real sign-in service:
 * it keeps accounts in memory, signs them in with their password, issues random tokens and
 * answers the user info of the tokens it issued; it knows no other token.
 *
 *   POST /users          form: username, password, email[, id, first_name, last_name, cpe]
 *                        creates an account (id defaults to the username) -> 201 user JSON, 409 if taken
 *   POST /authenticate   form: username, password
 *                        -> 200 {"auth_token":"..","id":..,"email":..,"first_name":..,"last_name":..,"cpe":..}
 *                        -> 401 {"error":"invalid_credentials"}
 *   GET  /userinfo?check_token=TOKEN   (or header Authorization: Bearer TOKEN)
 *                        -> 200 {"id":..,"email":..,"first_name":..,"last_name":..,"cpe":..}
 *                        -> 401 {"error":"invalid_token"}
 *   POST /logout         form: check_token -> 200, the token is forgotten
 *
 * Run: java stubs/sso/Sso.java PORT   (JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class Sso {
    private static final Map<String, Map<String, String>> accounts = new HashMap<>(); // username -> fields
    private static final Map<String, String> tokens = new HashMap<>(); // token -> username
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Sso::handle);
        server.start();
        System.out.println("SSO stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) p.putIfAbsent("check_token", auth.substring(7).trim());
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + path + " " + (p.containsKey("username") ? "user=" + p.get("username") : ""));
        if (path.equals("/users") && ex.getRequestMethod().equals("POST")) {
            String username = p.get("username");
            if (blank(username) || blank(p.get("password")) || blank(p.get("email"))) {
                reply(ex, 400, "{\"error\":\"username, password and email are required\"}");
            } else if (accounts.containsKey(username)) {
                reply(ex, 409, "{\"error\":\"username_taken\"}");
            } else {
                p.putIfAbsent("id", username);
                p.remove("check_token");
                accounts.put(username, p);
                reply(ex, 201, info(p, null));
            }
        } else if (path.equals("/authenticate") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> account = accounts.get(p.get("username"));
            if (account == null || !account.get("password").equals(p.get("password"))) {
                reply(ex, 401, "{\"error\":\"invalid_credentials\"}");
                return;
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.put(token, p.get("username"));
            reply(ex, 200, info(account, token));
        } else if (path.equals("/userinfo")) {
            String username = tokens.get(p.get("check_token"));
            if (username == null) {
                reply(ex, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            reply(ex, 200, info(accounts.get(username), null));
        } else if (path.equals("/logout") && ex.getRequestMethod().equals("POST")) {
            reply(ex, tokens.remove(p.get("check_token")) != null ? 200 : 401, "{}");
        } else {
            reply(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static String info(Map<String, String> account, String token) {
        StringBuilder json = new StringBuilder("{");
        if (token != null) json.append("\"auth_token\":").append(q(token)).append(',');
        for (String key : new String[] {"id", "email", "first_name", "last_name", "cpe"}) {
            json.append(q(key)).append(':').append(account.get(key) == null ? "null" : q(account.get(key))).append(',');
        }
        return json.substring(0, json.length() - 1) + "}";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
