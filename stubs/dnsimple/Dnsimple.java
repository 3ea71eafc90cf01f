/*
 * Stand-in for the DNSimple REST API (v1-era paths and JSON) that DnsimpleGate calls. It is not the
 * real DNS provider and serves no DNS: it keeps the records of its domains in memory and creates,
 * lists, reads, updates and deletes them from what each request carries, answering in the JSON
 * envelope DnsimpleGate parses ({"record":{...}} with id, domain_id, name, content, ttl, prio,
 * record_type, created_at, updated_at). Every request must carry the header X-DNSimple-Token with
 * the account token the stand-in was started with (401 otherwise); unknown domains answer 404.
 *
 *   GET    /domains/{domain}/records         [{"record":{...}}, ...]
 *   POST   /domains/{domain}/records         body {"record":{"name","record_type","content","ttl","prio"}} -> 201
 *   GET    /domains/{domain}/records/{id}    200 or 404
 *   PUT    /domains/{domain}/records/{id}    changes the fields sent -> 200
 *   DELETE /domains/{domain}/records/{id}    204 or 404
 *
 * Run: java stubs/dnsimple/Dnsimple.java PORT [TOKEN [DOMAIN ...]]
 *      (defaults: token local-dnsimple-token, domain dyn.localhost; JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dnsimple {
    private static String token;
    private static final Map<String, Integer> domainIds = new LinkedHashMap<>();
    private static final Map<Integer, Map<String, Object>> records = new LinkedHashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws IOException {
        token = args.length > 1 ? args[1] : "local-dnsimple-token";
        for (int i = 2; i < Math.max(args.length, 3); i++) {
            domainIds.put(args.length > i ? args[i] : "dyn.localhost", domainIds.size() + 1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Dnsimple::handle);
        server.start();
        System.out.println("DNSimple stand-in listening on 127.0.0.1:" + args[0] + ", domains " + domainIds.keySet());
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        System.out.println(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        if (!token.equals(ex.getRequestHeaders().getFirst("X-DNSimple-Token"))) {
            reply(ex, 401, "{\"message\":\"Authentication failed\"}");
            return;
        }
        Matcher m = Pattern.compile("/domains/([^/]+)/records(?:/(\\d+))?/?").matcher(ex.getRequestURI().getPath());
        if (!m.matches() || !domainIds.containsKey(m.group(1))) {
            reply(ex, 404, "{\"message\":\"Domain `" + (m.matches() ? m.group(1) : "") + "` not found\"}");
            return;
        }
        int domainId = domainIds.get(m.group(1));
        Integer id = m.group(2) == null ? null : Integer.valueOf(m.group(2));
        Map<String, Object> record = id == null ? null : records.get(id);
        if (id != null && (record == null || !record.get("domain_id").equals(domainId))) {
            reply(ex, 404, "{\"message\":\"Record `" + id + "` not found\"}");
        } else if (id == null && method.equals("GET")) {
            List<String> list = new ArrayList<>();
            records.values().stream().filter(r -> r.get("domain_id").equals(domainId)).forEach(r -> list.add(wrap(r)));
            reply(ex, 200, "[" + String.join(",", list) + "]");
        } else if (id == null && method.equals("POST")) {
            String type = field(body, "record_type", "recordType");
            String content = field(body, "content");
            if (type == null || content == null) {
                reply(ex, 400, "{\"message\":\"Validation failed\",\"errors\":{\"record_type\":[\"can't be blank\"],\"content\":[\"can't be blank\"]}}");
                return;
            }
            record = new LinkedHashMap<>();
            record.put("id", nextId++);
            record.put("domain_id", domainId);
            record.put("name", field(body, "name") == null ? "" : field(body, "name"));
            record.put("content", content);
            record.put("ttl", number(field(body, "ttl"), 3600));
            record.put("prio", number(field(body, "prio"), 0));
            record.put("record_type", type);
            record.put("special_type", null);
            record.put("created_at", Instant.now().toString());
            record.put("updated_at", record.get("created_at"));
            records.put((Integer) record.get("id"), record);
            reply(ex, 201, wrap(record));
        } else if (id != null && method.equals("GET")) {
            reply(ex, 200, wrap(record));
        } else if (id != null && method.equals("PUT")) {
            for (String key : new String[] {"name", "content"}) {
                if (field(body, key) != null) record.put(key, field(body, key));
            }
            for (String key : new String[] {"ttl", "prio"}) {
                if (field(body, key) != null) record.put(key, number(field(body, key), 0));
            }
            record.put("updated_at", Instant.now().toString());
            reply(ex, 200, wrap(record));
        } else if (id != null && method.equals("DELETE")) {
            records.remove(id);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            reply(ex, 405, "{\"message\":\"Method not allowed\"}");
        }
    }

    /** A string or number value of the first of the keys found in the request JSON; null for a JSON null. */
    private static String field(String json, String... keys) {
        for (String key : keys) {
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+)").matcher(json);
            if (m.find()) return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
        }
        return null;
    }

    private static int number(String value, int fallback) {
        return value == null ? fallback : (int) Double.parseDouble(value);
    }

    private static String wrap(Map<String, Object> record) {
        List<String> parts = new ArrayList<>();
        record.forEach((k, v) -> parts.add("\"" + k + "\":" + (v instanceof String
                ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(v))));
        return "{\"record\":{" + String.join(",", parts) + "}}";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
