/*
 * Generates statistics by type as admin: before login the call is NOT_AUTHORIZED, an unknown type
 * answers INVALID_TYPE, and day must fill dailyreport.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Daily, weekly (mailed to statistics.weekly.recipients) and connected-device statistics, admin only. */
public class StatisticsJobTest extends AccountJobSupport {

	@Test
	public void adminGeneratesStatistics() throws Exception {
		assertTrue(get("/hm/stats/generate?type=day").body.contains("NOT_AUTHORIZED"));
		login("admin", "admin123");
		assertTrue(get("/hm/stats/generate?type=bogus").body.contains("INVALID_TYPE"));
		assertTrue(get("/hm/stats/generate?type=day").body.contains("SUCCESS"));
		assertTrue(((Number) sql("SELECT COUNT(*) FROM dailyreport")).intValue() > 0);
		assertTrue(get("/hm/stats/generate?type=device_connected").body.contains("SUCCESS"));
		assertTrue(get("/hm/stats/generate?type=week").body.contains("SUCCESS"));
		String mail = "";
		// Polls the recipient's mailbox up to 50 times 100 ms, about 5 s, until the weekly mail
		// arrives.
		for (int i = 0; i < 50 && !mail.contains("Weekly statistics"); i++) {
			Thread.sleep(100);
			mail = readUrl("http://127.0.0.1:8099/api/user/stats@example.com/messages");
		}
		assertTrue(mail, mail.contains("Weekly statistics"));
	}
}
