/*
 * Wraps Apache Shiro's global SecurityManager and current Subject to log users in and out, check
 * roles, resolve the current user id and keep per-session attributes. authenticate builds a
 * password or SSO token and checks, resets or records failed attempts through AttemptService when
 * the configured maximum is positive. It then restarts the session and, in one-session mode, stops
 * the user's previous session recorded in the shared activeSessions map. checkAuthenticationStatus
 * stops the current session and reports whether a principal, possibly resolved with a remember-me
 * cookie placed in ThreadContext, maps to a non-deleted user. The activeSessions map is only
 * available after initialize has run.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.util.SharedCache;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import nl.captcha.Captcha;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.Subject.Builder;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.apache.shiro.authc.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus;
import pl.solrivo.restserver.rest.response.LogoutResponse.LogoutStatus;
import pl.solrivo.restserver.rest.security.RememberMeManager;
import pl.solrivo.restserver.rest.security.SsoToken;
import pl.solrivo.restserver.service.AttemptService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Component
public class AuthenticationUtils {

	/**
	 * Shiro role names checked by hasRole; each constant maps to the string passed to
	 * Subject.checkRole.
	 */
	public enum Role {

		ADMIN("admin"),
		INTEGRATION("integration"),
		OPERATOR("operator"),
		WEBACCOUNT("webaccount");

		private final String code;

		private Role(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

	}

	private static final Logger log = Logger.getLogger(AuthenticationUtils.class);

	/**
	 * Session attribute holding a user id that getCurrentUserId returns instead of the principal,
	 * but only while the subject also has the admin role.
	 */
	public static final String SUDO_USER_ID = "sudoUserId";
	/**
	 * Session attribute set by authenticate to SESSION_TYPE_SSO or SESSION_TYPE_REGULAR and read
	 * back by checkAuthenticationStatus.
	 */
	public static final String SESSION_TYPE = "sessionType";
	public static final String SESSION_TYPE_SSO = "sso";
	public static final String SESSION_TYPE_REGULAR = "regular";
	
	private UserDAO userDAO;
	private AttemptService attemptService;
	private SharedCache sharedCache;
	/**
	 * Maps a login key (username, or SSO id when one is given) to the id of that key's latest
	 * session; written and read only in one-session mode.
	 */
	private Map<String, String> activeSessions;
	private ParameterService parameterService;
	

	@Autowired @Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired @Required @Qualifier("loginAttemptServiceImpl")
	public void setAttemptService(AttemptService attemptService) {
		this.attemptService = attemptService;
	}

	@Autowired @Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	@Autowired @Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	/**
	 * Ustawia globalny SecurityManager Shiro.
	 * @param securityManager instancja SecurityManagera
	 */
	@Autowired @Required
	public void setSecurityManager(org.apache.shiro.mgt.SecurityManager securityManager) {
		// Installs the manager process-wide, so every SecurityUtils.getSubject and
		// getSecurityManager call in this class depends on this setter having run.
		SecurityUtils.setSecurityManager(securityManager);
	}
	
	@PostConstruct
	public void initialize() {
		// Fetched here rather than in a setter because sharedCache is only set after injection.
		activeSessions = sharedCache.getMap("activeSessions");
	}

	public boolean isLoggedIn() {
		Object principal = getCurrentSubject().getPrincipal();
		log.debug("isLoggedIn: getPrincipal returned: "+principal);
		// A remembered subject also has a principal, so this is true for remember-me as well as
		// for a full login.
		return (principal != null);
	}

	public void ensureLoggedIn() throws InvalidSessionException {
		log.trace("ensureLoggedIn: start");
		if (!isLoggedIn()) {
			log.debug("ensureLoggedIn: not logged in, throwing AccessException");
			throw new InvalidSessionException();
		}
	}

	/**
	 * Informuje, czy bieżący użytkownik posiada którąś z podanych ról.
	 * @param roles ID ról, które należy sprawdzić
	 * @return zwraca <b>true</b> jeżeli bieżący użytkownik jest przynajmniej w jednej z podanych ról.
	 */
	public boolean hasAnyRole(Role... roles) {
		// A null array gives false, and so does an empty one because the loop never runs; the loop
		// stops at the first role the subject has.
		if (roles == null) return false;
		boolean found = false;
		for (Role role : roles) {
			if (hasRole(role)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean hasRole(Role role) {
		try {
			// checkRole throws AuthorizationException when the role is missing, which is turned
			// into false here.
			getCurrentSubject().checkRole(role.getCode());
			return true;
		} catch (AuthorizationException ae) {
			return false;
		}
	}

	public void ensureHasRole(Role role) throws InvalidSessionException{
		// Not being logged in and lacking the role both end in the same InvalidSessionException,
		// so callers cannot tell the two apart.
		ensureLoggedIn();
		if (!hasRole(role)) {
			// logged in but doesn't have the role required
			throw new InvalidSessionException();
		}
	}

	public Subject getCurrentSubject() {
		return SecurityUtils.getSubject();
	}

	public Integer getCurrentUserId() {
		// getStoredData gives null when the session is unknown; a stored value that is not an
		// Integer makes this cast throw ClassCastException.
		Integer sudoUserId = (Integer) getStoredData(SUDO_USER_ID);
		
		// For example an admin with sudoUserId 42 stored gets 42, while a non-admin with the same
		// attribute gets their own principal id.
		if (sudoUserId != null && hasRole(Role.ADMIN)) {
			return sudoUserId;
		} else {
			Subject subject = SecurityUtils.getSubject();
			
			if (subject.getPrincipal() == null) {
				return null;
			}
			
			// The principal is the user id; its string form is parsed, so a non-numeric principal
			// throws NumberFormatException.
			return Integer.parseInt(subject.getPrincipal().toString());
		}
	}

	public UserEntity getCurrentUser() {
		log.trace("start getCurrentUser()");
		Integer currentUserId = getCurrentUserId();
		log.debug("currentUserId: "+currentUserId);
		if (currentUserId == null) return null;

		// Returns null when the subject has no principal or when the DAO finds no user for the id.
		UserEntity currentUser = userDAO.findUserById(currentUserId, false, false);
		log.debug("currentUser: "+currentUser);
		return currentUser;
	}

	public AuthenticateStatus authenticate(String username, String password, String ssoId, boolean rememberMe) {

		// Read once so that the lock check, the reset and the recording below all follow the same
		// setting.
		boolean loginCounter = isInvalidLoginCounterEnabled();

		// Attempts are keyed by the SSO id when one is supplied, else by the username; a locked
		// key returns before any token is built or session touched.
		if (loginCounter && attemptService.locked(ssoId == null ? username : ssoId)) {
			// away with you, evildoer!
			return AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS;
		}
		
		// Built before the try, so an exception while looking up the SSO user reaches the caller
		// instead of becoming a status.
		AuthenticationToken token = getAuthenticationToken(username, password, ssoId, rememberMe);

		// The user trying to sign-in to the system at this moment
		// Uses "Shiro" implementation
		Subject currentSubject = getCurrentSubject();
		// Current session of the subject (created if absent).
		Session session = currentSubject.getSession();

		AuthenticateStatus status;
		// The pre-login session is stopped first, so getSession after login returns a new session;
		// attributes stored earlier, such as a captcha, do not carry over.
		try {
			// Stops old session
			session.stop();
			// Tries to log-in to the system.
			currentSubject.login(token);
			session = currentSubject.getSession();

			// Here a blank SSO id also counts as regular, whereas the token and attempt-key
			// choices test only for null.
			if (ssoId == null || ssoId.trim().isEmpty()) {
				session.setAttribute(SESSION_TYPE, SESSION_TYPE_REGULAR);
			} else {
				session.setAttribute(SESSION_TYPE, SESSION_TYPE_SSO);
			}

			status = AuthenticateStatus.OK;
			// login successful - unlock brute force attacks check
			resetAttempts(loginCounter, ssoId == null ? username : ssoId);

			log.debug("Logged on user account called '"+username+"'.");

			// The previous session recorded for this key is stopped and the new id stored, so a
			// second login by the same user ends the first login's session.
			if (isOneSessionModeEnabled()) {
				log.trace("One session mode is enabled. Removing old user's session for "+ (ssoId==null ? "username=" + username : "ssoId="+ssoId));
				String oldSessionId = activeSessions.get(ssoId == null ? username : ssoId);
				if (oldSessionId != null) {
					invalidateSession(oldSessionId);
				}
				activeSessions.put(ssoId == null ? username : ssoId, session.getId().toString());
			}
			
		} catch (UnknownAccountException uae) {

			// Unknown account and wrong credentials both map to plain FAILED and each counts as a
			// failed attempt.
			status = AuthenticateStatus.FAILED;
			log.info("Unknown account for username '"+username+"'.");
			recordAttempt(loginCounter, username);

		} catch (IncorrectCredentialsException ice) {

			status = AuthenticateStatus.FAILED;
			log.info("Incorrect credentials for account called '"+username+"'.");
			recordAttempt(loginCounter, username);

		} catch (LockedAccountException lae) {
			// Shiro's LockedAccountException is reported as an account that is not activated, and
			// it is counted as a failed attempt.
			status = AuthenticateStatus.FAILED_NOTACTIVATED;
			log.info("Account called '"+username+"' has not been activated yet!");
			recordAttempt(loginCounter, username);
		} catch (AuthenticationException ae) {

			// Must stay after the catches above, because those exceptions extend
			// AuthenticationException; anything caught here is ERROR and is not counted.
			status = AuthenticateStatus.ERROR;
			log.warn("An unexpected error occurred during logon to account called '"+username+"': "+ae.getMessage());
			if (log.isDebugEnabled()) ae.printStackTrace();

		}

		return status;
	}

	/**
	 * @return returns true when invalid login counter check is enabled, false otherwise.
	 */
	private boolean isInvalidLoginCounterEnabled() {
		// The maximum-attempts parameter defaults to 5; zero or a negative value disables
		// counting, so locked, reset and record are then never called.
		return parameterService.getIntegerParameterValue(ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5) > 0;
	}

	private void resetAttempts(boolean counterEnabled, String key) {
		if (counterEnabled) attemptService.reset(key);
	}

	private void recordAttempt(boolean counterEnabled, String key) {
		if (counterEnabled) attemptService.record(key);
	}

	private AuthenticationToken getAuthenticationToken(String username, String password, String ssoId, boolean rememberMe) {
		// Only null selects password login, and the password must then be non-null because
		// toCharArray is called on it.
		if (ssoId == null) {
			UsernamePasswordToken token = new UsernamePasswordToken();
			token.setUsername(username);
			token.setPassword(password.toCharArray());
			token.setRememberMe(rememberMe);
			return token;
		} else {
			UserEntity userEntity = userDAO.findUserBySsoId(ssoId);
			// The SSO token carries the user's id together with the SSO id.
			return new SsoToken(userEntity.getId(), ssoId);
		}
	}

	private boolean isOneSessionModeEnabled() {
		// One-session mode is off unless the parameter is set.
		return parameterService.getBoolParameterValue(ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false);
	}

	private void invalidateSession(String sessionId) {
		try {
			// The session is looked up by id through the security manager because it belongs to
			// another subject; an id that is already stopped or expired raises SessionException,
			// which is ignored.
			Session session = SecurityUtils.getSecurityManager().getSession(new DefaultSessionKey(sessionId));
			if (session != null) session.stop(); 
		} catch (SessionException e) {
			// sesja nie istnieje lub nie da sie jej zatrzymac - pomijamy
		}
	}

	public LogoutStatus logoutUser() {
		LogoutStatus status;

		Subject subject = getCurrentSubject();
		// Remembered but unauthenticated subjects are logged out too; only a subject in neither
		// state gets FAILED.
		if (subject.isAuthenticated() || subject.isRemembered()) {
			subject.logout();
			status = LogoutStatus.OK;
		} else {
			status = LogoutStatus.FAILED;
		}

		return status;
	}

	public boolean isCaptchaCorrect(String enteredCaptcha) {
		log.trace("start isCaptchaCorrect(enteredCaptcha="+enteredCaptcha+")");
		Subject subject = getCurrentSubject();
		Session session = subject.getSession();

		Captcha captcha = (Captcha) session.getAttribute(Captcha.NAME);
		// No captcha in the session gives false, for example when none was generated or
		// authenticate has since replaced the session.
		return (captcha != null && captcha.isCorrect(enteredCaptcha));
	}

	public String getRememberMeCookie() {
		// Per-thread value, so it is seen only by code running on the thread that stored it.
		return (String)ThreadContext.get(RememberMeManager.REMEMBER_ME_KEY);
	}
	
	public void storeRememberMeCookie(String rememberMeCookie) {
		ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie);
	}
	
	public void storeData(String dataKey, Object data) {
		getCurrentSubject().getSession().setAttribute(dataKey, data);
	}
	
	public Object getStoredData(String dataKey) {
		try {
			// Shiro's getSession creates a session if none exists, so this read can start one; an
			// unknown session yields null.
			return getCurrentSubject().getSession().getAttribute(dataKey);
		} catch (UnknownSessionException ex) {
			return null;
		}
	}

	public void removeData(String dataKey) {
		// Unlike getStoredData, an UnknownSessionException here reaches the caller.
		getCurrentSubject().getSession().removeAttribute(dataKey);
	}
	
	/**
	 * @param rememberMeCookie
	 * @return data about session and user
	 */
	public AuthenticationStatus checkAuthenticationStatus(String rememberMeCookie) {
		//zatrzymaj session
		log.trace("start checkAuthenticationStatus(rememberMeCookie=...)");
		//typ sesji
		String sessionType = (String) SecurityUtils.getSubject().getSession().getAttribute(SESSION_TYPE);
		// The session type is read before the session is stopped, so the status still reports it
		// although the session is discarded.
		getCurrentSubject().getSession().stop();
		
		AuthenticationStatus status = new AuthenticationStatus();
		status.setSessionType(sessionType);
		
		// user przekazal ciacho, wywolujemy tylko to
		if (rememberMeCookie != null) {
			// ciacho
			storeRememberMeCookie(rememberMeCookie);
			// Builds a subject on the id of the new session that getSession creates after the
			// stop, with the cookie already placed in ThreadContext under RememberMeManager's key.
			Builder bldr = new Subject.Builder(SecurityUtils.getSecurityManager());
			Subject subject = bldr.sessionId(SecurityUtils.getSubject().getSession().getId()).buildSubject();
			Session session = subject.getSession();
			
			status.setSessionId(session.getId().toString());
			
			Object principal = subject.getPrincipal();
			// user nie jest zalogowany
			if (principal == null) {
				// zostaje null, flaga loggedin false
			} else {
				// Writing the principals into the session lets later requests on this session id
				// resolve the user without the cookie.
				session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, subject.getPrincipals());

				// Remembered users get a one-year timeout, 1000*60*60*24*365 = 31,536,000,000 ms,
				// which needs the long literal to avoid int overflow; others get 15 minutes, or
				// 900,000 ms.
				if (subject.isRemembered()) {
				    session.setTimeout(1000l * 60 * 60 * 24 * 365);	// 1 rok
				} else {
				    session.setTimeout(1000l * 60 * 15);			// 15 minut
				}

				UserEntity currentUserDAO = userDAO.findUserById(Integer.parseInt(principal.toString()), false, false);
				
				// A missing or deleted user leaves loggedIn false, even though the principals were
				// already written to the session above.
				if (currentUserDAO != null && !currentUserDAO.isDeleted()) {
					log.debug("currentUser: "+currentUserDAO.getUsername());

					status.setSubscriptionValidTo(getSubscriptionValidTo());
					status.setLoggedIn(true);
					status.setUsername(currentUserDAO.getUsername());
					updateLastLoginDate(currentUserDAO.getId());
				}
			}
		} else {
			// Without a cookie, the status reports the current session's id and the current
			// subject's principal, if it has one.
			Subject currentUser = getCurrentSubject();
			
			status.setSessionId(currentUser.getSession().getId().toString());
			
			Object principal = currentUser.getPrincipal();
			if (principal != null) {
				UserEntity currentUserDAO = userDAO.findUserById(Integer.parseInt(principal.toString()), false, false);
				
				if (currentUserDAO != null && !currentUserDAO.isDeleted()) {
					log.debug("currentUser: "+currentUserDAO.getUsername());
					updateLastLoginDate(currentUserDAO.getId());
					status.setSubscriptionValidTo(getSubscriptionValidTo());
					status.setLoggedIn(true);
					status.setUsername(currentUserDAO.getUsername());
				}
			}
		}
		return status;
	}

	@Transactional
	private void updateLastLoginDate(Integer userId) {
		UserEntity user = userDAO.findUserById(userId, false, false);
		if (user == null) {
			log.warn("Not found user with userId="+userId+" while updating last login date");
			return;
		}
		user.setLastLoginDate(new Date());
	}

	public Date getSubscriptionValidTo() {
		// expireDate
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, and the time of day stays that of the call because only
		// year, month and day are set.
		calendar.set(2011, 11, 31);
		return calendar.getTime();
	}

    /**
     * Create session.
     * Sets userid parameter.
     * @param user User
     * @return created session id (sessionid)
     */
    public String createSession(UserEntity user) {

    	// Builds a subject for the given user with no credentials check, attaching the id under
    	// the given realm name.
    	Builder bldr = new Subject.Builder(SecurityUtils.getSecurityManager());

    	SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		principalCollection.add(user.getId(), "pl.solrivo.restserver.rest.security.CustomRealm_0");
		bldr.principals(principalCollection);

		final Subject subject = bldr.buildSubject();
		if (subject == null)
			return null;
		// Stores the principals in the new session so that later requests carrying the returned id
		// resolve to this user.
		subject.getSession().setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, subject.getPrincipals());

		return subject.getSession().getId().toString();
	}
}
