/*
 * Runs the server's background work on demand inside the running program and checks its effects.
 * Each test seeds rows with sql, then starts one job through its Spring bean, a method reached by
 * reflection, a UDP datagram, a /gd/batch post or a gateway-server stub URL. It then inspects
 * database rows, the mail server's inboxes or the stubs' own endpoints. Work that ends on another
 * thread is awaited with waitFor, which polls instead of sleeping a fixed time. camera builds the
 * gateway-and-camera rows most tests start from, and its id fixes the MAC endings that later steps
 * rely on.
 */
package pl.solrivo.restserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.mail.Message.RecipientType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ReflectionUtils;

import pl.solrivo.restserver.config.Log4jResourceReloader;
import pl.solrivo.restserver.service.DailyStatisticsService;
import pl.solrivo.restserver.service.QuotasManagingService;
import pl.solrivo.restserver.service.ScheduledTaskService;
import pl.solrivo.restserver.service.WeeklyStatisticsService;
import pl.solrivo.restserver.service.crm.CrmCommunicationServiceImpl;
import pl.solrivo.restserver.service.crm.GetRecommendationsException;
import pl.solrivo.restserver.service.notification.EmailGate;
import pl.solrivo.restserver.service.notification.SmsGate;
import pl.solrivo.restserver.service.notification.impl.EmailGateImpl;
import pl.solrivo.restserver.test.RunningProgramInternal;

/** The work that runs by itself, each triggered through its bean or callback, and the stand-ins it reaches. */
public class BackgroundJobTest extends RunningProgramInternal {

	/** a gateway of anna's (00:11:22:74:00:NN) with one Brickcom camera (00:1A:07:74:00:NN), both with the given id */
	private static void camera(int id, String name, int productId, int validDays) throws Exception {
		// The last two digits of the id become the MAC ending; for example, id 7401 gives gateway
		// 00:11:22:74:00:01, and the same id is used as the row key. Both rows belong to user_id
		// 2.
		sql("INSERT INTO gatewayclient (gateway_client_id, activation_date, deleted, device_type, force_reboot, mac, name, serial_number, user_id)"
				+ " VALUES (?, NOW(), 0, 0, 0, ?, 'gw', ?, 2)", id, String.format("00:11:22:74:00:%02d", id % 100), "SN" + id);
		// valid_to is today plus validDays, so a negative value such as -1 makes a camera that
		// expired yesterday, while 7 makes one that ends next week. The gateway_client_id ties the
		// camera to the gateway inserted above.
		sql("INSERT INTO landevice (landevice_id, added_date, deleted, ip_address, mac, name, pass, port, username, valid_to,"
				+ " devicedesc_id, gateway_client_id, product_id, user_id) VALUES (?, NOW(), 0, '192.168.1.102', ?, ?, 'secret', 80, 'admin',"
				+ " CURDATE() + INTERVAL ? DAY, 2, ?, ?, 2)", id, String.format("00:1A:07:74:00:%02d", id % 100), name, validDays, id, productId);
	}

	/**
	 * Reads the INBOX of the given address as JSON over the mail server's HTTP API on port 8099.
	 */
	private static String mailbox(String address) throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:8099/api/user/" + address + "/messages/INBOX").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return ""; // no mail yet: GreenMail knows no such user
		}
	}

	/**
	 * Polls up to 60 times, 500 ms apart, so a condition has about 30 seconds to become true
	 * before the AssertionError names what was not seen.
	 */
	private static void waitFor(String what, Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 60; i++) {
			if (check.call()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("not seen: " + what);
	}

	/**
	 * Goes through Number because the driver may return COUNT(*) as any numeric type, and
	 * longValue fits all of them.
	 */
	private static long count(String statement, Object... values) throws Exception {
		return ((Number) sql(statement, values)).longValue();
	}

	@Test
	public void deviceMaintenanceDowngradesTheExpiredTrialAndMailsTheNotices() throws Exception {
		camera(7401, "expired cam", 2, -1);
		sql("INSERT INTO landeviceparam (landeviceparam_id, name, value, landevice_id) VALUES (7411, 'video_quality', 'BEST', 7401)");
		camera(7402, "soon cam", 3, 7);
		context().getBean(ScheduledTaskService.class).execute();
		assertEquals(1, ((Number) sql("SELECT product_id FROM landevice WHERE landevice_id = 7401")).intValue());
		assertEquals(1, count("SELECT COUNT(*) FROM landeviceproductlog WHERE landevice_id = 7401 AND product_id = 1"));
		assertEquals(3, ((Number) sql("SELECT product_id FROM landevice WHERE landevice_id = 7402")).intValue());
		waitFor("validity mails", () -> mailbox("anna@localhost").contains("The validity of expired cam has ended")
				&& mailbox("anna@localhost").contains("The validity of soon cam ends on"));
	}

	@Test
	public void storageQuotaAbove2147MegabytesKeepsTheVideos() throws Exception {
		sql("INSERT INTO product (product_id, code, name) VALUES (7403, 'Q3000', 'Quota 3000 MB')");
		sql("INSERT INTO feature (feature_id, feature_code, name) VALUES (7403, 'STORAGE_QUOTA_SIZE', 'Video storage quota')");
		sql("INSERT INTO productfeature (productfeature_id, product_id, feature_id, feature_value) VALUES (7403, 7403, 7403, '3000')");
		camera(7403, "quota cam", 7403, 30);
		sql("INSERT INTO event (event_id, date_event, deleted, deleted_video, eventtrigger, video_file_size, landevice_id) VALUES (7403, NOW(), 0, 0, 'MOTION', 1000, 7403)");
		context().getBean(QuotasManagingService.class).manageQuatas();
		assertEquals(1, count("SELECT COUNT(*) FROM event WHERE event_id = 7403 AND deleted_video = 0"));
	}

	@Test
	public void dailyStatisticsStoreYesterdaysReport() throws Exception {
		// Counts before and after, so rows for yesterday left by earlier runs don't matter;
		// exactly one more must appear.
		long before = count("SELECT COUNT(*) FROM dailyreport WHERE report_date = CURDATE() - INTERVAL 1 DAY");
		context().getBean(DailyStatisticsService.class).generate();
		assertEquals(before + 1, count("SELECT COUNT(*) FROM dailyreport WHERE report_date = CURDATE() - INTERVAL 1 DAY"));
	}

	@Test
	public void connectedDevicesPollStoresTheGatewayServersCount() throws Exception {
		long before = count("SELECT COUNT(*) FROM eventlog WHERE event_type = 'CONNECTED_DEVICES_COUNT'");
		context().getBean(DailyStatisticsService.class).pollConnectedDevicesCountStatistics();
		// One new CONNECTED_DEVICES_COUNT row must appear, and its status must equal the count the
		// gateway server stub serves.
		assertEquals(before + 1, count("SELECT COUNT(*) FROM eventlog WHERE event_type = 'CONNECTED_DEVICES_COUNT'"));
		// Takes the newest row by event_id, which is the one this poll just wrote.
		String status = (String) sql("SELECT status FROM eventlog WHERE event_type = 'CONNECTED_DEVICES_COUNT' ORDER BY event_id DESC LIMIT 1");
		assertTrue(status, readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/rest/stats/connected").contains("\"connectedCount\": " + status + "}"));
	}

	@Test
	public void weeklyStatisticsAreMailedWithTheCsv() throws Exception {
		// Seeds a daily report from eight days ago, which gives the weekly job a row to put into
		// its CSV.
		sql("INSERT INTO dailyreport (dailyreport_id, active_accounts, connected_devices, created_accounts, report_date, reqeusts, unpairings)"
				+ " VALUES (7401, 1, 74, 1, CURDATE() - INTERVAL 8 DAY, 2, 0)");
		// Splitting the inbox JSON on "uid" gives one piece more than the number of messages, so a
		// larger count after generate means a new mail arrived.
		int before = mailbox("stats@example.com").split("\"uid\"").length;
		context().getBean(WeeklyStatisticsService.class).generate();
		waitFor("weekly mail", () -> mailbox("stats@example.com").split("\"uid\"").length > before);
		String mail = mailbox("stats@example.com");
		// The mail must carry the subject, the NAS report text and an attachment name ending in
		// .csv.
		assertTrue(mail, mail.contains("Weekly statistics") && mail.contains("NAS Report ") && mail.contains(".csv"));
	}

	@Test
	public void crmCredentialsRefreshTakesTheParameters() throws Exception {
		camera(7405, "crm cam", 3, 30);
		CrmCommunicationServiceImpl crm = context().getBean(CrmCommunicationServiceImpl.class);
		TransactionTemplate transaction = new TransactionTemplate(context().getBean(PlatformTransactionManager.class));
		// Runs the CRM call inside a transaction and returns the HTTP status. The checked
		// GetRecommendationsException is wrapped because TransactionCallback cannot throw it.
		TransactionCallback<Integer> recommendations = status -> {
			try {
				return crm.getRecommendations(2, 7405).getStatusCode();
			} catch (GetRecommendationsException e) {
				throw new IllegalStateException(e);
			}
		};
		// initAuthorizationHeaders is reached by reflection. The test calls it after each change
		// to the password parameter so that the next CRM request uses the new value.
		java.lang.reflect.Method refresh = ReflectionUtils.findMethod(CrmCommunicationServiceImpl.class, "initAuthorizationHeaders");
		ReflectionUtils.makeAccessible(refresh);
		try {
			sql("UPDATE parameter SET value = 'wrong' WHERE code = 'crm.authorization.password'");
			ReflectionUtils.invokeMethod(refresh, crm);
			// With the wrong password, the CRM service must answer 401.
			assertEquals(401, (int) transaction.execute(recommendations));
		} finally {
			// The finally block restores the working password and rebuilds the headers, even if
			// the 401 assertion failed, so the 200 check and later tests start from working
			// credentials.
			sql("UPDATE parameter SET value = 'crm-secret' WHERE code = 'crm.authorization.password'");
			ReflectionUtils.invokeMethod(refresh, crm);
		}
		assertEquals(200, (int) transaction.execute(recommendations));
	}

	@Test
	public void crmWorksAgainOnceBlankCredentialsAreSet() throws Exception {
		camera(7406, "crm again cam", 3, 30);
		CrmCommunicationServiceImpl crm = context().getBean(CrmCommunicationServiceImpl.class);
		java.lang.reflect.Method refresh = ReflectionUtils.findMethod(CrmCommunicationServiceImpl.class, "initAuthorizationHeaders");
		ReflectionUtils.makeAccessible(refresh);
		// The password is first set blank and the headers rebuilt, then set back, to show that a
		// blank value doesn't leave the service stuck.
		sql("UPDATE parameter SET value = '' WHERE code = 'crm.authorization.password'");
		ReflectionUtils.invokeMethod(refresh, crm);
		sql("UPDATE parameter SET value = 'crm-secret' WHERE code = 'crm.authorization.password'");
		ReflectionUtils.invokeMethod(refresh, crm);
		assertEquals(200, (int) new TransactionTemplate(context().getBean(PlatformTransactionManager.class)).execute(status -> {
			try {
				return crm.getRecommendations(2, 7406).getStatusCode();
			} catch (GetRecommendationsException e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void log4jReloadReadsTheConfigurationAgain() throws Exception {
		Logger logger = Logger.getLogger("backgroundJobTest");
		// Gives the logger its own TRACE level in code. A real reload of the configuration must
		// clear it back to null.
		logger.setLevel(Level.TRACE);
		Log4jResourceReloader reloader = context().getBean(Log4jResourceReloader.class);
		java.lang.reflect.Field lastModified = ReflectionUtils.findField(Log4jResourceReloader.class, "log4jLastModified");
		ReflectionUtils.makeAccessible(lastModified);
		// Zeroing the stored last-modified time makes reloadLog4j treat the file as changed, so
		// the reload happens now instead of waiting for an edit.
		ReflectionUtils.setField(lastModified, reloader, 0L);
		reloader.reloadLog4j();
		assertEquals(null, logger.getLevel());
		// After the reload, the stored time must hold the file's real timestamp again.
		assertTrue((Long) ReflectionUtils.getField(lastModified, reloader) > 0);
	}

	@Test
	public void udpNotificationBecomesAMotionEventOfTheCamera() throws Exception {
		camera(7407, "udp cam", 3, 30);
		int param = 7470;
		// Six camera parameters with ids 7470 to 7475. The alarm_user and alarm_pass values must
		// match the user and password fields sent in the datagram.
		for (String[] p : new String[][] { { "alarm_user", "cam" }, { "alarm_pass", "campass" }, { "motion_detection", "ON" },
				{ "alarm_limit", "0" }, { "resolution", "1280x720" }, { "snapshot_path", "/snapshot.jpg" } }) {
			sql("INSERT INTO landeviceparam (landeviceparam_id, name, value, landevice_id) VALUES (?, ?, ?, 7407)", param++, p[0], p[1]);
		}
		// offset 10, fixed-width fields padded with NULs, each followed by one separator byte
		byte[] datagram = new byte[143];
		int at = 10;
		// The MAC 00:1A:07:74:00:07 is the one camera(7407) gave the camera, which ties the
		// notification to it.
		for (String[] field : new String[][] { { "", "MOTION", "10" }, { "IP=", "10.0.0.9", "10" }, { "Message=", "00:1A:07:74:00:07", "44" },
				{ "", "cam", "44" }, { "", "campass", "10" } }) {
			byte[] prefix = field[0].getBytes(StandardCharsets.US_ASCII), value = field[1].getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(prefix, 0, datagram, at, prefix.length);
			System.arraycopy(value, 0, datagram, at + prefix.length, value.length);
			at += prefix.length + Integer.parseInt(field[2]) + 1;
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			// The listening port is 4300 plus the last two digits of PORT.
			socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 4300 + PORT % 100));
		}
		// Exactly one MOTION event must appear for camera 7407.
		waitFor("motion event", () -> count("SELECT COUNT(*) FROM event WHERE landevice_id = 7407 AND eventtrigger = 'MOTION'") == 1);
	}

	@Test
	public void emailQueueDeliversToTheSmtpServer() throws Exception {
		EmailGateImpl.Message message = new EmailGateImpl.Message();
		message.setSubject("queued mail");
		message.setText("queued");
		message.addRecipient(RecipientType.TO, "queue@example.com");
		// send only queues the message and delivery happens later, so the inbox is polled.
		context().getBean(EmailGate.class).send(message);
		waitFor("queued mail", () -> mailbox("queue@example.com").contains("queued mail"));
	}

	@Test
	public void gatewayServerCallbacksKeepTheSessionAndSetUpTheDomain() throws Exception {
		camera(7409, "callback cam", 3, 30);
		// This MAC matches the gateway that camera(7409) inserted.
		String mac = "00:11:22:74:00:09";
		readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/connect?mac=" + mac);
		// Waits until the stub's connect callback has stored one session row and the gateway has a
		// domain record id, which is set in the same connect handling.
		waitFor("session and DNSimple record", () -> count("SELECT COUNT(*) FROM gatewayclientsession WHERE mac = ?", mac) == 1
				&& sql("SELECT domain_record_id FROM gatewayclient WHERE gateway_client_id = 7409") != null);
		assertNotNull(sql("SELECT connected_date FROM gatewayclient WHERE gateway_client_id = 7409"));
		assertEquals(1, count("SELECT COUNT(*) FROM eventlog WHERE event_type = 'CONNECT' AND source_mac = ?", mac));

		// The log list is a JSON string inside the VALUE parameter, so its quotes are escaped
		// twice: once for Java and once for the outer JSON.
		String logs = "[{\\\"loggerName\\\":\\\"gdclient\\\",\\\"message\\\":\\\"gateway log row\\\",\\\"thread\\\":\\\"main\\\",\\\"timestampSec\\\":1700000000,\\\"timestampUSec\\\":0}]";
		// Posts a LOGS message for the gateway. Its row must later appear in debuglog with the
		// message text unchanged.
		assertEquals(200, postJson("/gd/batch", "{\"messages\":[{\"type\":\"LOGS\",\"mac\":\"" + mac + "\",\"params\":{\"VALUE\":\"" + logs + "\"}}],\"devices\":{}}").status);
		waitFor("debug log row", () -> count("SELECT COUNT(*) FROM debuglog WHERE mac = ? AND message = 'gateway log row'", mac) == 1);

		// The disconnect callback must remove the session row and set disconnected_date.
		readUrl("http://127.0.0.1:" + GDSERVER_PORT + "/stub/disconnect?mac=" + mac);
		waitFor("session removed", () -> count("SELECT COUNT(*) FROM gatewayclientsession WHERE mac = ?", mac) == 0
				&& sql("SELECT disconnected_date FROM gatewayclient WHERE gateway_client_id = 7409") != null);
	}

	@Test
	public void smsGateSendsThroughTheSmsStandIn() throws Exception {
		// Looks the gate up by bean name and sends synchronously, so the result is known when the
		// call returns.
		assertTrue(context().getBean("smsxchangeGateImpl", SmsGate.class).sendSynchronously("+41 79 000 74 74", "B-SMS test"));
		// The SMS server on port 8095 lists the number with the plus sign and spaces removed: "+41
		// 79 000 74 74" becomes "41790007474".
		assertTrue(readUrl("http://127.0.0.1:8095/messages").contains("41790007474"));
	}
}
