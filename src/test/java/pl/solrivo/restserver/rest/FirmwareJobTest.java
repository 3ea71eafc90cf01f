/*
 * Checks the gdclient versions endpoint for an owned gateway before and after it connects, and
 * that only admin may refresh the versions cache.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LUA driver versions for a gateway model (stores the gateway's current version), cache refresh. */
public class FirmwareJobTest extends AccountJobSupport {

	@Test
	public void gatewayGetsVersionsAndStoresItsCurrentOne() throws Exception {
		String mac = randomMac();
		ownGateway(mac, userId(newUser("fw")));
		// Before connecting, the owned gateway's request is UNAUTHORIZED; after it connects,
		// current=7 is stored in lua_drivers_version.
		assertTrue(get("/hm/versions/gdclient?haid=" + mac + "&current=7").body.contains("UNAUTHORIZED"));
		connectGateway(mac);
		assertEquals("{\"status\":\"SUCCESS\",\"versions\":[{\"version\":\"2.0.0\"}]}", get("/hm/versions/gdclient?haid=" + mac + "&current=7").body);
		assertEquals(7, ((Number) sql("SELECT lua_drivers_version FROM gatewayclient WHERE mac = ?", mac)).intValue());
	}

	@Test
	public void adminRefreshesTheCache() throws Exception {
		// Without a login the refresh is refused with 403.
		assertEquals(403, get("/hm/versionsRefresh").status);
		login("admin", "admin123");
		assertTrue(get("/hm/versionsRefresh").body.contains("\"status\":\"SUCCESS\""));
	}
}
