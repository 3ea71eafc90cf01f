/*
 * Drives the dyndns endpoints through a full cycle for a random gateway: the name is free, is set,
 * reads back, becomes taken and appears in the stub's state, then is cleared and free again.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A dynamic DNS name for a connected gateway, registered on the gateway-device server. */
public class DynDnsJobTest extends AccountJobSupport {

	@Test
	public void connectedGatewaySetsAndReadsItsName() throws Exception {
		String mac = randomMac();
		String name = unique("home");
		connectGateway(mac);
		assertTrue(get("/hm/dyndns/verify?name=" + name).body.contains("\"available\":true"));
		// The malformed name bad_name! is answered with available false, not with an error.
		assertTrue(get("/hm/dyndns/verify?name=bad_name!").body.contains("\"available\":false"));
		assertTrue(postJson("/hm/dyndns/set", "{\"haId\":\"" + mac + "\",\"name\":\"" + name + "\",\"enabled\":true}").body.contains("SUCCESS"));
		assertTrue(get("/hm/dyndns?haId=" + mac).body.contains("\"dynDNS\":{\"name\":\"" + name + "\",\"enabled\":true}"));
		assertTrue(get("/hm/dyndns/verify?name=" + name).body.contains("\"available\":false"));
		// The stub's state must list the name under the dyn.localhost domain.
		String records = readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/state");
		assertTrue(records, records.contains(name + ".dyn.localhost"));
		// a blank name with enabled false removes the name
		assertTrue(postJson("/hm/dyndns/set", "{\"haId\":\"" + mac + "\",\"name\":\"\",\"enabled\":false}").body.contains("SUCCESS"));
		assertTrue(get("/hm/dyndns/verify?name=" + name).body.contains("\"available\":true"));
	}

	@Test
	public void gatewayNotConnectedIsRefused() throws Exception {
		// Nothing connects this random MAC, so setting a name answers errorCode ERROR; an empty
		// haId answers NO_HAID.
		assertTrue(postJson("/hm/dyndns/set", "{\"haId\":\"" + randomMac() + "\",\"name\":\"" + unique("x") + "\",\"enabled\":true}").body.contains("\"errorCode\":\"ERROR\""));
		assertTrue(get("/hm/dyndns?haId=").body.contains("NO_HAID"));
	}
}
