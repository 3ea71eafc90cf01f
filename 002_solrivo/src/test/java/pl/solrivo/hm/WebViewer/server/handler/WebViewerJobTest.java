package pl.solrivo.hm.WebViewer.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;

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

import eu.maydu.gwt.validation.client.ValidationException;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCamera;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUser;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWith;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDevice;
import pl.solrivo.restserver.servlet.ServletJobTest;
import pl.solrivo.restserver.test.RunningProgramInternal;

/**
 * Web viewer actions H1-H6 through the program's gwt-dispatch bean, as the /dispatch servlet runs them: the
 * Shiro subject of an HTTP login, one EntityManager for the call (as the request filter opens) and the request.
 */
public class WebViewerJobTest extends RunningProgramInternal {

	private <R extends Result> R dispatch(String user, String password, final Action<R> action) throws Exception {
		Matcher session = Pattern.compile("\"sessionId\":\"([^\"]+)\"").matcher(login(user, password).body);
		assertTrue(session.find());
		Subject subject = new Subject.Builder(context().getBean(SecurityManager.class)).sessionId(session.group(1)).buildSubject();
		final EntityManagerFactory emf = context().getBean(EntityManagerFactory.class);
		try {
			return subject.execute(new Callable<R>() {
			public R call() throws Exception {
				HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
						(proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null);
				RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
				TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(emf.createEntityManager()));
				try {
					return context().getBean(Dispatch.class).execute(action);
				} finally {
					((EntityManagerHolder) TransactionSynchronizationManager.unbindResource(emf)).getEntityManager().close();
					RequestContextHolder.resetRequestAttributes();
				}
			}
			});
		} catch (org.apache.shiro.subject.ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void activateCameraWithAnUnknownCodeIsRefused() throws Exception {
		try {
			dispatch("anna", "anna1234", new ActivateCamera("NOSUCHCODE1", false, false));
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ACTIVATE_STATUS_"));
		}
	}

	@Test
	public void configureFoundLanDevicesCountsTheDevices() throws Exception {
		ConfigureFoundLanDevicesResult result = dispatch("anna", "anna1234", new ConfigureFoundLanDevices());
		assertTrue(result.getOk() >= 0 && result.getManual() >= 0 && result.getFailed() >= 0);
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
		}
	}

	@Test
	public void shareListAndUnshareACamera() throws Exception {
		ServletJobTest.camera(9311, "00:1A:07:93:00:11", 2, "192.168.1.102");
		dispatch("anna", "anna1234", new ShareDevice(9311, "admin@localhost"));
		SharedWithResult shared = dispatch("anna", "anna1234", new SharedWith(9311));
		boolean found = false;
		for (DeviceShare share : shared.getUsers()) {
			found |= "admin@localhost".equals(share.getEmail());
		}
		assertTrue(found);
		dispatch("anna", "anna1234", new UnshareDevice(9311, "admin@localhost"));
		assertEquals(0, dispatch("anna", "anna1234", new SharedWith(9311)).getUsers().size());
	}
}
