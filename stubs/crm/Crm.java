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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * A plain socket server rather than com.sun.net.httpserver: that one writes header names as
 * "Content-type", and the program copies the CRM's headers by matching "Content-Type:" exactly.
 */
public class Crm {
    private static final Map<String, List<String>> recommendations = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String user = args.length > 2 ? args[1] : "crm";
        String password = args.length > 2 ? args[2] : "crm-secret";
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("CRM stand-in listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, expected)).start();
        }
    }

    private static void serve(Socket socket, String expectedAuthorization) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            String[] lines = head.toString().trim().split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                headers.put(lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String[] answer = handle(requestLine[0], URI.create(requestLine[1]), headers.get("authorization"),
                    body.trim(), expectedAuthorization);
            byte[] b = answer[1].getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json;charset=UTF-8\r\nContent-Length: " + b.length
                    + (answer[0].startsWith("401") ? "\r\nWWW-Authenticate: Basic realm=\"crm\"" : "")
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
        } catch (Exception e) {
            System.out.println("bad request: " + e);
        }
    }

    private static synchronized String[] handle(String method, URI uri, String authorization, String body, String expectedAuthorization) {
        System.out.println(method + " " + uri);
        if (!uri.getPath().equals("/receiver/vitality")) {
            return new String[] {"404 Not Found", "{\"error\":\"not found\"}"};
        }
        if (!expectedAuthorization.equals(authorization)) {
            return new String[] {"401 Unauthorized", "{\"error\":\"unauthorized\"}"};
        }
        String haid = null;
        String query = uri.getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("haid=")) haid = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        if (haid == null || haid.isBlank()) {
            return new String[] {"400 Bad Request", "{\"error\":\"haid is required\"}"};
        }
        List<String> list = recommendations.computeIfAbsent(haid.toUpperCase(), k -> new ArrayList<>());
        if ("POST".equals(method)) {
            boolean json = body.startsWith("{") || body.startsWith("[") || body.startsWith("\"");
            list.add(json ? body : "\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            return new String[] {"201 Created", "{\"haid\":\"" + haid + "\",\"count\":" + list.size() + "}"};
        } else if ("GET".equals(method)) {
            return new String[] {"200 OK", "{\"haid\":\"" + haid + "\",\"recommendations\":[" + String.join(",", list) + "]}"};
        }
        return new String[] {"405 Method Not Allowed", "{\"error\":\"method not allowed\"}"};
    }
}
