/*
 * Completes a single sign-on login. It takes a check_token and a provider from the request, asks
 * the provider's user-info service who owns the token, and finds or creates the matching local
 * account. Accounts are matched by SSO id and provider. A first-time user is created with the
 * default product, unless another account already uses the same email. The user is then
 * authenticated, a NAS device may be activated from the returned serial, and the browser gets a
 * JSESSIONID cookie and a redirect to the configured SSO URL. Bad input gives 404, a refused login
 * gives 401, and lookup or request errors give 500.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.SSOServiceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.SSOParameterEntity;
import pl.solrivo.restserver.db.main.SSOServiceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;

@Component
public class SsoAuthenticationServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(SsoAuthenticationServlet.class);

	private ParameterService parameterService;

	private ProductDAO productDAO;

	private UserDAO userDAO;

	private SSOServiceDAO ssoServiceDAO;

	private SSOParameterDAO ssoParameterDAO;

	private AuthenticationUtils authUtils;

	private LanDeviceService lanDeviceService;

	@Autowired
	@Required
	public void setParameterService(final ParameterService service)
	{
		this.parameterService = service;
	}

	@Autowired
	@Required
	public void setProductDAO(final ProductDAO productDAO)
	{
		this.productDAO = productDAO;
	}

	@Autowired
	@Required
	public void setUserDAO(final UserDAO userDAO)
	{
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setAuthenticationUtils(final AuthenticationUtils authUtils)
	{
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setSsoServiceDAO(final SSOServiceDAO ssoServiceDAO)
	{
		this.ssoServiceDAO = ssoServiceDAO;
	}

	@Autowired
	@Required
	public void setSsoParameterDAO(final SSOParameterDAO ssoParameterDAO)
	{
		this.ssoParameterDAO = ssoParameterDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService)
	{
		this.lanDeviceService = lanDeviceService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		log.debug("start SsoAuthenticationServlet.handleRequest (request url=" + request.getRequestURL() + ")");

		// A missing or whitespace-only token ends the request with 404 before any database or
		// provider call.
		String token = request.getParameter("check_token");
		if (token == null || "".equals(token.trim()))
		{
			log.debug("check_token is empty, returning 404");
			response.setStatus(404);
			return;
		}

		String provider = request.getParameter("provider");
		// The provider must exactly match one of the stored SSO names, and the lookup by name
		// below is still checked for null.
		List<String> ssoNames = ssoServiceDAO.getAllSSONames();
		if (provider == null || "".equals(provider.trim()) || !ssoNames.contains(provider))
		{
			log.debug("provider is empty or not present in database, returning 404");
			response.setStatus(404);
			return;
		}

		SSOServiceEntity ssoService = ssoServiceDAO.findSSOServiceByName(provider);
		if (ssoService == null)
		{
			log.debug("no SSO service for name = '" + provider + "', returning 404");
			response.setStatus(404);
			return;
		}

		try
		{
			// This becomes true only for a newly created account whose provider enables NAS
			// registration and whose serial is valid, so returning users never trigger activation.
			boolean registerNAS = false;

			// A null result means the request could not be made. A non-null error field means the
			// provider refused the token.
			EpicentroUserInfoRequest userInfoRequest = new EpicentroUserInfoRequest(token, ssoService.toDTO(), ssoParameterDAO);
			EpicentroUserInfoRequest.UserInfo userInfo = userInfoRequest.execute();
			if (userInfo == null)
			{
				log.debug("problem with sending request to SSO service - probably due to wrong SSO parameters configuration, returning 500");
				response.setStatus(500);
				return;
			}

			if (userInfo.error != null)
			{
				log.debug("SSO service responded with error, returning 401");
				response.setStatus(401);
				return;
			}

			// The default product is loaded even for existing users, but it is only assigned to
			// accounts created below.
			Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
			ProductEntity defaultProduct = productDAO.findProductByIdWithTransaction(defaultProductId);

			// Existing accounts are keyed by the pair of SSO id and provider name, not by email
			// alone.
			UserEntity userEntity = userDAO.findUserBySsoIdAndSsoServiceName(userInfo.id, provider);

			if (userEntity == null)
			{
				/* let's check if there isn't any account associated with that email address */
				UserEntity ue = null;

				// A failure here is answered with 500 because this RuntimeException is not covered
				// by the catch blocks below.
				try
				{
					ue = userDAO.findUserByEmailAddress(userInfo.email);
				}
				catch (RuntimeException re)
				{
					log.debug("there was an error while finding user for email '" + userInfo.email + ", returning 500");
					response.setStatus(500);
					return;
				}

				if (ue != null)
				{
					// there is user with that address for other provider - we can't allow to log in through this provider
					log.debug("user with email = '" + userInfo.email + "' already exists, but not for provider = '" + provider
							+ "', returning 401");
					response.setStatus(401);
					return;
				}

				// New accounts use the email as username, start as not deleted with mailing off,
				// and store empty strings for profile fields the provider does not supply.
				userEntity = new UserEntity();
				userEntity.setSsoId(userInfo.id);
				userEntity.setSsoService(ssoService);
				userEntity.setAddedDate(new Date());
				userEntity.setDeleted(0);

				userEntity.setEmail(userInfo.email);
				userEntity.setFirstname(userInfo.firstName);
				userEntity.setLastname(userInfo.lastName);
				userEntity.setUsername(userInfo.email);

				userEntity.setProduct(defaultProduct);

				userEntity.setAddress("");
				userEntity.setTown("");
				userEntity.setZipCode("");
				userEntity.setCountry("");
				userEntity.setLanguage("");

				userEntity.setMailing(false);

				userEntity = userDAO.createUserWithTransaction(userEntity);

				// Boolean.valueOf yields true only for the text "true" in any case, so a missing
				// parameter, a null value or any other text leaves registration off.
				SSOParameterEntity shouldRegisterNASParam = ssoParameterDAO.findSSOParameter(provider, "should_register_nas");
				String shouldRegisterNASParamValue = shouldRegisterNASParam != null ? shouldRegisterNASParam.getValue() : null;
				Boolean shouldRegisterNAS = shouldRegisterNASParamValue != null ? Boolean
						.valueOf(shouldRegisterNASParamValue) : false;
				if (shouldRegisterNAS && verifySerialNumber(userInfo.cpe))
				{
					registerNAS = true;
				}
			}

			// Login is attempted with only the SSO user id, after any new account has been stored.
			// Any status other than OK gives 401.
			AuthenticateResponse.AuthenticateStatus status = authUtils.authenticate(null, null, userInfo.id, false);
			if (status != AuthenticateResponse.AuthenticateStatus.OK)
			{
				log.debug("unable to login user, returning 401");
				response.setStatus(401);
				return;
			}

			log.debug("user '" + userInfo.email + "' successfully logged in");

			if (registerNAS)
			{
				log.debug("attempting to register NAS device with serial number = " + userInfo.cpe);
				// The activation result is only logged, so a failed NAS registration does not stop
				// the login or the redirect.
				String macAddress = convertSerialToMac(userInfo.cpe);
				ActivateCameraResponse res = lanDeviceService.activateCamera(macAddress, LanDeviceServiceExt.DeviceType.NAS, null);
				log.debug("registration of NAS device returned with status = " + res.status.toString());
			}

			// The session comes from the now-authenticated subject, and its id is copied into a
			// JSESSIONID cookie whose path is the redirect URL.
			Session currentSession = authUtils.getCurrentSubject().getSession();
			currentSession.setTimeout(15 * 60 * 1000); // 15 minutes
			String sessionId = currentSession.getId().toString();
			Cookie cookie = new Cookie("JSESSIONID", sessionId);
			String redirectUrl = parameterService.getParameterValue(ParameterService.ParameterCode.SSO_REDIRECT_URL);
			cookie.setPath(redirectUrl);
			/* remove set-cookie headers if they exist */
			if (response.containsHeader("SET-COOKIE"))
			{
				response.setHeader("SET-COOKIE", "");
			}
			response.addCookie(cookie);

			response.sendRedirect(redirectUrl);
		}
		catch (IOException e)
		{
			// Each checked exception, whether an I/O, session, key or algorithm error, is logged
			// and answered with 500.
			log.error("error during SSO authentication, returning 500", e);
			response.setStatus(500);
		}
		catch (InvalidSessionException e)
		{
			log.error("error during SSO authentication, returning 500", e);
			response.setStatus(500);
		}
		catch (KeyManagementException e)
		{
			log.error("error during SSO authentication, returning 500", e);
			response.setStatus(500);
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("error during SSO authentication, returning 500", e);
			response.setStatus(500);
		}
	}

	/**
	 * matches() requires the whole string to be five digits, one letter and seven digits, for
	 * example "12345A6789012".
	 */
	private boolean verifySerialNumber(String cpe)
	{
		return cpe.matches("[0-9]{5}[a-zA-Z][0-9]{7}");
	}

	private String convertSerialToMac(String cpe)
	{
		// Removing the letter leaves twelve digits, which are split into six pairs, so
		// "12345A6789012" becomes "12:34:56:78:90:12".
		String mac = "";
		mac = cpe.replaceAll("[a-zA-Z]+", "").replaceAll("(..)(..)(..)(..)(..)(..)", "$1:$2:$3:$4:$5:$6");
		return mac;
	}
}
