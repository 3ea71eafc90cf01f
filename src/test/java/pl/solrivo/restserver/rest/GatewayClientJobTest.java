/*
 * Exercises the /hm/gc endpoints: listing, activation by code, removal and status for the
 * logged-in user, and the operations that require admin. Each test registers a user with newUser()
 * and builds a gateway or camera for it. Admin tests then log in as admin and act on that gateway
 * by id or MAC. Answers are checked through their status field and a few JSON fields, and removals
 * also through the database.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Gateway clients of a user, activated by code, and their administration. */
public class GatewayClientJobTest extends GatewayJobSupport {

	@Test
	public void listsGatewaysWithConfiguredCameras() throws Exception {
		newUser();
		String bare = gateway("00:11:22");
		String withCamera = camera();
		// a second camera on that gateway, a copy of the first
		sql("INSERT INTO landevice (landevice_id, added_date, configuration_status, deleted, mac, name, user_id, gateway_client_id, devicedesc_id, product_id, valid_to, ip_address, port, username, pass)"
				+ " SELECT NEXT VALUE FOR landevice_seq, NOW(), 'OK', 0, ?, 'second', user_id, gateway_client_id, devicedesc_id, product_id, valid_to, ip_address, port, username, pass FROM landevice WHERE mac = ?",
				newMac("00:02:D1"), withCamera);
		// Only gateways with configured cameras may be listed: the camera's gateway appears, the
		// bare gateway does not.
		Answer a = get("/hm/gc");
		assertTrue(a.body, a.body.contains(withCamera));
		// Splitting on gatewayClientId gives 2 pieces when the key occurs once, so the gateway
		// with two cameras is one entry, not one per camera.
		assertEquals(a.body, 2, a.body.split("gatewayClientId").length);
		assertFalse(a.body, a.body.contains(bare));
	}

	@Test
	public void activatesGatewayByCodeAndRefusesWrongCode() throws Exception {
		newUser();
		String mac = newMac("00:11:22");
		stub("connect?mac=" + mac);
		// The activation code of an announced MAC must activate it and echo that MAC; a malformed
		// code answers INCORRECTCODE.
		Answer a = get("/hm/gc/activate?code=" + code(mac));
		assertStatus("SUCCESS", a);
		assertEquals(mac, field(a.body, "mac"));
		assertStatus("INCORRECTCODE", get("/hm/gc/activate?code=zzzz-zzzz-zzzz"));
	}

	@Test
	public void removesGatewayWithItsCameras() throws Exception {
		newUser();
		String mac = camera();
		int gcId = gcId(mac);
		// Deleting the gateway also soft-deletes its cameras, so no live landevice row with the
		// camera MAC remains.
		assertStatus("OK", delete("/hm/gc/" + gcId));
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM landevice WHERE mac = ? AND deleted = 0", mac)).longValue());
	}

	@Test
	public void removesGatewayWithoutCameras() throws Exception {
		newUser();
		String mac = newMac("00:11:22");
		stub("connect?mac=" + mac);
		assertStatus("SUCCESS", get("/hm/gc/activate?code=" + code(mac)));
		// A gateway activated by code without any camera can be removed too, leaving no live
		// gatewayclient row.
		assertStatus("OK", delete("/hm/gc/" + gcId(mac)));
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM gatewayclient WHERE mac = ? AND deleted = 0", mac)).longValue());
	}

	@Test
	public void answersGatewayStatus() throws Exception {
		newUser();
		Answer a = get("/hm/gc/" + gcId(gateway("00:11:22")));
		assertStatus("OK", a);
		assertTrue(a.body, a.body.contains("\"status\":\"CONNECTED\""));
	}

	@Test
	public void logsIceStatus() throws Exception {
		newUser();
		int gcId = gcId(gateway("00:11:22"));
		Answer a = get("/hm/gc/" + gcId + "/icestatus?status=true&icetype=STUN");
		assertEquals(200, a.status);
		assertEquals("", a.body);
	}

	@Test
	public void relaysDataToCameraAsAdmin() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		login("admin", "admin123");
		// The admin relays a GET to a LAN address through the gateway; the relayed answer must
		// contain 1.0.0.
		Answer a = postJson("/hm/gc/sendData", "{\"mac\":\"" + mac + "\",\"method\":\"GET\","
				+ "\"url\":\"http://192.168.1.101/cgi-bin/admin/getparam.cgi?system_info_firmwareversion\"}");
		assertStatus("OK", a);
		assertTrue(a.body, a.body.contains("1.0.0"));
	}

	@Test
	public void updatesGatewayFirmwareRecordAsAdmin() throws Exception {
		newUser();
		int gcId = gcId(gateway("00:11:22"));
		login("admin", "admin123");
		// updateFirmware answers SAVED, unlike the OK of the other admin operations.
		assertStatus("SAVED", get("/hm/gc/updateFirmware/" + gcId));
	}

	@Test
	public void upgradesGatewayClientAsAdmin() throws Exception {
		newUser();
		int gcId = gcId(gateway("00:11:22"));
		login("admin", "admin123");
		assertStatus("OK", get("/hm/gc/upgradeGatewayClient/" + gcId));
	}

	@Test
	public void restartsGatewayAsAdmin() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		login("admin", "admin123");
		assertStatus("OK", get("/hm/gc/restartGatewayClient/" + mac));
		// A MAC that never connected makes the restart answer FAILED_GCDISCONNECTED.
		assertStatus("FAILED_GCDISCONNECTED", get("/hm/gc/restartGatewayClient/" + newMac("00:11:22")));
	}

	@Test
	public void answersPublicIpAsAdmin() throws Exception {
		newUser();
		int gcId = gcId(gateway("00:11:22"));
		login("admin", "admin123");
		Answer a = get("/hm/gc/getPublicIP/" + gcId);
		assertEquals(a.body, "127.0.0.1", field(a.body, "publicIp"));
	}

	@Test
	public void executesScriptOnGatewayAsAdmin() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		login("admin", "admin123");
		Answer a = get("/hm/gc/executeScript/" + mac + "/ls");
		assertStatus("OK", a);
		assertTrue(a.body, a.body.contains("executed: ls"));
	}

	@Test
	public void answersCommServerToAdminOnly() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		// A plain user gets 204, while admin gets an address containing GDSERVER_PORT.
		assertEquals(204, get("/hm/gc/" + mac + "/commServer").status);
		login("admin", "admin123");
		Answer a = get("/hm/gc/" + mac + "/commServer");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains(":" + GDSERVER_PORT));
	}

	@Test
	public void listsBlockedGatewaysToAdminOnly() throws Exception {
		String mac = newMac("00:11:22");
		stub("block?mac=" + mac);
		newUser();
		// A plain user is refused with NOT_AUTHORIZED in the body rather than by HTTP status.
		assertTrue(get("/hm/gc/blocked").body.contains("NOT_AUTHORIZED"));
		login("admin", "admin123");
		Answer a = get("/hm/gc/blocked");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains(mac));
	}

	@Test
	public void unblocksGatewayAsAdmin() throws Exception {
		String mac = newMac("00:11:22");
		stub("block?mac=" + mac);
		login("admin", "admin123");
		assertStatus("SUCCESS", postJson("/hm/gc/" + mac + "/unblock", ""));
		Answer again = postJson("/hm/gc/" + mac + "/unblock", "");
		// A second unblock finds nothing blocked and answers NO_DEVICES_BLOCKED.
		assertEquals(again.body, "NO_DEVICES_BLOCKED", field(again.body, "errorCode"));
	}
}
