package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A parameter for a logged-in user, and the messages for an app version (its version check is VersionJobTest). */
public class ParameterJobTest extends AccountJobSupport {

	@Test
	public void parameterOnlyForLoggedInUserAndKnownName() throws Exception {
		assertEquals(204, get("/hm/param/get?name=theme.name").status);
		login(newUser("par"), PASSWORD);
		assertEquals("{\"value\":\"default\"}", get("/hm/param/get?name=theme.name").body);
		assertEquals(204, get("/hm/param/get?name=no.such.name").status);
	}

	@Test
	public void messagesForLanguageAndPlatform() throws Exception {
		assertTrue(get("/hm/messages?version=1.0&lang=en&platform=android").body.contains("\"title\":\"Welcome\""));
		assertEquals("[]", get("/hm/messages?version=1.0&lang=xx&platform=android").body);
	}
}
