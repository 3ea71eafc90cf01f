package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.solrivo.codegenerator.GCActivationCodeGenerator;
import pl.solrivo.restserver.test.RunningProgramInternal;

/** Data the gateway, camera and cluster job tests make: users, gateways through the gateway-device stand-in, cameras. */
public abstract class GatewayJobSupport extends RunningProgramInternal {

	private static final AtomicInteger macs = new AtomicInteger(0x100);

	/** a new user with anna's password, logged in; answers its name (e-mail: name@example.org) */
	protected String newUser() throws Exception {
		String name = "u" + macs.incrementAndGet() + "x" + System.nanoTime() % 100000;
		sql("INSERT INTO user (id, username, email, firstname, lastname, password, password_salt, password_creation_date, added_date, deleted, mailing, language, product_id) "
				+ "SELECT NEXT VALUE FOR user_seq, ?, ?, firstname, lastname, password, password_salt, NOW(), NOW(), 0, 0, 'en', product_id FROM user WHERE id = 2",
				name, name + "@example.org");
		assertTrue(login(name, "anna1234").body.contains("\"status\":\"OK\""));
		return name;
	}

	protected static String newMac(String prefix) {
		int n = macs.incrementAndGet();
		return String.format("%s:%02X:%02X:%02X", prefix, (n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF);
	}

	/** a control path of the gateway-device stand-in, e.g. connect?mac=.. */
	protected static String stub(String path) throws IOException {
		return readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/" + path);
	}

	/** the activation code of a MAC address (check sum: sum of its bytes modulo 256) */
	protected static String code(String mac) {
		int sum = 0;
		for (String b : mac.split(":")) {
			sum += Integer.parseInt(b, 16);
		}
		return new GCActivationCodeGenerator().generateCode(mac, String.valueOf(sum & 0xFF));
	}

	/** connects a gateway with a MAC of that prefix and activates it for the logged-in user; answers its MAC */
	protected String gateway(String prefix) throws Exception {
		String mac = newMac(prefix);
		stub("connect?mac=" + mac);
		Answer a = get("/hm/gc/activate?code=" + code(mac));
		assertTrue(a.body, a.body.contains("\"status\":\"SUCCESS\""));
		return mac;
	}

	/** registers a Vivotek camera with the gateway built in (the stand-in plays it) for the logged-in user; answers its MAC */
	protected String camera() throws Exception {
		String mac = newMac("00:02:D1");
		stub("connect?mac=" + mac);
		Answer a = get("/hm/device/registerCamera?code=" + code(mac) + "&trial=false");
		assertTrue(a.body, a.body.contains("\"cameraActivationStatus\":\"OK\""));
		return mac;
	}

	protected static int gcId(String mac) throws Exception {
		return ((Number) sql("SELECT gateway_client_id FROM gatewayclient WHERE mac = ? AND deleted = 0", mac)).intValue();
	}

	protected static int ldId(String mac) throws Exception {
		return ((Number) sql("SELECT landevice_id FROM landevice WHERE mac = ? AND deleted = 0", mac)).intValue();
	}

	/** the first value of a JSON field in a body */
	protected static String field(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(body);
		assertTrue(name + " in " + body, m.find());
		return m.group(1);
	}

	protected void assertStatus(String status, Answer answer) {
		assertEquals(answer.body, 200, answer.status);
		assertEquals(answer.body, status, field(answer.body, "status"));
	}
}
