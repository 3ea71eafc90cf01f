/*
 * Stand-in for the remote push-notification relay that RemoteNotificationEngine posts to (the URLs
 * of NotifyTypeEntity.requestUrls). It is not the real relay and delivers nothing to phones: it
 * takes the payload the program's template rendered, picks out the recipient tokens, "sends" one
 * notification per token into an in-memory log and answers with the JSON PushResponse reads
 * (success "ok", counts, logs). A payload without any token is refused (400, success "error").
 *
 *   POST <any path>   payload with the tokens, e.g. {"platform":"ANDROID","tokens":["t1","t2"],"message":"..."}
 *                     (a token list may also be written [t1, t2] as a Java list prints it; key TOKENS/tokens)
 *   GET  /pushes      the notifications delivered so far (JSON array)
 *
 * Run: java stubs/pushrelay/PushRelay.java PORT   (JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushRelay {
    private static final List<String> delivered = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PushRelay::handle);
        server.start();
        System.out.println("push relay stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/pushes")) {
            synchronized (delivered) {
                reply(ex, 200, "[" + String.join(",", delivered) + "]");
            }
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"success\":\"error\",\"counts\":0}");
            return;
        }
        System.out.println("push " + ex.getRequestURI() + ": " + body);
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("(?i)\"?tokens\"?\\s*[:=]\\s*\\[([^\\]]*)\\]").matcher(body);
        if (m.find()) {
            for (String t : m.group(1).split(",")) {
                t = t.trim().replaceAll("^\"|\"$", "");
                if (!t.isEmpty()) tokens.add(t);
            }
        }
        String platform = field(body, "platform");
        String message = field(body, "message");
        if (message == null) message = field(body, "body");
        if (message == null) message = body;
        if (tokens.isEmpty()) {
            reply(ex, 400, "{\"success\":\"error\",\"counts\":0,\"logs\":[{\"type\":\"error\",\"message\":\"no recipient tokens in payload\"}]}");
            return;
        }
        List<String> logs = new ArrayList<>();
        for (String token : tokens) {
            String log = "{\"type\":\"sent\"" + (platform != null ? ",\"platform\":" + q(platform) : "")
                    + ",\"token\":" + q(token) + ",\"message\":" + q(message) + "}";
            logs.add(log);
            synchronized (delivered) {
                delivered.add(log);
            }
        }
        reply(ex, 200, "{\"success\":\"ok\",\"counts\":" + tokens.size() + ",\"logs\":[" + String.join(",", logs) + "]}");
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
