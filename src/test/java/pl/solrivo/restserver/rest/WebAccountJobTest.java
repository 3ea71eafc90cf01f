/*
 * Tests the web-account endpoints under /hm/stardevice/{mac}/webaccount for a device whose MAC
 * starts with 00:11:33. A device that the gateway server stub reports as a connected NAS creates,
 * lists, re-passwords and deletes its own account. A device that was never connected gets
 * UNAUTHORIZED on each call.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Web accounts a connected NAS star device (MAC prefix of lanDevice.nasMacPrefixes) makes for itself. */
public class WebAccountJobTest extends AccountJobSupport {

	/**
	 * Keeps the fixed 00:11:33 prefix and takes everything from the ninth character of randomMac()
	 * onward, so each call gives a fresh address under that prefix.
	 */
	private static String nasMac() {
		return "00:11:33" + randomMac().substring(8);
	}

	@Test
	public void deviceCreatesChangesAndDeletesItsWebAccount() throws Exception {
		String mac = nasMac();
		String username = unique("web");
		// The stub must report the MAC as a NAS (nas=true) before connectGateway, or the calls
		// below are refused like in deviceNotConnectedIsRefused.
		readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/connect?mac=" + mac + "&nas=true");
		connectGateway(mac);
		String base = "/hm/stardevice/" + mac + "/webaccount";
		// The weak password must be rejected before a valid one is accepted, and the listing must
		// then show exactly this one username.
		assertTrue(call("POST", base + "?username=" + username + "&password=weak", null, null).body.contains("INVALID_PASSWORD"));
		assertTrue(call("POST", base + "?username=" + username + "&password=Webpass123", null, null).body.contains("SUCCESS"));
		assertTrue(get(base).body.contains("\"accounts\":[\"" + username + "\"]"));
		assertTrue(call("PUT", base + "/" + username + "/changePassword?newPassword=Webpass456", null, null).body.contains("SUCCESS"));
		// Logging in with the new password proves that changePassword really replaced the stored
		// one.
		assertTrue(login(username, "Webpass456").body.contains("\"status\":\"OK\""));
		assertTrue(delete(base + "/" + username).body.contains("SUCCESS"));
		assertTrue(get(base).body.contains("\"accounts\":[]"));
	}

	@Test
	public void deviceNotConnectedIsRefused() throws Exception {
		String base = "/hm/stardevice/" + nasMac() + "/webaccount";
		// No stub connect is made here, so POST, GET and DELETE must each answer UNAUTHORIZED.
		assertTrue(call("POST", base + "?username=" + unique("web") + "&password=Webpass123", null, null).body.contains("UNAUTHORIZED"));
		assertTrue(get(base).body.contains("UNAUTHORIZED"));
		assertTrue(delete(base + "/nobody").body.contains("UNAUTHORIZED"));
	}
}
