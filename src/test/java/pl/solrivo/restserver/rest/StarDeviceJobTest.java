/*
 * Checks the star-device parameters and the HA-engine backup of a fresh user's gateway. Parameters
 * read as DEVICE_NOT_FOUND until ownGateway and connectGateway give the user a device. Restoring
 * an unknown MAC answers 401 NOT_AUTHORIZED; once a backup exists, the restore returns its exact
 * body.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Star device parameters of the user's gateway, HA-engine backup and restore by the gateway (haidFilter). */
public class StarDeviceJobTest extends AccountJobSupport {

	@Test
	public void userAndGatewayReadTheParameters() throws Exception {
		String mac = randomMac();
		String username = newUser("star");
		login(username, PASSWORD);
		assertTrue(get("/hm/stardevice/params").body.contains("DEVICE_NOT_FOUND"));
		ownGateway(mac, userId(username));
		connectGateway(mac);
		assertTrue(call("POST", "/hm/stardevice/params", "text/plain", "{\"a\":1}".getBytes()).body.contains("SUCCESS"));
		// The posted text comes back as a JSON string with escaped quotes, the same by session and
		// by MAC.
		assertEquals("{\"status\":\"SUCCESS\",\"params\":\"{\\\"a\\\":1}\"}", get("/hm/stardevice/params").body);
		assertEquals("{\"status\":\"SUCCESS\",\"params\":\"{\\\"a\\\":1}\"}", get("/hm/stardevice/" + mac + "/params").body);
	}

	@Test
	public void haEngineBackupIsRestored() throws Exception {
		String mac = randomMac();
		Answer unknown = get("/hm/haengine/" + mac + "/restore");
		assertEquals(401, unknown.status);
		assertTrue(unknown.body.contains("NOT_AUTHORIZED"));
		ownGateway(mac, userId(newUser("hae")));
		connectGateway(mac);
		assertTrue(call("POST", "/hm/haengine/" + mac + "/backup", "text/plain", "backup-1".getBytes()).body.contains("SUCCESS"));
		Answer restored = get("/hm/haengine/" + mac + "/restore");
		assertEquals(200, restored.status);
		assertEquals("backup-1", restored.body);
	}
}
