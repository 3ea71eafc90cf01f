package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** VoIP tokens and calls, push recipients and notifications relayed to the push relay stand-in. */
public class NotificationJobTest extends AccountJobSupport {

	@Test
	public void recipientGetsThePushOfItsGateway() throws Exception {
		String mac = randomMac();
		String token = unique("tok");
		String username = newUser("push");
		ownGateway(mac, userId(username));
		connectGateway(mac);
		login(username, PASSWORD);
		String recipient = "{\"mac\":\"" + mac + "\",\"recipient\":\"" + token + "\",\"notificationTypes\":[{\"platform\":\"ANDROID\",\"notificationType\":\"PUSH\",\"eventName\":\"MOTION\"}]}";
		assertTrue(postJson("/hm/stardevice/notification/recipient", recipient).body.contains("SUCCESS"));
		assertNotNull(sql("SELECT create_date FROM notify_recipient WHERE recipient = ?", token));
		// Registering the same recipient again while it is active answers ALREADY_EXISTS.
		assertTrue(postJson("/hm/stardevice/notification/recipient", recipient).body.contains("ALREADY_EXISTS"));
		String push = "{\"notification\":{\"type\":\"PUSH\",\"event\":\"MOTION\",\"params\":{\"text\":\"motion " + token + "\"}}}";
		assertTrue(postJson("/hm/stardevice/notification/" + mac + "/notify", push).body.contains("SUCCESS"));
		assertTrue(readUrl("http://127.0.0.1:8090/pushes").contains("\"token\":\"" + token + "\""));

		// The DELETE carries the same JSON as the registration; the row stays in the table with
		// deleted above zero.
		assertTrue(call("DELETE", "/hm/stardevice/notification/recipient", "application/json", recipient.getBytes()).body.contains("SUCCESS"));
		assertTrue(((Number) sql("SELECT deleted FROM notify_recipient WHERE recipient = ?", token)).intValue() > 0);
		// A deleted recipient can be registered again. recipientsClean, keyed by mac, platform and
		// recipient, must then leave no undeleted row for the token.
		assertTrue(postJson("/hm/stardevice/notification/recipient", recipient).body.contains("SUCCESS"));
		String clean = "{\"mac\":\"" + mac + "\",\"platform\":\"ANDROID\",\"recipient\":\"" + token + "\"}";
		assertTrue(call("DELETE", "/hm/stardevice/notification/recipientsClean", "application/json", clean.getBytes()).body.contains("SUCCESS"));
		assertTrue(((Number) sql("SELECT COUNT(*) FROM notify_recipient WHERE recipient = ? AND deleted = 0", token)).intValue() == 0);
	}

	@Test
	public void voipTokenGetsTheCall() throws Exception {
		String mac = randomMac();
		String token = unique("voip");
		String username = newUser("voip");
		ownGateway(mac, userId(username));
		connectGateway(mac);
		login(username, PASSWORD);
		String voipToken = "{\"token\":\"" + token + "\",\"type\":\"APNS\"}";
		assertTrue(postJson("/hm/stardevice/voip/token", voipToken).body.contains("SUCCESS"));
		String call = "{\"haid\":\"" + mac + "\",\"extnr\":[1],\"callingnr\":\"call" + token + "\"}";
		assertTrue(postJson("/hm/stardevice/voipnotify", call).body.contains("SUCCESS"));
		// The relay must receive callingnr as the message, which ties the push to this token's
		// call.
		assertTrue(readUrl("http://127.0.0.1:8090/pushes").contains("\"message\":\"call" + token + "\""));
		assertTrue(call("DELETE", "/hm/stardevice/voip/token", "application/json", voipToken.getBytes()).body.contains("SUCCESS"));
		// After the token is removed, a call without callingnr is answered INVALID_REQUEST.
		assertTrue(postJson("/hm/stardevice/voipnotify", "{\"haid\":\"" + mac + "\",\"extnr\":[1]}").body.contains("INVALID_REQUEST"));
	}

	@Test
	public void notificationsOfAnotherUsersOrUnknownGatewayAreRefused() throws Exception {
		login(newUser("nop"), PASSWORD);
		String recipient = "{\"mac\":\"" + randomMac() + "\",\"recipient\":\"t\",\"notificationTypes\":[{\"platform\":\"ANDROID\",\"notificationType\":\"PUSH\",\"eventName\":\"MOTION\"}]}";
		// The random MAC belongs to nobody, so the recipient is refused as NOT_AUTHORIZED. The
		// user also has no gateway, so registering a VoIP token answers NO_DEVICE_FOUND.
		assertTrue(postJson("/hm/stardevice/notification/recipient", recipient).body.contains("NOT_AUTHORIZED"));
		assertTrue(postJson("/hm/stardevice/voip/token", "{\"token\":\"t\",\"type\":\"APNS\"}").body.contains("NO_DEVICE_FOUND"));
		String push = "{\"notification\":{\"type\":\"PUSH\",\"event\":\"MOTION\",\"params\":{}}}";
		assertTrue(postJson("/hm/stardevice/notification/" + randomMac() + "/notify", push).body.contains("NOT_AUTHORIZED"));
	}
}
