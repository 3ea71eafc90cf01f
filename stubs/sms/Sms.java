/*
 * Stand-in for the "smsxchange" SMS HTTP gateway that SmsxchangeGateImpl calls
 * (GET {smsxchange.endpoint}?userid=..&password=..&phone=..&sms=..). It is not the real gateway
 * and sends no SMS: it checks the account it was started with, keeps each accepted message in
 * memory and answers with the two-digit status code the gate maps:
 *   01 sent, 02 wrong user, 03 wrong password, 05 not sent (phone not digits), 06 no phone, 07 no message
 *
 *   GET <any path>?userid=..&password=..&phone=..&sms=..   -> text status code
 *   GET /messages                                          -> the messages accepted so far (JSON array)
 *
 * Run: java stubs/sms/Sms.java PORT [USERID PASSWORD]   (defaults sms / sms-secret; JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sms {
    private static final List<String> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        String user = args.length > 2 ? args[1] : "sms";
        String password = args.length > 2 ? args[2] : "sms-secret";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> handle(ex, user, password));
        server.start();
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex, String user, String password) throws IOException {
        if (ex.getRequestURI().getPath().equals("/messages")) {
            reply(ex, "application/json", "[" + String.join(",", messages) + "]");
            return;
        }
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String code;
        if (!user.equals(p.get("userid"))) code = "02";
        else if (!password.equals(p.get("password"))) code = "03";
        else if (p.get("phone") == null || p.get("phone").isEmpty()) code = "06";
        else if (p.get("sms") == null || p.get("sms").isEmpty()) code = "07";
        else if (!p.get("phone").matches("[0-9]+")) code = "05";
        else {
            code = "01";
            messages.add("{\"phone\":\"" + p.get("phone") + "\",\"sms\":\"" + p.get("sms").replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"received\":\"" + Instant.now() + "\"}");
        }
        System.out.println("SMS to " + p.get("phone") + ": " + p.get("sms") + " -> " + code);
        reply(ex, "text/plain", code);
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
