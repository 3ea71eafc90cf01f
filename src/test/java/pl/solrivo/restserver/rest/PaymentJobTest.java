package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extending a device's validity after a payment is refused to users and to unpaid transactions; the integration user extends any user's device, booked for its owner. */
public class PaymentJobTest extends AccountJobSupport {

	private static final String PAID = "{\"amount\":49.0,\"currency\":\"CHF\",\"gateway\":\"datatrans\",\"referenceNr\":\"R1\",\"paymentType\":\"card\"}";

	@Test
	public void extendValidityIsRefusedWithoutIntegrationRoleOrValidTransactionAndBookedForTheOwner() throws Exception {
		String username = newUser("pay");
		int device = ownGateway(randomMac(), userId(username));
		login(username, PASSWORD);
		assertEquals(204, postJson("/hm/ld/" + device + "/extendValidity", PAID).status);
		login("integration", "integration1");
		assertTrue(postJson("/hm/ld/" + device + "/extendValidity", "{\"currency\":\"CHF\"}").body.contains("FAILED_INVALID"));
		assertTrue(postJson("/hm/ld/" + device + "/extendValidity", PAID).body.contains("\"status\":\"SUCCESS\""));
		assertEquals("PREMIUM", sql("SELECT code FROM product p JOIN landevice l ON l.product_id = p.product_id WHERE l.landevice_id = ?", device));
		assertEquals(userId(username), ((Number) sql("SELECT user_id FROM transaction WHERE landevice_id = ?", device)).intValue());
	}
}
