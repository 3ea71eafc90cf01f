/*
 * Stand-in for the CRM ("vitality" recommendations receiver) that CrmCommunicationServiceImpl
 * calls. It is not the real CRM: it keeps recommendations per home appliance id (haid, the
 * device MAC) in memory and answers them as JSON. Every request must carry HTTP Basic credentials
 * equal to the ones the stand-in was started with (the program sends the DB parameters
 * crm.authorization.username / crm.authorization.password); otherwise 401.
 *
 *   GET  /receiver/vitality?haid=MAC   {"haid":"MAC","recommendations":[...]}  (400 without haid)
 *   POST /receiver/vitality?haid=MAC   body: one recommendation as JSON (or text); it is added to the list -> 201
 *
 * Run: java stubs/crm/Crm.java PORT [USERNAME PASSWORD]   (defaults crm / crm-secret; JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crm {
    private static final Map<String, List<String>> recommendations = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String user = args.length > 2 ? args[1] : "crm";
        String password = args.length > 2 ? args[2] : "crm-secret";
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/receiver/vitality", ex -> handle(ex, expected));
        server.start();
        System.out.println("CRM stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex, String expectedAuthorization) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!expectedAuthorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"crm\"");
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String haid = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("haid=")) haid = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        if (haid == null || haid.isBlank()) {
            reply(ex, 400, "{\"error\":\"haid is required\"}");
            return;
        }
        List<String> list = recommendations.computeIfAbsent(haid.toUpperCase(), k -> new ArrayList<>());
        if ("POST".equals(ex.getRequestMethod())) {
            boolean json = body.startsWith("{") || body.startsWith("[") || body.startsWith("\"");
            list.add(json ? body : "\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            reply(ex, 201, "{\"haid\":\"" + haid + "\",\"count\":" + list.size() + "}");
        } else if ("GET".equals(ex.getRequestMethod())) {
            reply(ex, 200, "{\"haid\":\"" + haid + "\",\"recommendations\":[" + String.join(",", list) + "]}");
        } else {
            reply(ex, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
