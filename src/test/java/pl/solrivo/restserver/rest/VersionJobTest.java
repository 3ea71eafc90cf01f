/*
 * Checks that GET /hm/version on the running program answers 200 with a JSON body holding
 * "version":"3.8.5", and prints the body if the match fails.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.solrivo.restserver.test.RunningProgramInternal;

public class VersionJobTest extends RunningProgramInternal {

	@Test
	public void versionIsReadFromTheManifest() throws Exception {
		Answer answer = get("/hm/version");
		assertEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("\"version\":\"3.8.5\""));
	}
}
