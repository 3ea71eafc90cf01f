/*
 * Calls the recommendations endpoint through HttpURLConnection, which lets each call set its own
 * User-Agent.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Recommendations of the CRM stand-in for the user's device, only for the home app and not too often. */
public class CrmJobTest extends AccountJobSupport {

	private String recommendations(String userAgent, int device, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/hm/crm/recommendations?ldId=" + device).openConnection();
		c.setRequestProperty("User-Agent", userAgent);
		// Copies each cookie from the store, the login session included, as its own Cookie header.
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			c.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
		}
		assertEquals(status, c.getResponseCode());
		// The body is read only for 200; getInputStream throws on error statuses, so those return
		// null.
		return status == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
	}

	@Test
	public void homeAppGetsTheRecommendationsOnceAMinute() throws Exception {
		String mac = randomMac();
		String username = newUser("crm");
		int device = ownGateway(mac, userId(username));
		login(username, PASSWORD);
		// A non-app agent gets 401; the first app call returns an empty list keyed by the gateway
		// MAC, and an immediate second call is throttled with 429.
		recommendations("curl/8", device, 401);
		assertEquals("{\"haid\":\"" + mac + "\",\"recommendations\":[]}", recommendations("Home/1.2.3", device, 200));
		recommendations("Home/1.2.3", device, 429);
	}
}
