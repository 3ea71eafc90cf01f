package pl.solrivo.restserver.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Base of the job tests: the program as its users run it (web.xml, the Spring context, MariaDB with
 * schema.sql in the database restserver_test, the stand-ins of stubs/ and a gateway-device server
 * stand-in of its own), started once for all test classes of the run, on port 18080 (or -Dtest.port=N:
 * the database is then restserver_test_N, so that two runs on one machine keep apart).
 */
public abstract class RunningProgramInternal {

	public static final int PORT = Integer.getInteger("test.port", 18080);
	public static final int GDSERVER_PORT = PORT + 9;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static final String DATABASE = PORT == 18080 ? "restserver_test" : "restserver_test_" + PORT;
	public static final String GATEWAY_MAC = "00:11:22:AA:BB:CC";

	private static Server server;
	private static WebAppContext webApp;

	/** cookies of the client, one session per test class unless a test logs out */
	protected CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	@BeforeClass
	public static synchronized void startProgram() throws Exception {
		if (server != null) {
			return;
		}
		String schema = new String(Files.readAllBytes(new File("schema.sql").toPath()), StandardCharsets.UTF_8);
		Process mysql = new ProcessBuilder("mysql", "-h127.0.0.1", "-uroot").redirectErrorStream(true).start();
		try (OutputStream in = mysql.getOutputStream()) {
			in.write(("DROP DATABASE IF EXISTS " + DATABASE + ";\n" + schema.replaceAll("\\brestserver\\b", DATABASE)).getBytes(StandardCharsets.UTF_8));
		}
		if (mysql.waitFor() != 0) {
			throw new IllegalStateException("schema.sql failed: " + new String(readAll(mysql.getInputStream()), StandardCharsets.UTF_8));
		}
		new ProcessBuilder("bash", "stubs/start-stubs.sh").inheritIO().start().waitFor();
		String tunnelPort = String.valueOf(4400 + PORT % 100);
		Process gdserver = new ProcessBuilder("python3", "stubs/gdserver/gdserver_stub.py", String.valueOf(GDSERVER_PORT), "--program", BASE, "--gateway", GATEWAY_MAC, "--tunnel", tunnelPort)
				.redirectErrorStream(true).redirectOutput(new File("target/gdserver-test.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(gdserver::destroy)); // its cameras' state ends with the run
		sql("UPDATE parameter SET value = ? WHERE code = 'gdserver.addresses'", "http://127.0.0.1:" + GDSERVER_PORT);

		System.setProperty("jdbc.url", jdbcUrl());
		System.setProperty("cluster.restPort", String.valueOf(PORT));
		System.setProperty("lanDevice.serverUrl", BASE);
		System.setProperty("hazelcast.port", String.valueOf(5800 + PORT % 100));
		System.setProperty("UDPNotificationServer.listenPort", String.valueOf(4300 + PORT % 100));
		System.setProperty("GDTServer.port", tunnelPort);
		server = new Server(PORT);
		webApp = new WebAppContext("src/main/webapp", "/");
		webApp.setParentLoaderPriority(true);
		// JSP pages (jsp/*.jsp): what Jetty's Jasper initializer sets up when the web application is scanned
		javax.servlet.jsp.JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
		webApp.setAttribute(org.apache.tomcat.InstanceManager.class.getName(), new org.apache.tomcat.SimpleInstanceManager());
		server.setHandler(webApp);
		server.start();
		if (webApp.getUnavailableException() != null) {
			throw new IllegalStateException(webApp.getUnavailableException());
		}
	}

	protected static String jdbcUrl() {
		return "jdbc:mysql://127.0.0.1:3306/" + DATABASE + "?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC";
	}

	protected static WebApplicationContext context() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webApp.getServletContext());
	}

	/** runs one statement on the test database, values as parameters; answers the first column of the first row of a query */
	protected static Object sql(String statement, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl(), "root", "");
				PreparedStatement ps = connection.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				return rs.next() ? rs.getObject(1) : null;
			}
			return ps.getUpdateCount();
		}
	}

	/** an HTTP answer: status and body */
	public static class Answer {
		public final int status;
		public final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	protected Answer call(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		String cookie = cookieHeader();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		java.util.List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			// HttpURLConnection lists the values of a header last first: the last one set must win
			for (int i = setCookies.size() - 1; i >= 0; i--) {
				if (!setCookies.get(i).trim().isEmpty()) {
					cookies.getCookieStore().add(null, java.net.HttpCookie.parse(setCookies.get(i)).get(0));
				}
			}
		}
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return new Answer(status, in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
	}

	private String cookieHeader() {
		StringBuilder header = new StringBuilder();
		for (java.net.HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			header.append(header.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
		}
		return header.length() == 0 ? null : header.toString();
	}

	protected Answer get(String path) throws IOException {
		return call("GET", path, null, null);
	}

	protected Answer delete(String path) throws IOException {
		return call("DELETE", path, null, null);
	}

	protected Answer postJson(String path, String json) throws IOException {
		return call("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	protected Answer putJson(String path, String json) throws IOException {
		return call("PUT", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	/** logs in through GET /hm/user/log as a seeded user: admin/admin123, anna/anna1234, integration/integration1 */
	protected Answer login(String username, String password) throws IOException {
		cookies.getCookieStore().removeAll();
		return get("/hm/user/log?usr=" + username + "&pass=" + password + "&rm=false");
	}

	/** the body of a GET of any address, for the stand-ins' own answers */
	protected static String readUrl(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
