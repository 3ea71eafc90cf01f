/*
 * Exercises the rssi, processDevices, sessions and pm test endpoints with freshly registered users
 * and gateways owned through direct inserts.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The test and debug endpoints. */
public class DebugJobTest extends AccountJobSupport {

	@Test
	public void rssiOfTheUsersDevice() throws Exception {
		String username = newUser("rssi");
		String mac = randomMac();
		int device = ownGateway(mac, userId(username));
		// Clearing devicedesc_id leaves the device without a driver, which the second rssi status
		// depends on.
		sql("UPDATE landevice SET devicedesc_id = NULL WHERE landevice_id = ?", device);
		try {
			login(username, PASSWORD);
			// Statuses in order: gateway not connected, connected but no driver, and id 1, which
			// is not this user's device, not found.
			assertEquals("Rssi [status=FAILED_DEVICEDISCONNECTED, rssi=null]", get("/hm/rssi/" + device).body);
			connectGateway(mac);
			assertEquals("Rssi [status=FAILED_DRIVERNOTFOUND, rssi=null]", get("/hm/rssi/" + device).body);
			assertEquals("Rssi [status=FAILED_DEVICENOTFOUND, rssi=null]", get("/hm/rssi/1").body);
		} finally {
			// a device without driver stops the device maintenance of the other tests
			sql("UPDATE landevice SET deleted = 1 WHERE landevice_id = ?", device);
		}
	}

	@Test
	public void processDevicesMailsTheValidityEndingSoon() throws Exception {
		String username = newUser("exp");
		int device = ownGateway(randomMac(), userId(username));
		// valid_to a week ahead puts the device in the window processDevices mails about; the mail
		// is then read from the messages API for the user's address.
		sql("UPDATE landevice SET valid_to = DATE_ADD(CURDATE(), INTERVAL 7 DAY) WHERE landevice_id = ?", device);
		assertEquals(200, get("/hm/test/processDevices").status);
		String mail = readUrl("http://127.0.0.1:8099/api/user/" + username + "@example.com/messages");
		assertTrue(mail, mail.contains("Validity ends soon"));
	}

	@Test
	public void sessionsAndPmTestAnswerOk() throws Exception {
		assertEquals("ok", get("/hm/sessions").body);
		assertEquals("ok", get("/hm/pm/test").body);
	}
}
