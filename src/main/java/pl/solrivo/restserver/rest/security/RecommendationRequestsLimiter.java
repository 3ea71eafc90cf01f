/*
 * Servlet filter that checks requests in a fixed order. It rejects a User-Agent matching neither
 * configured app regex with 401, answers 204 when no current user id is known, and, with
 * throttling on, answers 429 when the same user returns within the configured delay. Last request
 * times per user id sit in a ConcurrentHashMap shared by all request threads. Only requests that
 * pass every check go down the chain.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.service.impl.AuthenticationUtils;

/**
 * This filter verifies the user agent from request and assures that it matches requested regex
 * This filter also assures, that each user makes no more than one request
 * over the time period given by property
 */
@Service
public class RecommendationRequestsLimiter extends GenericFilterBean {

    private static final Logger log = Logger.getLogger(RecommendationRequestsLimiter.class);
    private AuthenticationUtils authenticationUtils;

    /**
     * The default is 60000 ms; a repeat request passes only when strictly more than this many ms
     * have elapsed since the stored time.
     */
    @Value("${crm.recommendations.throttling.delay[ms]:60000}")
    private long minDelaySinceLastRequest;

    @Value("${crm.recommendations.throttling.enabled:true}")
    private boolean throttlingEnabled;

    @Value("${crm.recommendations.userAgentVerification.enabled:true}")
    private boolean userAgentVerificationEnabled;

    @Value("${homeapp.android.userAgent.regex:Home\\/(\\d+.)+.*}")
    private String homeAppAndroidUserAgentRegex;

    @Value("${homeapp.ios.userAgent.regex:InternetBox\\/(\\d+.)+.*}")
    private String homeAppIosUserAgentRegex;

    //since ConcurrentHashMap does not accept primitive types we use Integer and Long
    private ConcurrentHashMap<Integer, Long> lastRequestTimes = new ConcurrentHashMap<Integer, Long>();

    @Autowired
    @Required
    public void setAuthenticationUtils(AuthenticationUtils authenticationUtils) {
        this.authenticationUtils = authenticationUtils;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        String userAgent = httpServletRequest.getHeader("User-Agent");

        if (userAgentVerificationEnabled && !userAgentIsHomeApp(userAgent)) {
            // Only the status is set and the chain is not called, so the request ends here with an
            // empty body.
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        Integer userId = authenticationUtils.getCurrentUserId();

        if (userId == null) {
            httpServletResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        long now = System.currentTimeMillis();
        if (throttlingEnabled) {
            // For a first-time user, putIfAbsent stores now and returns null, so the request
            // passes; otherwise it returns the stored time and leaves it unchanged.
            Long last = lastRequestTimes.putIfAbsent(userId, now);
            // replace succeeds only while the stored value still equals last, so when two threads
            // race for one user, only one stores its time and the other gets 429. Example: delay
            // 60000 and last 0; a request at 60001 passes and stores 60001, while one at 30000 is
            // rejected and 0 stays stored.
            if (last != null && (!minDelaySinceLastRequestReached(last) || !lastRequestTimes.replace(userId, last, now))) {
                httpServletResponse.setStatus(429);
                return;
            }
        } else {
            lastRequestTimes.put(userId, now);
        }

        chain.doFilter(httpServletRequest, httpServletResponse);
    }

    private boolean minDelaySinceLastRequestReached(long lastRequestTime) {
        // The comparison is strict, so a gap exactly equal to the delay is still rejected.
        return System.currentTimeMillis() - lastRequestTime > minDelaySinceLastRequest;
    }

    private boolean userAgentIsHomeApp(String userAgent) {
        // String.matches must match the whole header, and a missing header never counts as the
        // app.
        return userAgent != null
                && (userAgent.matches(homeAppAndroidUserAgentRegex) || userAgent.matches(homeAppIosUserAgentRegex));
    }

}
