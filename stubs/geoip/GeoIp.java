/*
 * Stand-in for the GeoIP look-up service (api.geoio.com, "q.php?qt=geoip&d=semi") that
 * GetBrowserLanguageServlet asks for the country of a public client address. It is not the real
 * service and holds no world database: it looks the address up in an in-memory table of CIDR
 * ranges (given on the command line or added through /ranges) and answers in the "semi" format,
 * seven ';'-separated fields whose seventh is the country code:
 *   ip;city;region;country name;latitude;longitude;CC
 * An address in no range answers the address alone (no country), so the servlet keeps its own.
 *
 * The servlet's address is fixed, so the program reaches this stand-in as its HTTP proxy (DB
 * parameters httpclient.proxy.address / httpclient.proxy.port, used by HttpClientFactory).
 * Every other request sent through it by HttpClientFactory clients (DnsimpleGate, the SMS gate,
 * ...) is forwarded unchanged to its own host, which must be this machine (loopback); others get 502.
 *
 *   GET  /q.php?key=..&qt=geoip&d=semi&q=IP        (directly or as proxy request to api.geoio.com)
 *   POST /ranges?cidr=203.0.113.0/24&country=DE[&name=Germany]   adds a range
 *
 * Run: java stubs/geoip/GeoIp.java PORT [CIDR=CC ...]   (JDK 17, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeoIp {
    private static final List<String[]> ranges = new CopyOnWriteArrayList<>(); // cidr, country code, country name
    private static final HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
    private static final Set<String> hopHeaders = Set.of("connection", "content-length", "expect", "host", "upgrade",
            "proxy-connection", "keep-alive", "transfer-encoding", "te", "trailer", "proxy-authorization");

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] p = args[i].split("=");
            ranges.add(new String[] {p[0], p[1].toUpperCase(), p[1].toUpperCase()});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", GeoIp::handle);
        server.start();
        System.out.println("GeoIP stand-in (and local forwarding proxy) listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri);
        if (uri.getHost() != null && !uri.getHost().equals("api.geoio.com")) {
            forward(ex, uri);
            return;
        }
        Map<String, String> q = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (uri.getPath().equals("/ranges") && ex.getRequestMethod().equals("POST")) {
            if (q.get("cidr") == null || q.get("country") == null || !q.get("cidr").contains("/")) {
                reply(ex, 400, "cidr and country are required");
                return;
            }
            ranges.add(new String[] {q.get("cidr"), q.get("country").toUpperCase(), q.getOrDefault("name", q.get("country").toUpperCase())});
            reply(ex, 201, "added " + q.get("cidr") + " " + q.get("country").toUpperCase());
        } else if (uri.getPath().equals("/q.php")) {
            String ip = q.get("q");
            if (ip == null || ip.isBlank() || !"geoip".equals(q.getOrDefault("qt", "geoip"))) {
                reply(ex, 400, "Error: invalid query");
                return;
            }
            for (String[] range : ranges) {
                if (contains(range[0], ip.trim())) {
                    reply(ex, 200, ip.trim() + ";;;" + range[2] + ";;;" + range[1]);
                    return;
                }
            }
            reply(ex, 200, ip.trim());
        } else {
            reply(ex, 404, "not found");
        }
    }

    private static boolean contains(String cidr, String ip) {
        try {
            String[] p = cidr.split("/");
            byte[] net = InetAddress.getByName(p[0]).getAddress();
            byte[] addr = InetAddress.getByName(ip).getAddress();
            if (net.length != addr.length) return false;
            int shift = net.length * 8 - Integer.parseInt(p[1]);
            return new BigInteger(1, net).shiftRight(shift).equals(new BigInteger(1, addr).shiftRight(shift));
        } catch (Exception e) {
            return false;
        }
    }

    /** Plain HTTP forwarding of a proxy request, to this machine only. */
    private static void forward(HttpExchange ex, URI uri) throws IOException {
        try {
            if (!InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                reply(ex, 502, "this stand-in forwards to this machine only: " + uri.getHost());
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(ex.getRequestMethod(),
                    body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            ex.getRequestHeaders().forEach((name, values) -> {
                if (!hopHeaders.contains(name.toLowerCase())) values.forEach(v -> request.header(name, v));
            });
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            response.headers().map().forEach((name, values) -> {
                if (!hopHeaders.contains(name.toLowerCase()) && !name.startsWith(":")) ex.getResponseHeaders().put(name, values);
            });
            byte[] b = response.body();
            ex.sendResponseHeaders(response.statusCode(), b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        } catch (InterruptedException | IOException e) {
            reply(ex, 502, "forwarding failed: " + e.getMessage());
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
