package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.restserver.test.RunningProgramInternal;

/**
 * Data of the account, device and notification job tests: users of their own (registered through
 * the program as the integration user), gateways of their own connected through the gateway-device
 * stand-in, and the gateway-client / LAN-device rows that make a user the owner of a gateway.
 */
public abstract class AccountJobSupport extends RunningProgramInternal {

	protected static final String PASSWORD = "Passw0rd1";

	protected static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	protected static String randomMac() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return String.format("00:11:22:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256));
	}

	/** registers a new active user through POST /hm/user/register as the integration user and answers its name */
	protected String newUser(String prefix) throws Exception {
		String username = unique(prefix);
		login("integration", "integration1");
		Answer answer = postJson("/hm/user/register", "{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD
				+ "\",\"email\":\"" + username + "@example.com\",\"firstname\":\"F\",\"lastname\":\"L\",\"address\":\"A 1\","
				+ "\"town\":\"T\",\"zipCode\":\"00-001\",\"country\":\"PL\",\"language\":\"en\"}");
		assertTrue(answer.toString(), answer.body.contains("\"status\":\"OK\""));
		cookies.getCookieStore().removeAll();
		return username;
	}

	protected static int userId(String username) throws Exception {
		return ((Number) sql("SELECT id FROM user WHERE username = ? AND deleted = 0", username)).intValue();
	}

	/** the gateway connects to the gateway-device stand-in, which tells the program (public IP 127.0.0.1) */
	protected static void connectGateway(String mac) throws Exception {
		readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/connect?mac=" + mac);
		GatewayDeviceConnectionService connection = context().getBean(GatewayDeviceConnectionService.class);
		for (int i = 0; i < 50 && connection.findById(mac) == null; i++) {
			Thread.sleep(100);
		}
	}

	/** makes the user the owner of the gateway (a gateway client) and of a NAS LAN device with the same MAC; answers the LAN device id */
	protected static int ownGateway(String mac, int userId) throws Exception {
		int id = 700000 + ThreadLocalRandom.current().nextInt(200000);
		sql("INSERT INTO gatewayclient (gateway_client_id, activation_date, deleted, device_type, force_reboot, mac, name, serial_number, user_id)"
				+ " VALUES (?, NOW(), 0, 0, 0, ?, 'gw', ?, ?)", id, mac, "SN" + id, userId);
		sql("INSERT INTO landevice (landevice_id, added_date, deleted, mac, name, user_id, gateway_client_id, product_id, devicedesc_id)"
				+ " VALUES (?, NOW(), 0, ?, 'home', ?, ?, 1, 6)", id, mac, userId, id);
		return id;
	}
}
