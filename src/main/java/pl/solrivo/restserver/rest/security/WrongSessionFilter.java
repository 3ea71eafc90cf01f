package pl.solrivo.restserver.rest.security;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.service.AttemptService;

/**
 * This filter checks whether the request has a valid shiro session with a logged in user.
 * Requests with invalid sessions are recorded per remote address; an address with too many
 * invalid sessions is locked. If constant session ids are allowed, repeated requests with the
 * same JSESSIONID cookie from the same address are recorded only once.
 */
@Service
public class WrongSessionFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(WrongSessionFilter.class);

	private AttemptService attemptService;
	private WrongSessionFilterConfig config;

	/**
	 *  remote address -> last invalid session id from cookie
	 */

	private Map<String, String> lastInvalidSessionIds = new ConcurrentHashMap<String, String>();


	@Autowired
	@Required
	@Qualifier("sessionAttemptServiceImpl")	
	public void setAttemptService(AttemptService attemptService) {
		this.attemptService = attemptService;
	}

	@Autowired
	@Required
	public void setConfig(WrongSessionFilterConfig config) {
		this.config = config;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException  {

		if (config.isEnabled()) {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse rep = (HttpServletResponse) response;			

			String remoteAddress = getRemoteAddress(request);			

			if(attemptService.locked(remoteAddress)) {
				rep.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// before detecting attack - check ignore list
			if(traced(req)) {

				// session is invalid if there is no shiro session or no principal
				String sessionIdInternal = req.getSession().getId();

				if(!isSessionIdValid(sessionIdInternal)) {					
					String sessionIdCookie = getSessionIdFromCookie(req);

					if(!isSessionIdConstant(sessionIdCookie, remoteAddress)) {
						log.info("Detected invalid session from " + remoteAddress + " calling " + req.getMethod() + " " + getFullUrl(req));
						attemptService.record(remoteAddress);

						if (config.isConstantSessionIdAllowed() && sessionIdCookie != null) {
							log.debug("const session id allowed, storing address "+remoteAddress+", session "+ sessionIdCookie);
							lastInvalidSessionIds.put(remoteAddress, sessionIdCookie);
						}

						if(attemptService.locked(remoteAddress)) {
							log.info("Address "+remoteAddress+" has been blocked due to too many invalid sessions");
							rep.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
							return;
						} 
					}
				} else {
					// session id is valid - reset attempts of this address
					attemptService.reset(remoteAddress);
					lastInvalidSessionIds.remove(remoteAddress);
				}
			}
		}
		chain.doFilter(request, response);	
	}

	private String getSessionIdFromCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for(Cookie cookie : cookies) {
			if(cookie.getName().equalsIgnoreCase("JSESSIONID")) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public static String getFullUrl(HttpServletRequest request) {
		StringBuffer requestURLBuffer = request.getRequestURL();
		String queryString = request.getQueryString();
	
		if (queryString == null) {
			return requestURLBuffer.toString();
		} else {
			return requestURLBuffer.append('?').append(queryString).toString();
		}
	}
	
	private String getRemoteAddress(ServletRequest request) {
		return request.getRemoteAddr();
	}

	private boolean traced(HttpServletRequest req) {
		for (String untracedUrl : config.getUntrackedUrls()) {
			if (req.getRequestURI().startsWith(untracedUrl)) {
				return false;
			}
		}
		return true;
	}

	private boolean isSessionIdConstant(String id, String address) {
		return config.isConstantSessionIdAllowed() && id != null && id.equals(lastInvalidSessionIds.get(address));
	}
	
	/**
	 * Checks that the shiro session exists and that the current subject has a principal
	 */
	private boolean isSessionIdValid(String id) {
		Session session = getShiroSession(id);
		return ( session != null && SecurityUtils.getSubject().getPrincipal() != null );
	}

	private Session getShiroSession(String id) {
		try {
			return SecurityUtils.getSecurityManager().getSession(
					new DefaultSessionKey(id));
		} catch (SessionException ex) {
			return null;
		}

	}
}
