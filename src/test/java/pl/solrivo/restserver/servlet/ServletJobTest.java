/*
 * Drives the web application's servlets over real HTTP against the running program that the base
 * class starts, and checks status codes, bodies and the database rows each request leaves.
 * camera() seeds a gateway, a camera row and its parameters, and tells the gateway service at
 * GDSERVER_PORT that the gateway is connected. Event tests then call as the camera with
 * CAMERA_LOGIN and read the newest event back through lastEvent(). http() and text() are raw
 * HttpURLConnection helpers outside the base class's cookie store, while get(), login() and
 * postJson() carry the session. Rows use fixed ids with INSERT IGNORE, so seeding the same id
 * again leaves the first row in place.
 */
package pl.solrivo.restserver.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import pl.solrivo.restserver.test.RunningProgramInternal;

/** The servlets of web.xml, with the camera event servlets behind the camera's login. */
public class ServletJobTest extends RunningProgramInternal {

	/**
	 * MAC of the shared gateway row 9300; every seeded camera hangs off it, and the same MAC is
	 * passed to the gateway service's connect address.
	 */
	static final String GW_MAC = "00:11:22:93:00:00";
	/**
	 * Eight bytes sent as an uploaded image; the upload test checks the stored image_file_size
	 * against this array's length.
	 */
	static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 'h', '3', (byte) 0xff, (byte) 0xd9 };

	/** anna's camera (alarm login cam/campw, alarms on, no alarm limit) behind a gateway the stand-in knows */
	public static void camera(int id, String mac, int deviceDescId, String ip) throws Exception {
		// INSERT IGNORE keeps the first gateway row, so every camera() call after the first adds
		// nothing here.
		sql("INSERT IGNORE INTO gatewayclient (gateway_client_id, activation_date, deleted, device_type, force_reboot, mac, name, serial_number, user_id) VALUES (9300, NOW(), 0, 0, 0, ?, 'gw', 'SN9300', 2)", GW_MAC);
		// Opening and closing the input stream sends the request and waits for its answer, so the
		// gateway is registered before the camera rows are written.
		http("GET", "http://127.0.0.1:" + GDSERVER_PORT + "/stub/connect?mac=" + GW_MAC, null, null, null).getInputStream().close();
		// For an id that already has a row, as in the trial-camera test, the existing values stay
		// and only the parameters below are added.
		sql("INSERT IGNORE INTO landevice (landevice_id, added_date, deleted, mac, name, devicedesc_id, gateway_client_id, product_id, user_id, ip_address, port, username, pass) VALUES (?, NOW(), 0, ?, ?, ?, 9300, 1, 2, ?, 80, 'admin', 'pw')",
				id, mac, "cam" + id, deviceDescId, ip);
		// alarm_user and alarm_pass are the credentials that CAMERA_LOGIN encodes, so the event
		// servlets accept that header for these cameras.
		String[][] params = { { "motion_detection", "ON" }, { "audio_detection", "ON" }, { "alarm_limit", "0" }, { "alarm_user", "cam" }, { "alarm_pass", "campw" },
				{ "resolution", "640x480" }, { "snapshot_path", "/snapshot.jpg" }, { "snapshot_path_low", "/snapshot.jpg" } };
		for (int i = 0; i < params.length; i++) {
			// Parameter ids are id * 10 + i: camera 9301 gets 93010 to 93017, so eight parameters
			// never reach the next camera's range.
			sql("INSERT IGNORE INTO landeviceparam (landeviceparam_id, name, value, landevice_id) VALUES (?, ?, ?, ?)", id * 10 + i, params[i][0], params[i][1], id);
		}
	}

	/**
	 * The header is only set when a name is given; a body is written without closing the stream,
	 * and nothing is sent until the caller reads the response code or input.
	 */
	static HttpURLConnection http(String method, String url, String header, String value, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (header != null) {
			c.setRequestProperty(header, value);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		return c;
	}

	/**
	 * getInputStream throws for a 4xx or 5xx status, so use this only where a successful answer is
	 * expected.
	 */
	static String text(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The highest event id of the camera is taken as its newest event; null when the camera has
	 * none.
	 */
	static Object lastEvent(int lanDeviceId) throws Exception {
		return sql("SELECT MAX(event_id) FROM event WHERE landevice_id = ?", lanDeviceId);
	}

	/**
	 * Basic credentials matching the alarm_user and alarm_pass that camera() seeds.
	 */
	static final String CAMERA_LOGIN = "Basic " + Base64.getEncoder().encodeToString("cam:campw".getBytes());

	@Test
	public void eventImageIsDownloadedByTheOwnerOnly() throws Exception {
		camera(9301, "00:1A:07:93:00:01", 2, "192.168.1.102");
		// The camera is named by its MAC without colons, in upper case.
		assertEquals(200, http("GET", BASE + "/events/motion/brickcom?id=001A07930001", "Authorization", CAMERA_LOGIN, null).getResponseCode());
		Object eventId = lastEvent(9301);
		// No session cookie has been set yet in this test class's store, so the image is refused.
		assertEquals(401, get("/eventImage?eventId=" + eventId).status);
		login("anna", "anna1234");
		Answer answer = get("/eventImage?eventId=" + eventId);
		assertEquals(200, answer.status);
		assertTrue(answer.body.length() > 0);
		assertEquals(404, get("/eventImage?eventId=99999999").status);
	}

	/** a Vivotek camera's event upload: one file of the given type, behind the camera's login; answers the status */
	static int vivotek(String id, String filename, String contentType, byte[] data) throws Exception {
		// The body is passed as null so that the Content-Type can still be set before the
		// multipart part is written below.
		HttpURLConnection c = http("POST", BASE + "/events/motion/vivotek?id=" + id, "Authorization", CAMERA_LOGIN, null);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=h3boundary");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Multipart needs CRLF line ends and a blank line between the part headers and the
			// file bytes; the closing boundary ends with two dashes.
			out.write(("--h3boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
			out.write(data);
			out.write("\r\n--h3boundary--\r\n".getBytes());
		}
		return c.getResponseCode();
	}

	@Test
	public void eventClipOfATrialCameraIsStoredAsMp4AndDownloaded() throws Exception {
		// a trial camera with the encoding its set-up stores, in place before the gateway's connect: the
		// program's firmware sweep after it writes back the rows it read
		sql("INSERT IGNORE INTO landevice (landevice_id, added_date, deleted, mac, name, devicedesc_id, gateway_client_id, product_id, user_id, ip_address, port, username, pass, valid_to, video_encoding)"
				+ " VALUES (9302, NOW(), 0, '00:02:D1:93:00:02', 'cam9302', 1, 9300, 2, 2, '192.168.1.101', 80, 'admin', 'pw', CURDATE() + INTERVAL 30 DAY, 'MPEG4')");
		// The trial row inserted above stays as it is; this call adds only the gateway and the
		// alarm parameters.
		camera(9302, "00:02:D1:93:00:02", 1, "192.168.1.101");
		File clip = new File("target/clip9302.3gp");
		// ffmpeg must be on the PATH: it renders one second of a 320x240 test pattern at 10 frames
		// per second as MPEG-4 into a .3gp file, and its output goes to a log in target.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1", "-vcodec", "mpeg4", clip.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/clip9302.log")).start().waitFor());
		assertEquals(200, vivotek("0002D1930002", "video_20200101_120000.3gp", "video/mpeg", Files.readAllBytes(clip.toPath())));
		Object eventId = lastEvent(9302);
		// Passes only when neither size is zero; if either column is NULL, the query answers null
		// and the cast fails.
		assertTrue(((Number) sql("SELECT video_file_size * image_file_size FROM event WHERE event_id = ?", eventId)).longValue() > 0);
		login("anna", "anna1234");
		Answer answer = get("/eventVideo?eventId=" + eventId);
		assertEquals(200, answer.status);
		// MP4 files carry their ftyp box in the first bytes, so finding it proves the clip was
		// stored converted.
		assertTrue(answer.body.substring(0, 12).contains("ftyp"));
		assertEquals(404, get("/eventVideo?eventId=99999999").status);
	}

	@Test
	public void browserLanguageTakesTheCountryFromGeoIpForPublicAddresses() throws Exception {
		// Registers the address range with the local service on port 8093; reading the response
		// code makes sure the request is sent.
		http("POST", "http://127.0.0.1:8093/ranges?cidr=198.51.100.0/24&country=AT", null, null, null).getResponseCode();
		HttpURLConnection c = http("GET", BASE + "/browserLanguage", "Accept-Language", "de-CH,de;q=0.9", null);
		// The forwarded address lies inside the range registered above, so the country comes from
		// that service rather than from the header's de-CH.
		c.setRequestProperty("X-Forwarded-For", "198.51.100.7");
		assertEquals("de-AT", text(c));
		// Without a forwarded address, the bare language of the header is answered as fr-fr.
		assertEquals("fr-fr", text(http("GET", BASE + "/browserLanguage", "Accept-Language", "fr", null)));
		// A request with no Accept-Language header still gets a 200.
		assertEquals(200, get("/browserLanguage").status);
	}

	@Test
	public void ssoLoginWithATokenOfTheSsoServiceRedirects() throws Exception {
		http("POST", "http://127.0.0.1:8094/users", null, null, "username=sso9301&password=pw9301&email=sso9301@localhost&id=sso-9301".getBytes()).getResponseCode();
		// Takes the auth_token value out of the JSON answer; if the pattern does not match,
		// replaceAll leaves the whole text unchanged.
		String token = text(http("POST", "http://127.0.0.1:8094/authenticate", null, null, "username=sso9301&password=pw9301".getBytes())).replaceAll(".*\"auth_token\":\"([^\"]+)\".*", "$1");
		assertEquals(401, get("/sso?check_token=wrong&provider=epicentro").status);
		assertEquals(404, get("/sso?check_token=" + token + "&provider=nosuch").status);
		// The redirect's Set-Cookie goes into the store, which gives the next request the SSO
		// user's session without login().
		assertEquals(302, get("/sso?check_token=" + token + "&provider=epicentro").status);
		assertTrue(get("/hm/user").body.contains("sso9301@localhost"));
	}

	@Test
	public void accountIsActivatedFromTheMailedLink() throws Exception {
		sql("INSERT IGNORE INTO user (id, username, email, password, password_salt, added_date, deleted, mailing, language, product_id, activation_code) VALUES (9301, 'act9301', 'act9301@localhost', 'x', 's', NOW(), 0, 0, 'en', 1, 'code9301')");
		assertTrue(get("/user/activateAccount?code=wrong_009301").body.contains("Invalid activation code"));
		assertTrue(get("/user/activateAccount?code=code9301_009301").body.contains("has been activated"));
		// the servlet's transaction commits after the forward has closed the answer
		for (int i = 0; i < 50 && sql("SELECT activation_code FROM user WHERE id = 9301") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(sql("SELECT activation_code FROM user WHERE id = 9301"));
		assertTrue(get("/user/activateAccount?code=code9301_009301").body.contains("already activated"));
		// A code without its underscore-separated part gets 404, while a wrong code of the full
		// form gets a page.
		assertEquals(404, get("/user/activateAccount?code=code9301").status);
	}

	@Test
	public void passwordIsChangedFromTheMailedCode() throws Exception {
		sql("INSERT IGNORE INTO user (id, username, email, password, password_salt, added_date, deleted, mailing, language, product_id, change_password_code) VALUES (9302, 'cpw9302', 'cpw9302@localhost', 'x', 's', NOW(), 0, 0, 'en', 1, 'cpw9302')");
		assertTrue(get("/user/changePassword?code=wrong").body.contains("Invalid change password code"));
		// A valid code without passwords answers the form, recognised here by its confirmPassword
		// field.
		assertTrue(get("/user/changePassword?code=cpw9302").body.contains("name=\"confirmPassword\""));
		assertTrue(get("/user/changePassword?code=cpw9302&password=Secret9302x&confirmPassword=other").body.contains("Password not changed"));
		assertTrue(get("/user/changePassword?code=cpw9302&password=Secret9302x&confirmPassword=Secret9302x").body.contains("has been changed"));
		// A successful login with the new password proves that it was stored.
		assertTrue(login("cpw9302", "Secret9302x").body.contains("\"status\":\"OK\""));
	}

	@Test
	public void cameraPreviewIsASnapshotOfTheCamera() throws Exception {
		camera(9303, "00:1A:07:93:00:03", 2, "192.168.1.102");
		// No session yet, so the preview is refused.
		assertEquals(401, get("/cameraPreview?lanDeviceId=9303").status);
		login("anna", "anna1234");
		Answer answer = get("/cameraPreview?lanDeviceId=9303");
		assertEquals(200, answer.status);
		assertTrue(answer.body.length() > 0);
	}

	@Test
	public void cameraPreviewOfATrendnetCameraIsItsJpeg() throws Exception {
		camera(9308, "00:14:D1:93:00:08", 5, "192.168.1.105");
		login("anna", "anna1234");
		// The preview body is the camera's JPEG, recognised by the JFIF text in its header.
		assertTrue(get("/cameraPreview?lanDeviceId=9308").body.contains("JFIF"));
		sql("UPDATE landevice SET deleted = 1 WHERE landevice_id = 9308"); // the daily address check fails on a Nipca camera
	}

	@Test
	public void datatransCallbackIsTakenWhenSignedAndMailsThePayment() throws Exception {
		camera(9307, "00:1A:07:93:00:07", 2, "192.168.1.102");
		sql("INSERT IGNORE INTO transaction (transaction_id, timestamp, status, amount, currency, landevice_id, user_id) VALUES (9301, '2025-01-01 12:00:00', 'pending', 49, 'CHF', 9307, 2)");
		String callback = "/datatrans?UPPTRANSACTIONID=77&REFNO=20250101120000009301&AMOUNT=4900&CURRENCY=CHF&STATUS=success";
		// An unsigned callback and a wrongly signed one are both answered 200, yet the transaction
		// stays pending.
		assertEquals(200, get(callback).status);
		assertEquals(200, get(callback + "&SIGN2=00ff").status);
		assertEquals("pending", sql("SELECT status FROM transaction WHERE transaction_id = 9301"));
		// signed as Datatrans signs: HMAC-MD5 of merchant id, amount, currency and its transaction id, keyed with the seeded sign2
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(HexFormat.of().parseHex("0123456789abcdef0123456789abcdef"), "HmacMD5"));
		// Only the correctly keyed signature moves the transaction to success.
		assertEquals(200, get(callback + "&SIGN2=" + HexFormat.of().formatHex(mac.doFinal("10000000004900CHF77".getBytes()))).status);
		assertEquals("success", sql("SELECT status FROM transaction WHERE transaction_id = 9301"));
		// The two mailboxes of the local mail service on port 8099 are joined; the assertion
		// prints them on failure.
		String mail = readUrl("http://127.0.0.1:8099/api/user/payments@localhost/messages") + readUrl("http://127.0.0.1:8099/api/user/anna@localhost/messages");
		assertTrue(mail, mail.contains("by anna@localhost for cam9307") && mail.contains("Thank you Anna Local for your payment of 49"));
	}

	@Test
	public void postFinanceCallbackWithAWrongSignatureIsRefused() throws Exception {
		sql("INSERT IGNORE INTO transaction (transaction_id, timestamp, status, user_id) VALUES (9302, NOW(), 'pending', 2)");
		// The signature does not match, so the callback is answered 200 but changes nothing.
		assertEquals(200, get("/payment?ORDERID=9302&AMOUNT=49&CURRENCY=CHF&STATUS=9&PAYID=1&SHASIGN=0123").status);
		assertEquals("pending", sql("SELECT status FROM transaction WHERE transaction_id = 9302"));
	}

	@Test
	public void debugLogLinesAreStored() throws Exception {
		login("anna", "anna1234");
		assertEquals(200, postJson("/debuglog", "[{\"loggerName\":\"h3\",\"logLevel\":1,\"message\":\"debuglog9301\",\"thread\":\"t\",\"timestampSec\":1,\"timestampUSec\":2,\"file\":\"f\",\"line\":3}]").status);
		// The stored user name comes from the session, not from the JSON line.
		assertEquals("anna", sql("SELECT username FROM debuglog WHERE message = 'debuglog9301'"));
	}

	@Test
	public void brickcomEventNeedsTheCameraLogin() throws Exception {
		camera(9304, "00:1A:07:93:00:04", 2, "192.168.1.102");
		HttpURLConnection c = http("GET", BASE + "/events/motion/brickcom?id=001A07930004&eventType=PIR", null, null, null);
		assertEquals(401, c.getResponseCode());
		// Without credentials the servlet answers with a Basic challenge.
		assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		String wrong = "Basic " + Base64.getEncoder().encodeToString("cam:wrong".getBytes());
		assertEquals(401, http("GET", BASE + "/events/motion/brickcom?id=001A07930004", "Authorization", wrong, null).getResponseCode());
		// The login is right but no camera has this MAC, so the answer is 404, not 401.
		assertEquals(404, http("GET", BASE + "/events/motion/brickcom?id=001A07939999", "Authorization", CAMERA_LOGIN, null).getResponseCode());
		assertEquals(200, http("GET", BASE + "/events/motion/brickcom?id=001A07930004&eventType=PIR", "Authorization", CAMERA_LOGIN, null).getResponseCode());
		// eventType PIR is stored as a MOTION trigger.
		assertEquals("MOTION", sql("SELECT eventtrigger FROM event WHERE event_id = ?", lastEvent(9304)));
	}

	@Test
	public void comproAudioEventCreatesAnEvent() throws Exception {
		camera(9305, "00:0F:0D:93:00:05", 3, "192.168.1.103");
		// the camera and the program in a zone where it is 12:30 now: an event dated 12:30 keeps its date
		long minute = System.currentTimeMillis() / 60000;
		TimeZone zone = TimeZone.getDefault();
		// minute % 1440 is minutes since midnight UTC and 750 is 12:30 in minutes; at 08:00 UTC it
		// gives (750 - 480) mod 1440 = 270 minutes, an offset of +4:30 that makes local time
		// 12:30.
		TimeZone.setDefault(new SimpleTimeZone(Math.floorMod(750 - (int) (minute % 1440), 1440) * 60000, "at 12:30"));
		try {
			// The date is formatted in the shifted zone, so it reads 12:30 today; it also serves
			// as the assertion's message.
			String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(minute * 60000));
			assertEquals(date, 200, get("/events/motion/compro/000F0D930005?Msg=AudioDetect,1:" + date).status);
		} finally {
			// Restoring the zone keeps later tests in this JVM from running shifted.
			TimeZone.setDefault(zone);
		}
		assertEquals("AUDIO", sql("SELECT eventtrigger FROM event WHERE event_id = ?", lastEvent(9305)));
		// The event's stored date must equal this minute read as UTC wall time.
		assertEquals(LocalDateTime.ofEpochSecond(minute * 60, 0, ZoneOffset.UTC), sql("SELECT date_event FROM event WHERE event_id = ?", lastEvent(9305)));
	}

	@Test
	public void comproEventWithoutMsgIsABadRequest() throws Exception {
		// Same camera as the audio test; INSERT IGNORE makes seeding it again harmless in either
		// order.
		camera(9305, "00:0F:0D:93:00:05", 3, "192.168.1.103");
		// A compro event without its Msg parameter is refused as a bad request.
		assertEquals(400, get("/events/motion/compro/000F0D930005").status);
	}

	@Test
	public void vivotekUploadCreatesAnEventWithItsSnapshot() throws Exception {
		camera(9306, "00:02:D1:93:00:06", 1, "192.168.1.101");
		assertEquals(200, vivotek("0002D1930006", "snap_20200101_120000.jpg", "image/jpeg", JPEG));
		// The stored image size must equal the uploaded byte count, eight here.
		assertEquals(JPEG.length, sql("SELECT image_file_size FROM event WHERE event_id = ?", lastEvent(9306)));
	}

	@Test
	public void themeNameIsAnswered() throws Exception {
		// The theme servlet answers the bare name as its body.
		assertEquals("default", get("/theme").body);
	}

	@Test
	public void captchaIsAPngImage() throws Exception {
		HttpURLConnection c = http("GET", BASE + "/captcha", null, null, null);
		// The captcha is served as a PNG with a non-empty body.
		assertEquals("image/png", c.getContentType());
		assertTrue(c.getInputStream().readAllBytes().length > 0);
	}

	@Test
	public void testServletSaysHello() throws Exception {
		// Only the start of the greeting is checked.
		assertTrue(get("/Test").body.startsWith("This is message from test servlet"));
	}
}
