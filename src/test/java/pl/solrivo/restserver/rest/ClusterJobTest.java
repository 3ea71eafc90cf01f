/*
 * Calls the /gd endpoints over HTTP with the test helpers and verifies both the JSON answers and
 * the database rows they change. Most tests first create a user and a gateway or camera so the MAC
 * in the path is known to the program; the shared-cache tests need no such setup. Background
 * handling is awaited by polling the database every 250 ms for at most 20 tries, about five
 * seconds.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Callbacks of the gateway-device server under /gd. */
public class ClusterJobTest extends GatewayJobSupport {

	@Test
	public void takesUpnpStatusAsQuery() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		// The same upnpStatus endpoint takes its fields as query parameters here and as a JSON
		// body below; the distinct ports 8123 and 8124 show which request wrote the column.
		assertStatus("SUCCESS", get("/gd/" + mac + "/upnpStatus?state=Works&upnpPort=8123&statusCode=0&reason=Success&publicIp=127.0.0.1"));
		assertEquals(8123, ((Number) sql("SELECT upnp_port FROM gatewayclient WHERE mac = ?", mac)).intValue());
	}

	@Test
	public void takesUpnpStatusAsJson() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		assertStatus("SUCCESS", postJson("/gd/" + mac + "/upnpStatus",
				"{\"state\":\"Works\",\"upnpPort\":8124,\"statusCode\":0,\"reason\":\"Success\",\"publicIp\":\"127.0.0.1\"}"));
		assertEquals(8124, ((Number) sql("SELECT upnp_port FROM gatewayclient WHERE mac = ?", mac)).intValue());
	}

	@Test
	public void answersWhetherGatewayIsRegistered() throws Exception {
		newUser();
		// A MAC from gateway() must read as registered and a fresh newMac() one as not; the field
		// is compared as the string "true" or "false".
		assertEquals("true", field(get("/gd/" + gateway("00:11:22") + "/registered").body, "registered"));
		assertEquals("false", field(get("/gd/" + newMac("00:11:22") + "/registered").body, "registered"));
	}

	@Test
	public void answersGatewayIds() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		// The ids answer must contain a one-element JSON array holding exactly this gateway's
		// client id.
		assertTrue(get("/gd/" + mac + "/ids").body.contains("[" + gcId(mac) + "]"));
	}

	@Test
	public void verifiesHttpProxyForUsersCamera() throws Exception {
		newUser();
		String mac = camera();
		Answer a = get("/gd/ld/verifyproxy?deviceId=" + mac + "&gcId=" + gcId(mac) + "&ldId=" + ldId(mac));
		assertEquals(a.body, "SUCCESS", field(a.body, "verificationStatus"));
		assertEquals(a.body, "127.0.0.1", field(a.body, "address"));
	}

	@Test
	public void answersPairingOfCamera() throws Exception {
		String user = newUser();
		Answer a = get("/gd/restproxy/getpairing?mac=" + camera());
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains(user + "@example.org"));
	}

	@Test
	public void cancelsPairingOfCamera() throws Exception {
		String user = newUser();
		String mac = camera();
		// Cancelling with an email that is not the owner's answers ERROR; with the owner's email
		// no live landevice row for that MAC remains.
		assertStatus("ERROR", get("/gd/restproxy/cancelpairing?mac=" + mac + "&email=nobody@example.org"));
		assertStatus("SUCCESS", get("/gd/restproxy/cancelpairing?mac=" + mac + "&email=" + user + "@example.org"));
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM landevice WHERE mac = ? AND deleted = 0", mac)).longValue());
	}

	@Test
	public void takesBatchOfConnectedLogsUpnpAndDisconnected() throws Exception {
		newUser();
		String mac = gateway("00:11:22");
		stub("connect?mac=" + mac); // now as a registered gateway
		// Waits until a session row with a server_url exists; the assertion after the loop fails
		// if it never appears.
		for (int i = 0; i < 20 && sql("SELECT server_url FROM gatewayclientsession WHERE mac = ?", mac) == null; i++) {
			Thread.sleep(250); // CONNECTED from the stand-in is handled in the background
		}
		assertNotNull(sql("SELECT server_url FROM gatewayclientsession WHERE mac = ?", mac));
		// Both payloads travel as JSON strings inside the batch's VALUE params, so their quotes
		// are escaped twice: once for the Java literal and once for the outer JSON.
		String logs = "[{\\\"loggerName\\\":\\\"gdclient\\\",\\\"logLevel\\\":600,\\\"message\\\":\\\"batch log\\\",\\\"timestampSec\\\":1700000000,\\\"timestampUSec\\\":0}]";
		String upnp = "{\\\"state\\\":\\\"Works\\\",\\\"upnpPort\\\":8125,\\\"statusCode\\\":0,\\\"reason\\\":\\\"Success\\\",\\\"publicIp\\\":\\\"127.0.0.1\\\"}";
		assertStatus("SUCCESS", postJson("/gd/batch", "{\"messages\":["
				+ "{\"type\":\"LOGS\",\"mac\":\"" + mac + "\",\"params\":{\"VALUE\":\"" + logs + "\"}},"
				+ "{\"type\":\"UPNP_STATUS\",\"mac\":\"" + mac + "\",\"params\":{\"VALUE\":\"" + upnp + "\"}},"
				+ "{\"type\":\"DISCONNECTED\",\"mac\":\"" + mac + "\",\"params\":{\"PUBLIC_IP_ADDRESS\":\"127.0.0.1\",\"REASON\":\"test\",\"REST_URL\":\"http://127.0.0.1:" + GDSERVER_PORT + "\"}}],"
				+ "\"devices\":{}}"));
		for (int i = 0; i < 20 && sql("SELECT log_level FROM debuglog WHERE mac = ?", mac) == null; i++) {
			Thread.sleep(250);
		}
		// The test expects logLevel 600 stored as INFO, port 8125 from the UPNP_STATUS message,
		// and a disconnected_date set by DISCONNECTED.
		assertEquals("INFO", sql("SELECT log_level FROM debuglog WHERE mac = ?", mac));
		assertEquals(8125, ((Number) sql("SELECT upnp_port FROM gatewayclient WHERE mac = ?", mac)).intValue());
		assertNotNull(sql("SELECT disconnected_date FROM gatewayclient WHERE mac = ?", mac));
	}

	@Test
	public void countsSharedCacheEntries() throws Exception {
		Answer a = get("/gd/sharedcache/loginAttempts/count");
		assertStatus("SUCCESS", a);
		// Only checks that count parses as an integer; a non-numeric value throws
		// NumberFormatException and fails the test.
		assertNotNull(Integer.valueOf(field(a.body, "count")));
	}

	@Test
	public void listsSharedCacheKeys() throws Exception {
		login("anna", "anna1234");
		// Logging in first creates a Shiro session, so the active-session cache has at least one
		// key and the keys array is not empty.
		Answer a = get("/gd/sharedcache/shiro-activeSessionCache/keys");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains("\"keys\":[\""));
	}

	@Test
	public void describesSharedCache() throws Exception {
		Answer a = get("/gd/sharedcache/info");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains("\"members\""));
	}
}
