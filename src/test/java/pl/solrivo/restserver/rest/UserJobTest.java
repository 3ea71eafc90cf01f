/*
 * Covers registration, login, logout and remember-me, account settings, passwords and admin or
 * integration sessions. Most tests make a user with newUser, log in, and check the status text in
 * the JSON answers. Some go further and read the database or the mail server on port 8099.
 * Registration reads the expected captcha answer straight from the server's Shiro session, found
 * through the JSESSIONID cookie.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.captcha.Captcha;

import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.junit.Test;

/** Registration, logging in and out, account settings, passwords, sessions. */
public class UserJobTest extends AccountJobSupport {

	/**
	 * The first %s is the username and the second the local part of the e-mail; tests pass the
	 * same unique name to both.
	 */
	private static final String USER_JSON = "{\"username\":\"%s\",\"password\":\"Passw0rd1\",\"email\":\"%s@example.com\",\"firstname\":\"F\","
			+ "\"lastname\":\"L\",\"address\":\"A 1\",\"town\":\"T\",\"zipCode\":\"00-001\",\"country\":\"PL\",\"language\":\"en\"}";

	@Test
	public void registerChecksTheCaptchaAndMailsTheActivationLink() throws Exception {
		String username = unique("reg");
		// Fetching /captcha first creates the session and stores the captcha in it; the steps
		// below depend on that cookie.
		assertEquals(200, get("/captcha").status);
		assertTrue(postJson("/hm/user/register?captcha=wrong", String.format(USER_JSON, username, username)).body.contains("FAILED_CAPTCHAINVALID"));

		String sessionId = null;
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			if (cookie.getName().equals("JSESSIONID")) {
				sessionId = cookie.getValue();
			}
		}
		// Reads the stored captcha from the session the security manager's SessionDAO keeps, so
		// the correct answer can be sent without solving the image.
		SessionDAO sessions = ((DefaultWebSessionManager) context().getBean(DefaultWebSecurityManager.class).getSessionManager()).getSessionDAO();
		String answer = ((Captcha) sessions.readSession(sessionId).getAttribute(Captcha.NAME)).getAnswer();
		Answer registered = postJson("/hm/user/register?captcha=" + answer, String.format(USER_JSON, username, username));
		assertTrue(registered.toString(), registered.body.contains("\"status\":\"OK\""));
		assertEquals(1L, ((Number) sql("SELECT COUNT(*) FROM user WHERE username = ?", username)).longValue());
		// Registration mails an activation link; following it must report the account as
		// activated.
		Matcher link = Pattern.compile("http://\\S+/user/activateAccount\\?code=\\w+").matcher(readUrl("http://127.0.0.1:8099/api/user/" + username + "@example.com/messages"));
		assertTrue(link.find());
		assertTrue(readUrl(link.group()).contains("has been activated"));
	}

	@Test
	public void logInCheckAndLogOut() throws Exception {
		String username = newUser("log");
		// Before login, ensureLogedIn answers FAILED; after logout it must answer FAILED again.
		assertTrue(get("/hm/user/ensureLogedIn").body.contains("FAILED"));
		assertTrue(login(username, "wrong").body.contains("\"status\":\"FAILED\""));
		assertTrue(login(username, PASSWORD).body.contains("\"status\":\"OK\""));
		assertTrue(get("/hm/user/ensureLogedIn").body.contains("\"status\":\"OK\""));
		assertTrue(get("/hm/user/logout").body.contains("OK"));
		assertTrue(get("/hm/user/ensureLogedIn").body.contains("FAILED"));

		// the check starts a new session, logged in again by the remember-me cookie of a login with rm=true
		Matcher rememberMe = Pattern.compile("\"rememberMeCookie\":\"([^\"]+)\"").matcher(get("/hm/user/log?usr=" + username + "&pass=" + PASSWORD + "&rm=true").body);
		assertTrue(rememberMe.find());
		// Clearing every cookie drops the session, so check can log in only through the
		// remember-me value.
		cookies.getCookieStore().removeAll();
		assertTrue(postJson("/hm/user/check", "{\"rememberMeCookie\":\"" + rememberMe.group(1) + "\"}").body.contains("\"loggedIn\":true"));
		assertTrue(get("/hm/user/ensureLogedIn").body.contains("\"status\":\"OK\""));

		String data = "{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD + "\"}";
		// authenticate and login both take the credentials as JSON and must succeed for the same
		// user.
		assertTrue(postJson("/hm/user/authenticate", data).body.contains("\"status\":\"OK\""));
		assertTrue(postJson("/hm/user/login", data).body.contains("\"status\":\"OK\""));
	}

	@Test
	public void readAndUpdateAccountSettings() throws Exception {
		String username = newUser("set");
		login(username, PASSWORD);
		assertTrue(get("/hm/user").body.contains("\"username\":\"" + username + "\""));
		String settings = "{\"email\":\"" + username + "@example.com\",\"firstname\":\"Neu\",\"lastname\":\"L\",\"address\":\"A 1\","
				+ "\"town\":\"T\",\"zipCode\":\"00-001\",\"country\":\"PL\",\"language\":\"en\"}";
		assertTrue(putJson("/hm/user", settings).body.contains("SUCCESS"));
		// An e-mail without a domain is refused as FAILED_EMAILINVALID, and the earlier firstname
		// Neu must survive the refused update.
		assertTrue(putJson("/hm/user", settings.replace("@example.com", "")).body.contains("FAILED_EMAILINVALID"));
		assertTrue(get("/hm/user").body.contains("\"firstname\":\"Neu\""));
	}

	@Test
	public void adminRemovesUser() throws Exception {
		String username = newUser("del");
		int id = userId(username);
		login(username, PASSWORD);
		// An ordinary user may not remove the user with id 1.
		assertTrue(delete("/hm/user?userId=1").body.contains("FAILED_INSUFFICIENTPERMISSIONS"));
		login("admin", "admin123");
		assertTrue(delete("/hm/user?userId=" + id).body.contains("SUCCESS"));
		// Removal sets the deleted flag to 1 rather than removing the row.
		assertEquals(1, ((Number) sql("SELECT deleted FROM user WHERE id = ?", id)).intValue());
	}

	@Test
	public void verifyAndChangePasswords() throws Exception {
		String username = newUser("pwd");
		login(username, PASSWORD);
		// verifyPassword takes the password as a raw text body and answers a bare JSON string.
		assertEquals("\"CORRECT\"", call("POST", "/hm/user/verifyPassword", "text/plain", PASSWORD.getBytes()).body);
		assertEquals("\"INCORRECT\"", call("POST", "/hm/user/verifyPassword", "text/plain", "nope".getBytes()).body);
		String change = "{\"username\":\"" + username + "\",\"oldPassword\":\"%s\",\"newPassword\":\"%s\"}";
		// A wrong old password answers PASSWORD_INCORRECT, and "weak" fails the strength rule as
		// PASSWORD_INVALID; only the valid pair succeeds.
		assertTrue(postJson("/hm/user/changePassword", String.format(change, "bad", "Passw0rd2")).body.contains("PASSWORD_INCORRECT"));
		assertTrue(postJson("/hm/user/changePassword", String.format(change, PASSWORD, "weak")).body.contains("PASSWORD_INVALID"));
		assertTrue(postJson("/hm/user/changePassword", String.format(change, PASSWORD, "Passw0rd2")).body.contains("SUCCESS"));
		assertTrue(login(username, "Passw0rd2").body.contains("\"status\":\"OK\""));

		login("admin", "admin123");
		// The admin sets a new password without giving the old one.
		assertTrue(postJson("/hm/user/changePassAsAdmin", "{\"userId\":" + userId(username) + ",\"password\":\"Passw0rd3\"}").body.contains("SUCCESS"));
		assertTrue(login(username, "Passw0rd3").body.contains("\"status\":\"OK\""));
	}

	@Test
	public void forgotPasswordMailsTheLink() throws Exception {
		String username = newUser("fgt");
		// Prefixing nobody gives a name no user has, which answers INCORRECTUSERNAME.
		assertTrue(get("/hm/user/forgotPassword?username=nobody" + username).body.contains("INCORRECTUSERNAME"));
		assertTrue(get("/hm/user/forgotPassword?username=" + username).body.contains("SUCCESS"));
		String mail = readUrl("http://127.0.0.1:8099/api/user/" + username + "@example.com/messages");
		assertTrue(mail, mail.contains("Your password") && mail.contains("/user/changePassword?c"));
	}

	@Test
	public void onlyAnAdminLogsInAsTheUser() throws Exception {
		String username = newUser("as");
		login(username, PASSWORD);
		// An ordinary user cannot log in as another user; after the admin's loginAs, /hm/user
		// answers the target user's account.
		assertTrue(get("/hm/user/loginAs?userId=1").body.contains("\"status\":\"FAILED\""));
		login("admin", "admin123");
		assertTrue(get("/hm/user/loginAs?userId=" + userId(username)).body.contains("\"status\":\"OK\""));
		assertTrue(get("/hm/user").body.contains("\"username\":\"" + username + "\""));
	}

	@Test
	public void integrationCreatesSessionForUser() throws Exception {
		String username = newUser("ses");
		login(username, PASSWORD);
		// Sent with no content type and no body; an ordinary user gets 204, and only the
		// integration login gets a session with loggedIn true.
		assertEquals(204, call("POST", "/hm/user/newsession/" + username, null, null).status);
		login("integration", "integration1");
		Answer answer = call("POST", "/hm/user/newsession/" + username, null, null);
		assertTrue(answer.body, answer.body.contains("\"status\":\"SUCCESS\"") && answer.body.contains("\"loggedIn\":true"));
	}
}
