package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job R61: extending a device's validity after a payment is refused to users and to unpaid or foreign devices. */
public class PaymentJobTest extends AccountJobSupport {

	private static final String PAID = "{\"amount\":49.0,\"currency\":\"CHF\",\"gateway\":\"datatrans\",\"referenceNr\":\"R1\",\"paymentType\":\"card\"}";

	@Test
	public void extendValidityIsRefusedWithoutIntegrationRoleOrValidTransaction() throws Exception {
		String username = newUser("pay");
		int device = ownGateway(randomMac(), userId(username));
		login(username, PASSWORD);
		assertEquals(204, postJson("/hm/ld/" + device + "/extendValidity", PAID).status);
		login("integration", "integration1");
		assertTrue(postJson("/hm/ld/" + device + "/extendValidity", "{\"currency\":\"CHF\"}").body.contains("FAILED_INVALID"));
		assertTrue(postJson("/hm/ld/" + device + "/extendValidity", PAID).body.contains("\"status\":\"ERROR\""));
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM transaction WHERE landevice_id = ?", device)).longValue());
	}
}
