/*
 * Runs gwt-dispatch actions inside the test JVM against the program's Spring context and checks
 * that each result would be written as a GWT-RPC success. dispatch logs in over HTTP only when the
 * user differs from the previous call and keeps the session id in instance fields. It then
 * executes the action as a Shiro subject built on that session, with a proxied request and a
 * thread-bound EntityManager that are removed again afterwards. An exception thrown by the action
 * reaches the caller unwrapped, so tests catch ValidationException by type and can pass it to
 * answer.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;

import net.customware.gwt.dispatch.client.standard.StandardDispatchService;
import net.customware.gwt.dispatch.server.Dispatch;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.google.gwt.user.server.rpc.RPC;

import eu.maydu.gwt.validation.client.ValidationException;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse.CameraActivationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCamera;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.FindLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUser;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWith;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDevice;
import pl.solrivo.restserver.rest.GatewayJobSupport;
import pl.solrivo.restserver.servlet.ServletJobTest;

/**
 * Web viewer actions through the program's gwt-dispatch bean, as the /dispatch servlet runs them: the
 * Shiro subject of an HTTP login (one per user and test), one EntityManager for the call (as the request filter opens)
 * and the request; each result is written as the servlet answers it.
 */
public class WebViewerJobTest extends GatewayJobSupport {

	/**
	 * Last logged-in user and the session id its login returned; dispatch reuses them while the
	 * user name stays the same. JUnit 4 makes a new instance per test, so each test starts with
	 * both null and logs in on its first dispatch.
	 */
	private String user, sessionId;

	/** the answer gwt-servlet writes for a result or a refusal, with the policy it falls back to (the war holds no .gwt.rpc policy) */
	private static String answer(Object resultOrRefusal) throws Exception {
		Method execute = StandardDispatchService.class.getMethod("execute", Action.class);
		// A Throwable is encoded as a failure, whose answer starts with //EX, and anything else as
		// a success starting with //OK; the tests check those prefixes.
		return resultOrRefusal instanceof Throwable ? RPC.encodeResponseForFailure(execute, (Throwable) resultOrRefusal, RPC.getDefaultSerializationPolicy())
				: RPC.encodeResponseForSuccess(execute, resultOrRefusal, RPC.getDefaultSerializationPolicy());
	}

	/**
	 * The password is used only when user differs from the cached one, so a later call with the
	 * same name but another password still runs under the first session.
	 */
	private <R extends Result> R dispatch(String user, String password, final Action<R> action) throws Exception {
		if (!user.equals(this.user)) {
			Matcher session = Pattern.compile("\"sessionId\":\"([^\"]+)\"").matcher(login(user, password).body);
			assertTrue(session.find());
			this.user = user;
			sessionId = session.group(1);
		}
		// A subject built from the session id alone picks up the principals the HTTP login stored
		// in that session, so the action runs with that user's identity and roles.
		Subject subject = new Subject.Builder(context().getBean(SecurityManager.class)).sessionId(sessionId).buildSubject();
		final EntityManagerFactory emf = context().getBean(EntityManagerFactory.class);
		try {
			R result = subject.execute(new Callable<R>() {
			public R call() throws Exception {
				HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
						(proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null);
				RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
				// One EntityManager stays bound for the whole action; the finally block unbinds
				// and closes it and clears the request attributes even when the action throws, so
				// nothing is left on this thread for the next dispatch.
				TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(emf.createEntityManager()));
				try {
					return context().getBean(Dispatch.class).execute(action);
				} finally {
					((EntityManagerHolder) TransactionSynchronizationManager.unbindResource(emf)).getEntityManager().close();
					RequestContextHolder.resetRequestAttributes();
				}
			}
			});
			assertTrue(answer(result).startsWith("//OK"));
			return result;
		} catch (org.apache.shiro.subject.ExecutionException e) {
			// Subject.execute wraps whatever the callable throws; unwrapping lets callers catch
			// ValidationException directly, and the cast assumes the cause is an Exception.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void activatesACameraByItsCodeAndRefusesAnUnknownCode() throws Exception {
		String name = newUser(), mac = newMac("00:02:D1");
		stub("connect?mac=" + mac);
		assertEquals(CameraActivationStatus.OK, dispatch(name, "anna1234", new ActivateCamera(code(mac), false, false)).getStatus());
		try {
			// An unknown code is refused by a ValidationException whose message starts with
			// ACTIVATE_STATUS_, not by a non-OK status in the result.
			dispatch(name, "anna1234", new ActivateCamera("NOSUCHCODE1", false, false));
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ACTIVATE_STATUS_"));
		}
	}

	@Test
	public void configuresTheCameraFoundBehindTheGateway() throws Exception {
		String name = newUser(), camera = "00:02:D1:00:00:01"; // the stand-in's camera behind every gateway, made free of other accounts
		int gcId = gcId(gateway("00:02:D1")); // its MAC prefix picks the driver that configures what it finds
		// Setting deleted to the row's own id soft-deletes every live row with the camera MAC
		// while keeping their (mac, deleted) pairs distinct, so discovery can report the camera as
		// available.
		sql("UPDATE landevice SET deleted = landevice_id WHERE mac = ? AND deleted = 0", camera);
		// Exactly one device must be found available and exactly one configured; the count then
		// shows the camera row is live and attached to this gateway client.
		assertEquals(1, dispatch(name, "anna1234", new FindLanDevices()).getFoundLanDevices().getAvailable());
		assertEquals(1, dispatch(name, "anna1234", new ConfigureFoundLanDevices()).getOk());
		assertEquals(1L, ((Number) sql("SELECT COUNT(*) FROM landevice WHERE mac = ? AND gateway_client_id = ? AND deleted = 0", camera, gcId)).longValue());
	}

	@Test
	public void registerUserAsIntegrationSkipsTheCaptcha() throws Exception {
		User user = new User();
		user.setUsername("webviewer9301");
		user.setEmail("webviewer9301@example.com");
		user.setFirstname("Web");
		user.setLastname("Viewer");
		user.setAddress("Street 1");
		user.setTown("Town");
		user.setZipCode("1000");
		user.setCountry("CH");
		user.setLanguage("en");
		user.setPassword("Secret9301x");
		// Sent as the integration user with a null captcha, the registration must succeed and
		// leave exactly one user row with that name.
		RegisterUserResult result = dispatch("integration", "integration1", new RegisterUser(user, null));
		assertNotNull(result.getActivationStatus());
		assertEquals(1L, ((Number) sql("SELECT COUNT(*) FROM user WHERE username = 'webviewer9301'")).longValue());
	}

	@Test
	public void registerUserWithAWrongCaptchaIsRefused() throws Exception {
		User user = new User();
		user.setUsername("webviewer9302");
		user.setEmail("webviewer9302@example.com");
		user.setPassword("Secret9302x");
		try {
			dispatch("anna", "anna1234", new RegisterUser(user, "wrong"));
			fail();
		} catch (ValidationException e) {
			assertEquals("REGISTER_USER_FAILED_CAPTCHAINVALID", e.getMessage());
			// The refusal must carry REGISTER_USER_FAILED_CAPTCHAINVALID both as its message and
			// inside the encoded //EX answer.
			assertTrue(answer(e), answer(e).startsWith("//EX") && answer(e).contains("\"REGISTER_USER_FAILED_CAPTCHAINVALID\""));
		}
	}

	@Test
	public void shareListAndUnshareACamera() throws Exception {
		ServletJobTest.camera(9311, "00:1A:07:93:00:11", 2, "192.168.1.102");
		dispatch("anna", "anna1234", new ShareDevice(9311, "admin@localhost"));
		SharedWithResult shared = dispatch("anna", "anna1234", new SharedWith(9311));
		// The share list may hold several users, so the loop looks for the admin address anywhere
		// in it.
		boolean found = false;
		for (DeviceShare share : shared.getUsers()) {
			found |= "admin@localhost".equals(share.getEmail());
		}
		assertTrue(found);
		dispatch("anna", "anna1234", new UnshareDevice(9311, "admin@localhost"));
		assertEquals(0, dispatch("anna", "anna1234", new SharedWith(9311)).getUsers().size());
	}
}
