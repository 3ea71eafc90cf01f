/*
 * Exercises the camera endpoints under /hm/ld and /hm/gc/{id}/ld end to end, with results checked
 * against the JSON answers and the database. Each test first makes a fresh logged-in user with
 * newUser(), then gets a device in one of two ways: camera() registers one with the 00:02:D1
 * prefix, and gateway(prefix) activates a gateway. The database ids are then read back with ldId
 * or gcId. Answers are checked with field and assertStatus, and tables such as landevice and
 * landeviceparam are read directly. Admin-only calls log in as admin after the user has registered
 * the device.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Cameras found behind a gateway, set up through the drivers (the stand-in plays them), shared, streamed. */
public class LanDeviceJobTest extends GatewayJobSupport {

	private static final String VIVOTEK = "00:02:D1:00:00:01"; // a camera behind every stand-in gateway, 192.168.1.101

	@Test
	public void listsCamerasOfUser() throws Exception {
		newUser();
		String mac = camera();
		// The class=camera filter must still list the MAC that camera() just registered for this
		// user.
		Answer a = get("/hm/ld?class=camera");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains(mac));
	}

	@Test
	public void answersOneCamera() throws Exception {
		newUser();
		String mac = camera();
		assertEquals(mac, field(get("/hm/ld/" + ldId(mac)).body, "mac"));
		// Adding 100000 to a real id gives an id no camera has here; the endpoint answers 204 No
		// Content rather than an error body.
		assertEquals(204, get("/hm/ld/" + (ldId(mac) + 100000)).status); // no such camera
	}

	@Test
	public void addsVerifiedCameraBehindGateway() throws Exception {
		newUser();
		// gcId looks up the undeleted gatewayclient row of the just-activated gateway; every later
		// path in this test is keyed on that id.
		int gcId = gcId(gateway("00:02:D1"));
		String verified = get("/hm/gc/" + gcId + "/ld/verify?mac=" + VIVOTEK + "&address=192.168.1.101&deviceDescId=1").body;
		// Cuts the "lanDevice" object out of the verify answer. The +12 skips the twelve
		// characters of "lanDevice": and length() - 1 drops the outer closing brace, so this works
		// only while lanDevice is the last field.
		String device = verified.substring(verified.indexOf("\"lanDevice\":") + 12, verified.length() - 1);
		// Posting the verified object back saves the camera under the gateway; the row must then
		// carry configuration_status OK.
		assertStatus("SAVED", postJson("/hm/ld", device));
		assertEquals("OK", sql("SELECT configuration_status FROM landevice WHERE mac = ? AND gateway_client_id = ?", VIVOTEK, gcId));
		verified = get("/hm/gc/" + gcId + "/ld/verify?mac=" + VIVOTEK + "&address=192.168.1.101&deviceDescId=1").body;
		// The second verify runs after saving, and its pass field must equal the stored pass
		// column.
		assertEquals(verified, sql("SELECT pass FROM landevice WHERE mac = ? AND gateway_client_id = ?", VIVOTEK, gcId), field(verified, "pass")); // the password it was given, not the default
	}

	@Test
	public void failedActivationOfACameraBehindAGatewayKeepsTheGateway() throws Exception {
		newUser();
		String gateway = gateway("00:11:22");
		// The inserts name parameter_id explicitly, so each takes MAX + 1; the finally block
		// deletes both rows by code so later tests see the table unchanged.
		sql("INSERT INTO parameter (parameter_id, code, value) SELECT MAX(parameter_id) + 1, 'lanDevice.remoteGatewayClients', 'ON' FROM parameter");
		sql("INSERT INTO parameter (parameter_id, code, value) SELECT MAX(parameter_id) + 1, 'device.registerToManyAccounts', 'true' FROM parameter");
		// With the capability switched off through the gateway's relay, registering the camera
		// behind it must be answered NOTSUPPORTED. The finally block switches it back on for tests
		// that register the same camera.
		setVivotekValue(gateway, "capability_protocol_spush_mjpeg=0"); // the camera no longer tells that it is supported
		try {
			Answer a = get("/hm/device/registerCamera?code=" + code(VIVOTEK) + "&trial=false");
			assertEquals(a.body, "NOTSUPPORTED", field(a.body, "cameraActivationStatus"));
			// The failed camera activation must leave the gateway row with deleted = 0.
			assertEquals(0, ((Number) sql("SELECT deleted FROM gatewayclient WHERE mac = ?", gateway)).intValue());
		} finally {
			setVivotekValue(gateway, "capability_protocol_spush_mjpeg=1");
			sql("DELETE FROM parameter WHERE code IN ('lanDevice.remoteGatewayClients', 'device.registerToManyAccounts')");
		}
	}

	/** sets a value of the camera at 192.168.1.101 as the gateway-device stand-in plays it, through its relay */
	private static void setVivotekValue(String gateway, String value) throws IOException {
		// Sends the request to the gateway's httpclient relay on the stub server; setDoOutput
		// makes HttpURLConnection use POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + GDSERVER_PORT + "/rest/device/" + gateway + "/httpclient").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			// The value goes into the query unencoded, so it must already be URL-safe, such as
			// name=0.
			out.write(("{\"method\":\"GET\",\"url\":\"http://192.168.1.101/cgi-bin/admin/setparam.cgi?" + value + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the answer, so the setting is in place
		// before the caller goes on.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void removesCamera() throws Exception {
		newUser();
		String mac = camera();
		// After removal no undeleted landevice row may carry the MAC; a soft delete and a hard
		// delete both pass this count.
		assertStatus("OK", delete("/hm/ld/" + ldId(mac)));
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM landevice WHERE mac = ? AND deleted = 0", mac)).longValue());
	}

	@Test
	public void listsCamerasOfGateway() throws Exception {
		newUser();
		String mac = camera();
		// camera() makes one device that acts as both camera and gateway, so gcId of the camera's
		// own MAC is valid here.
		assertTrue(get("/hm/gc/" + gcId(mac) + "/ld").body.contains(mac));
	}

	@Test
	public void searchesCamerasBehindGateway() throws Exception {
		newUser();
		Answer a = get("/hm/gc/" + gcId(gateway("00:11:22")) + "/ld/search");
		assertTrue(a.body, a.body.contains(VIVOTEK));
		// The search must name the driver class the stub's camera is matched to, not only its MAC.
		assertTrue(a.body, a.body.contains("\"driverclass\":\"CameraVivotekGeneric\""));
	}

	@Test
	public void verifiesFoundCameraWithEachDriver() throws Exception {
		newUser();
		int gcId = gcId(gateway("00:11:22"));
		String[] cameras = { VIVOTEK, "00:1A:07:00:00:02", "00:0F:0D:00:00:03", "74:DA:38:00:00:04", "00:14:D1:00:00:05" };
		for (int i = 0; i < cameras.length; i++) {
			assertStatus("OK", get("/hm/gc/" + gcId + "/ld/verify?mac=" + cameras[i] + "&address=192.168.1." + (101 + i) + "&deviceDescId=" + (i + 1)));
		}
		assertStatus("NOANSWER", get("/hm/gc/" + gcId + "/ld/verify?mac=" + VIVOTEK + "&address=192.168.1.99&deviceDescId=1"));
	}

	@Test
	public void answersCameraSettings() throws Exception {
		newUser();
		Answer a = get("/hm/ld/" + ldId(camera()) + "/settings");
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("\"video_quality\""));
	}

	@Test
	public void updatesCameraSettings() throws Exception {
		newUser();
		int id = ldId(camera());
		String settings = get("/hm/ld/" + id + "/settings").body;
		// Uses the same cut as the saved-camera test; replaceFirst rewrites only the first "name"
		// key in the object, which must be the camera's own.
		String device = settings.substring(settings.indexOf("\"lanDevice\":") + 12, settings.length() - 1).replaceFirst("\"name\":\"[^\"]*\"", "\"name\":\"Garden\"");
		assertStatus("SAVED", putJson("/hm/ld/" + id + "/settings", device));
		assertEquals("Garden", sql("SELECT name FROM landevice WHERE landevice_id = ?", id));
	}

	@Test
	public void updatesOneCameraSetting() throws Exception {
		newUser();
		int id = ldId(camera());
		assertStatus("SUCCESS", get("/hm/ld/" + id + "/updateSingleSetting?paramName=video_quality&paramValue=MODERATE"));
		// Each call changes only the named landeviceparam row: video_quality becomes MODERATE
		// while mute_audio keeps its registered value ON until its own call.
		assertEquals("MODERATE", sql("SELECT value FROM landeviceparam WHERE landevice_id = ? AND name = 'video_quality'", id));
		assertEquals("ON", sql("SELECT value FROM landeviceparam WHERE landevice_id = ? AND name = 'mute_audio'", id));
		assertStatus("SUCCESS", get("/hm/ld/" + id + "/updateSingleSetting?paramName=mute_audio&paramValue=OFF"));
		assertEquals("OFF", sql("SELECT value FROM landeviceparam WHERE landevice_id = ? AND name = 'mute_audio'", id));
	}

	@Test
	public void answersStatusOfCameras() throws Exception {
		newUser();
		int id = ldId(camera());
		Answer a = get("/hm/ld/status");
		// The status map is keyed by the quoted landevice id, and the contains check needs
		// recording to be its first key.
		assertTrue(a.body, a.body.contains("\"" + id + "\":{\"recording\":false"));
	}

	@Test
	public void activatesNasByCode() throws Exception {
		newUser();
		String mac = newMac("00:11:32");
		stub("connect?mac=" + mac);
		// A device with the 00:11:32 prefix is activated through /hm/ld/activate, not
		// registerCamera, and is stored with the NASTest driver class reached through the
		// devicedesc join.
		Answer a = get("/hm/ld/activate?code=" + code(mac));
		assertEquals(a.body, "OK", field(a.body, "cameraActivationStatus"));
		assertEquals("NASTest", sql("SELECT d.driverclass FROM landevice l JOIN devicedesc d ON d.devicedesc_id = l.devicedesc_id WHERE l.mac = ?", mac));
	}

	@Test
	public void registersCameraOnTrial() throws Exception {
		newUser();
		String mac = newMac("00:02:D1");
		stub("connect?mac=" + mac);
		Answer a = get("/hm/device/registerCamera?code=" + code(mac) + "&trial=true");
		assertEquals(a.body, "OK", field(a.body, "cameraActivationStatus"));
		// A trial registration must set trial_product_date; a code in a form the generator never
		// makes is answered FAILED_CODEINCORRECT.
		assertNotNull(sql("SELECT trial_product_date FROM landevice WHERE mac = ?", mac));
		assertEquals(a.body, "FAILED_CODEINCORRECT", field(get("/hm/device/registerCamera?code=zzzz-zzzz-zzzz&trial=true").body, "cameraActivationStatus"));
	}

	@Test
	public void checksCameraConfigurationAsAdminOnly() throws Exception {
		newUser();
		int id = ldId(camera());
		// The owner is not admin, so the admin check answers 204; the same call after logging in
		// as admin answers CORRECT.
		assertEquals(204, get("/hm/ld/checkConfigAsAdmin/" + id).status);
		login("admin", "admin123");
		assertStatus("CORRECT", get("/hm/ld/checkConfigAsAdmin/" + id));
	}

	@Test
	public void checksEdimaxCameraConfigurationAsCorrect() throws Exception {
		newUser();
		String mac = newMac("74:DA:38");
		stub("connect?mac=" + mac);
		assertEquals("OK", field(get("/hm/device/registerCamera?code=" + code(mac) + "&trial=false").body, "cameraActivationStatus"));
		login("admin", "admin123");
		assertStatus("CORRECT", get("/hm/ld/checkConfigAsAdmin/" + ldId(mac)));
	}

	@Test
	public void reconfiguresCameraAsAdmin() throws Exception {
		newUser();
		int id = ldId(camera());
		login("admin", "admin123");
		assertStatus("SUCCESS", get("/hm/ld/reconfigureAsAdmin/" + id));
	}

	@Test
	public void upgradesCameraFirmwareAsAdmin() throws Exception {
		newUser();
		String mac = camera();
		int id = ldId(mac);
		login("admin", "admin123");
		// This endpoint answers a bare JSON string, not an object with a status field.
		assertEquals("\"SUCCESS\"", get("/hm/ld/upgradeFirmware/" + id).body);
		stub("connect?mac=" + mac); // the camera with the gateway built in connects again after its reboot
		// Polls up to 40 times 250 ms, about 10 s, stopping as soon as the version reads 1.1.0.
		// The assertion after the loop reports a timeout.
		for (int i = 0; i < 40 && !"1.1.0".equals(sql("SELECT version FROM landevice WHERE landevice_id = ?", id)); i++) {
			Thread.sleep(250);
		}
		assertEquals("1.1.0", sql("SELECT version FROM landevice WHERE landevice_id = ?", id));
	}

	@Test
	public void checksCameraAfterConnectivityError() throws Exception {
		newUser();
		String mac = camera();
		// The answer must carry the camera's MAC, so the check is tied to this camera and not just
		// a generic success.
		Answer a = get("/hm/ld/connectivityerror/" + ldId(mac) + "/1");
		assertStatus("SUCCESS", a);
		assertTrue(a.body, a.body.contains(mac));
	}

	@Test
	public void sharesCameraByEmail() throws Exception {
		newUser();
		int id = ldId(camera());
		// nanoTime makes the address unique, so the inbox can only hold mail sent by this run.
		String friend = "friend" + System.nanoTime() + "@example.org";
		assertStatus("SUCCESS", postJson("/hm/ld/share?lanDeviceId=" + id + "&email=" + friend, ""));
		String inbox = "";
		// Polls the mail server's inbox up to 40 times 500 ms, about 20 s, because the share mail
		// is not yet there when the share call answers.
		for (int i = 0; i < 40 && !inbox.contains("A camera is shared with you"); i++) {
			Thread.sleep(500);
			inbox = readUrl("http://127.0.0.1:8099/api/user/" + friend + "/messages/INBOX");
		}
		assertTrue(inbox, inbox.contains("A camera is shared with you"));
	}

	@Test
	public void unsharesCamera() throws Exception {
		newUser();
		int id = ldId(camera());
		assertStatus("SUCCESS", postJson("/hm/ld/share?lanDeviceId=" + id + "&email=admin@localhost", ""));
		assertStatus("SUCCESS", postJson("/hm/ld/unshare?lanDeviceId=" + id + "&email=admin@localhost", ""));
		// After unsharing, the sharedWith list must no longer name the address.
		assertFalse(get("/hm/ld/" + id + "/sharedWith").body.contains("admin@localhost"));
	}

	@Test
	public void listsWhomCameraIsSharedWith() throws Exception {
		newUser();
		int id = ldId(camera());
		postJson("/hm/ld/share?lanDeviceId=" + id + "&email=admin@localhost", "");
		Answer a = get("/hm/ld/" + id + "/sharedWith");
		assertStatus("SUCCESS", a);
		// The expected entry pairs admin@localhost with userId 1, the admin account these tests
		// log in as.
		assertTrue(a.body, a.body.contains("{\"email\":\"admin@localhost\",\"userId\":1"));
	}

	@Test
	public void answersVideoStreamParameters() throws Exception {
		newUser();
		int id = ldId(camera());
		Answer a = get("/hm/ld/" + id + "/videostream");
		assertStatus("OK", a);
		assertEquals(a.body, String.valueOf(id), field(a.body, "lanDeviceId"));
		// lanDeviceId must echo the requested id, and path names the stream file the server hands
		// to the client.
		assertEquals(a.body, "video2.mjpg", field(a.body, "path"));
	}

	@Test
	public void logsVideoStatus() throws Exception {
		newUser();
		Answer a = get("/hm/ld/" + ldId(camera()) + "/videostatus?status=true&ip=10.0.0.9");
		// Only the HTTP status is checked; the body of the video status log call is not inspected.
		assertEquals(a.body, 200, a.status);
	}

	@Test
	public void answersIceParameters() throws Exception {
		newUser();
		String mac = camera();
		Answer a = get("/hm/ice/params");
		assertEquals(a.body, "127.0.0.1", field(a.body, "stunAddress"));
		// The ICE parameters must include the id of the user's gateway, here the camera's own
		// gatewayclient row.
		assertTrue(a.body, a.body.contains(String.valueOf(gcId(mac))));
	}

	@Test
	public void exchangesIceCandidates() throws Exception {
		newUser();
		int gcId = gcId(camera());
		Answer a = get("/hm/ice/search?gcId=" + gcId + "&candidates=a%3Dcandidate%3A1+1+UDP+2130706431+10.0.0.5+5000+typ+host");
		assertStatus("OK", a);
		assertTrue(a.body, a.body.contains("typ srflx"));
	}
}
