/*
 * Handles a single-sign-on login request. It picks an SSO provider from the "provider" parameter,
 * asks it for the external user, finds or creates the matching local account, and logs that user
 * in through the authentication helper. A first-time user is created on the configured default
 * product. If the provider enables NAS registration and the user's CPE serial is well formed, a
 * NAS device is activated after login. The result goes back either as a redirect to the configured
 * SSO redirect URL or as a JSON AuthenticateResponse, both carrying a JSESSIONID cookie for the
 * new session, and provider errors become 401, 404 or 500 statuses.
 */
package pl.solrivo.restserver.servlet;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.sso.SsoProvider;
import pl.solrivo.restserver.sso.SsoProviderException;
import pl.solrivo.restserver.sso.SsoProviderFactory;
import pl.solrivo.restserver.sso.SsoUser;

public class SsoAuthenticationServlet implements HttpRequestHandler {

	private static Logger				log		= Logger.getLogger(SsoAuthenticationServlet.class);

	private ParameterService		  parameterService;
	private ProductDAO 					  productDAO;
	private UserDAO 							userDAO;
	private AuthenticationUtils		authUtils;
	private SsoProviderFactory 		ssoProviderFactory;

	private ProductManagementService productManagementService;
	private LanDeviceService lanDeviceService;
	
	@Autowired
	@Required
	public void setParameterService(ParameterService service) {
		this.parameterService = service;
	}
	
	@Autowired
	@Required
	public void setProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}
	
	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}
	
	@Autowired
	@Required
	public void setAuthenticationUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

    @Autowired
    @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }

	@Autowired
	@Required
	public void setSsoProviderFactory(SsoProviderFactory ssoProviderFactory) {
		this.ssoProviderFactory = ssoProviderFactory;
	}
	
	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}
	
	/**
	 * Only the literal "true", in any letter case, turns remember-me on; a missing parameter gives
	 * null, which equalsIgnoreCase rejects, so the default is false.
	 */
	private boolean getRememberMe(HttpServletRequest request) {
		String value = request.getParameter("rememberMe");
		return "true".equalsIgnoreCase(value);
	}
	
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		log.debug("start SsoAuthenticationServlet.handleRequest (request url=" + request.getRequestURL() + ")");
		
		if (log.isTraceEnabled()) {
			log.info("SSO request: " + ServletUtils.toString(request, "\n"));
		}
		
		try {
			// A blank or unknown provider name makes getProvider throw PROVIDER_UNSUPPORTED, which
			// the catch below turns into 404; fetchUser throws NOT_AUTHENTICATED or
			// INVALID_CONFIGURATION for bad tokens or missing settings.
			SsoProvider 			provider 		  			= ssoProviderFactory.getProvider(request.getParameter("provider"));
			SsoUser 					ssoUser 	  				= provider.fetchUser(request);
			// Set only when a new account is created below, so NAS activation can happen only on
			// the login that creates the account.
			boolean 					registerNAS 			= false;
			
			// The default product is attached to every account created here and recorded through
			// logUserproduct.
			Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
			ProductEntity defaultProduct = productDAO.findProductByIdWithTransaction(defaultProductId);
			
			if (StringUtils.isBlank(ssoUser.getId())) {
				log.debug("Got blank ssouser with blank id");
				response.setStatus(401);
				return;
			}
			
			// Accounts are keyed by the pair of external id and SSO service name, so the same
			// external id under two services maps to two different accounts.
			UserEntity userEntity = userDAO.findUserBySsoIdAndSsoServiceName(ssoUser.getId(), provider.getSsoService().getName());
			
			if (userEntity == null) {
				UserEntity ue = null;
				try {
					ue = userDAO.findUserByEmailAddress(ssoUser.getEmail());
				} catch (RuntimeException re) {
					log.debug("there was an error while finding user for email '" + ssoUser.getEmail() + ", returning 500");
					response.setStatus(500);
					return;
				}
				
				// An existing account with this email that is not linked to this provider is
				// refused rather than merged, so this path never creates a second account for an
				// address already in use.
				if (ue != null) {
					log.debug("user with email = '" + ssoUser.getEmail() + "' already exists, but not for provider = '" + provider + "', returning 401");
					response.setStatus(401);
					return;
				}
			
				// The email doubles as username; the address fields get empty strings and mailing
				// is off, since the provider supplies only id, names and email.
				userEntity = new UserEntity();
				userEntity.setSsoId(ssoUser.getId());
				userEntity.setSsoService(provider.getSsoService());
				userEntity.setAddedDate(new Date());
				userEntity.setDeleted(0);
				userEntity.setEmail(ssoUser.getEmail());
				userEntity.setFirstname(ssoUser.getFirstName());
				userEntity.setLastname(ssoUser.getLastName());
				userEntity.setUsername(ssoUser.getEmail());
				userEntity.setProduct(defaultProduct);
				userEntity.setAddress("");
				userEntity.setTown("");
				userEntity.setZipCode("");
				userEntity.setCountry("");
				userEntity.setLanguage("");
				userEntity.setMailing(false);
				
				userEntity = userDAO.createUserWithTransaction(userEntity);

				// Uses the id assigned by createUserWithTransaction, so it has to run after the
				// user is stored.
				productManagementService.logUserproduct(userEntity.getId(), defaultProduct.getProductId());
				
				// Needs both the provider flag "should_register_nas", which defaults to false, and
				// a CPE serial that passes verifySerialNumber.
				if (provider.getBoolean("should_register_nas", false) && verifySerialNumber(ssoUser.getCpe())) {
					registerNAS = true;
				}
			}

			boolean rememberMe = getRememberMe(request);
			// Only the SSO id and the remember-me flag are passed; any status other than OK ends
			// the request with 401 before the session is touched.
			AuthenticateResponse.AuthenticateStatus status = authUtils.authenticate(null, null, ssoUser.getId(), rememberMe);
			
			if (status != AuthenticateResponse.AuthenticateStatus.OK) {
				log.debug("unable to login user, returning 401");
				response.setStatus(401);
				return;
			}
			
			log.debug("user '" + ssoUser.getEmail() + "' successfully logged in");
			
			// Runs only after a successful login; an InvalidSessionException is printed and the
			// login response still goes out.
			if (registerNAS) {
				log.debug("attempting to register NAS device with serial number = " + ssoUser.getCpe());
				String macAddress = convertSerialToMac(ssoUser.getCpe());
				try {
					ActivateCameraResponse res = lanDeviceService.activateCamera(macAddress, LanDeviceServiceExt.DeviceType.NAS);
					log.debug("registration of NAS device returned with status = " + res.status.toString());
				} catch (InvalidSessionException e) {
					e.printStackTrace();
				}
			}

			// Shiro session timeouts are in milliseconds, so 900000 gives the session fifteen
			// minutes.
			Session currentSession = authUtils.getCurrentSubject().getSession();
			currentSession.setTimeout(900000);
			
			// The "redirect" provider flag defaults to true; when it is false the client gets a
			// JSON body instead of a redirect.
			if (!provider.getBoolean("redirect", true)) {
				if (response.containsHeader("SET-COOKIE")) {
					response.setHeader("SET-COOKIE", "");
				}

				AuthenticateResponse sessionResponse = new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);

				String rememberMeCookie = authUtils.getRememberMeCookie();
				// The cookie is returned and the longer timeout applied only when remember-me was
				// requested and the helper produced a cookie.
				if (rememberMeCookie != null && rememberMe) {
					sessionResponse.setRememberMeCookie(rememberMeCookie);
					currentSession.setTimeout(1471228928);
				}
				
				String redirectUrl = parameterService.getParameterValue(ParameterService.ParameterCode.SSO_REDIRECT_URL);
				// The cookie path is the configured redirect URL, so browsers send this session id
				// only with requests under that path.
				Cookie cookie = new Cookie("JSESSIONID", currentSession.getId().toString());
				cookie.setPath(redirectUrl);
				response.addCookie(cookie);
				
				// The same session id goes in both the cookie and the JSON body, along with the
				// subscription end date taken from the authentication helper.
				sessionResponse.setSessionId(currentSession.getId().toString());
				sessionResponse.setSubscriptionValidTo(authUtils.getSubscriptionValidTo());

				response.setContentType("application/json");
				response.getWriter().println(new Gson().toJson(sessionResponse));
				return;
			}
			String redirectUrl = parameterService.getParameterValue(ParameterService.ParameterCode.SSO_REDIRECT_URL);

			Cookie cookie = new Cookie("JSESSIONID", currentSession.getId().toString());
			cookie.setPath(redirectUrl);
			if (response.containsHeader("SET-COOKIE")) {
				response.setHeader("SET-COOKIE", "");
			}
			response.addCookie(cookie);
			// In redirect mode the session cookie is set and the browser is sent to the configured
			// redirect URL.
			response.sendRedirect(redirectUrl);
		} catch (SsoProviderException ex) {
			// ERROR has no case of its own and falls to the default 500.
			switch (ex.getErrorCode()) {
			case NOT_AUTHENTICATED:
				response.setStatus(401);
				break;
			case INVALID_CONFIGURATION:
				response.setStatus(500);
				break;
			case PROVIDER_UNSUPPORTED:
				response.setStatus(404);
				break;
			default:
				response.setStatus(500);
				break;
			}
		}
	}
		
	/**
	 * Accepts exactly five digits, one letter and seven digits, for example "12345A1234567";
	 * String.matches requires the whole string to fit the pattern.
	 */
	private boolean verifySerialNumber(String cpe) {
		return cpe.matches("[0-9]{5}[a-zA-Z][0-9]{7}");
	}
	
	private String convertSerialToMac(String cpe) {
		// strips the letters from the serial number and groups the first twelve digits into a colon-separated MAC address
		String mac = "";
		// For "12345A1234567" the letter is removed, leaving "123451234567", which becomes
		// "12:34:51:23:45:67"; a serial that passed verifySerialNumber always leaves exactly
		// twelve digits.
		mac = cpe.replaceAll("[a-zA-Z]+", "").replaceAll("(..)(..)(..)(..)(..)(..)", "$1:$2:$3:$4:$5:$6");
		return mac;
	}
	
}
