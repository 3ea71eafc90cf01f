/*
 * Servlet filter that, when its config reports it enabled, first rejects requests from remote
 * addresses the attempt service marks as locked. For URIs not under an untracked prefix, it then
 * checks the request's session id against Shiro's security manager. An invalid session records an
 * attempt for the address and answers 401 once that makes the address locked. A valid session
 * resets the address's record. Requests that are not stopped, including every request while the
 * filter is disabled, continue down the chain.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.service.AttemptService;

/**
 * Filter checking authorization of every request in session - if it is correct, then resets attempt counter of the address.
 *
 */
@Service
public class WrongSessionFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(WrongSessionFilter.class);

	private AttemptService attemptService;
	private WrongSessionFilterConfig config;


	/**
	 * The qualifier selects the AttemptService bean named sessionAttemptServiceImpl.
	 */
	@Autowired @Required @Qualifier(value="sessionAttemptServiceImpl")
	public void setAttemptService(AttemptService attemptService) {
		this.attemptService = attemptService;
	}

	@Autowired @Required
	public void setConfig(WrongSessionFilterConfig config) {
		this.config = config;
	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// check only if enabled
		if (config.isEnabled()) {
			HttpServletRequest req = (HttpServletRequest)request;
			HttpServletResponse rep = (HttpServletResponse)response;

			String remoteAddress = getRemoteAddress(req);

			// check if address is not locked by login attempt service
			if (attemptService.locked(remoteAddress)) {
				// A locked address is refused before any session check, so it neither records nor
				// resets attempts.
				rep.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			if (this.traced(req)) {
				// getSession() creates an HTTP session when the request has none, and that
				// session's id is the one looked up in Shiro.
				if (!isSessionValid(req.getSession().getId())) {
					// no such session
					log.info("Detected invalid session from " + remoteAddress + " calling " + req.getMethod() +" " + getFullUrl(req));
					// Recording first and then re-checking the lock means the request that reaches
					// the limit is itself rejected, while earlier invalid ones still go on to the
					// chain.
					attemptService.record(remoteAddress);
					if (attemptService.locked(remoteAddress)){
						// address has been locked
						log.info("Address " + remoteAddress + " has been blocked due to too many invalid sessions");
						rep.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
				} else {
					// Any request with a valid session clears the address's record.
					attemptService.reset(remoteAddress);
				}
			}
		}
		chain.doFilter(request, response);
	}
	
	public static String getFullUrl(HttpServletRequest request) {
	    String reqUrl = request.getRequestURL().toString();
	    String query = request.getQueryString();

	    if (query != null) {
	        reqUrl += "?"+query;
	    }

	    return reqUrl;
	} 


	private String getRemoteAddress(ServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * Prefix matching: an untracked entry /login also excludes /login/sso. An empty set means
	 * every URI is traced.
	 */
	private boolean traced(HttpServletRequest req) {
		for (String untracedUrl : config.getUntrackedUrls()) {
			if (req.getRequestURI().startsWith(untracedUrl)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Two conditions must hold: the session must resolve by id, and the current thread's subject
	 * must have a principal. The subject comes from SecurityUtils and is not built from the
	 * looked-up session.
	 */
	private boolean isSessionValid(String id) {
		Session session = getShiroSession(id);
		// session must exist and be associated to user
		if (session!=null) {
			Subject currentUser = SecurityUtils.getSubject();
			return currentUser.getPrincipal() != null;
		}
		return false;
	}

	private Session getShiroSession(String id) {
		try {
			// A SessionException from the lookup is turned into null, which the caller treats as
			// an invalid session.
			return SecurityUtils.getSecurityManager().getSession(new DefaultSessionKey(id));
		} catch (SessionException ex) {
			return null;
		}
	}

}
