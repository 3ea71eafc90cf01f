/*
 * Exercises WrongSessionFilter.doFilter with every collaborator mocked, so the recorded calls fix
 * the exact path a request takes. A disabled filter passes straight to the chain. An enabled one
 * first asks AttemptService whether the remote address is locked and answers 401 if so. It then
 * lets requests to untracked URIs through. For any other URI it looks up the Shiro session by the
 * servlet session id. If a principal is present it resets the address's attempts and continues. If
 * there is no principal, or no session, it records an attempt, checks the lock again, and either
 * continues or sends 401.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.service.AttemptService;

/**
 * {@link WrongSessionFilter} class tests.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ WrongSessionFilter.class, SecurityUtils.class, DefaultSessionKey.class })
public class WrongSessionFilterTests {

    private WrongSessionFilter filter;
    private AttemptService attemptService;
    private WrongSessionFilterConfig config;

    @Before
    public void setUp() {
        filter = new WrongSessionFilter();
        attemptService = PowerMock.createMock(AttemptService.class);
        // The filter gets both collaborators only through these setters, so they must be set
        // before doFilter runs.
        filter.setAttemptService(attemptService);
        // Config is mocked as a whole, so its caching is skipped here; each test records exactly
        // which config getters the filter calls.
        config = PowerMock.createMock(WrongSessionFilterConfig.class);
        filter.setConfig(config);
        // SecurityUtils is static, so it is mocked so that getSecurityManager and getSubject
        // return the mocks recorded in each test.
        PowerMock.mockStatic(SecurityUtils.class);
    }

    @Test
    public void testDisabled() throws IOException, ServletException {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(false);
        // Calling a void method on a mock before replayAll records it as expected. The disabled
        // path must call only isEnabled and then the chain.
        chain.doFilter(request, response);
        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testDirectAddress() throws IOException, ServletException {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        // An unlocked address lets processing go past the first lock gate and on to the URL check.
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        // The URI equals the only untracked entry, so the request is passed on with no session,
        // Shiro or attempt calls.
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/untracked");
        chain.doFilter(request, response);
        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUntrackedUrl() throws IOException, ServletException {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked_0");
        untrakedUrls.add("/app/test/untracked_1");
        untrakedUrls.add("/app/test/untracked_2");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        // atLeastOnce lets the filter read the URI more than once, for example while it checks
        // several entries. The match is on the first of three entries.
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/untracked_0").atLeastOnce();
        chain.doFilter(request, response);
        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testTrackedUrlWithValidSession() throws Exception {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        // The URI is not in the untracked set, so the Shiro session check runs.
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/tracked");

        HttpSession httpSession = PowerMock.createMock(HttpSession.class);
        EasyMock.expect(request.getSession()).andReturn(httpSession);
        String sessionId = "testSessionId";
        // The servlet session id becomes the key for finding the matching Shiro session.
        EasyMock.expect(httpSession.getId()).andReturn(sessionId);

        Session shiroSession = PowerMock.createMock(Session.class);
        org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock(org.apache.shiro.mgt.SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        DefaultSessionKey sessionKey = PowerMock.createMock(DefaultSessionKey.class);
        // expectNew intercepts `new DefaultSessionKey(sessionId)` inside the filter. That is why
        // WrongSessionFilter and DefaultSessionKey are listed in PrepareForTest.
        PowerMock.expectNew(DefaultSessionKey.class, sessionId).andReturn(sessionKey);
        // The security manager must be asked with exactly the intercepted key for this lookup to
        // match.
        EasyMock.expect(securityManager.getSession(sessionKey)).andReturn(shiroSession);

        Subject subject = PowerMock.createMock(Subject.class);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        Object principal = new Object();
        // Any non-null principal counts as authenticated; a plain Object is enough.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        // For an authenticated request the attempt count for the address is reset before the chain
        // continues, and no attempt is recorded.
        attemptService.reset(address);

        chain.doFilter(request, response);

        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testTrackedUrlWithInvalidSession() throws Exception {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/tracked");

        HttpSession httpSession = PowerMock.createMock(HttpSession.class);
        EasyMock.expect(request.getSession()).andReturn(httpSession);
        String sessionId = "testSessionId";
        EasyMock.expect(httpSession.getId()).andReturn(sessionId);

        Session shiroSession = PowerMock.createMock(Session.class);
        org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock(org.apache.shiro.mgt.SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        DefaultSessionKey sessionKey = PowerMock.createMock(DefaultSessionKey.class);
        PowerMock.expectNew(DefaultSessionKey.class, sessionId).andReturn(sessionKey);
        EasyMock.expect(securityManager.getSession(sessionKey)).andReturn(shiroSession);

        Subject subject = PowerMock.createMock(Subject.class);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        // A null principal on an existing session takes the invalid-session path.
        EasyMock.expect(subject.getPrincipal()).andReturn(null);

        // A null cookie array is returned, so the filter has no cookies to inspect.
        EasyMock.expect(request.getCookies()).andReturn(null);
        // The constant-session-id setting is expected to be read exactly twice on this path.
        EasyMock.expect(config.isConstantSessionIdAllowed()).andReturn(false).times(2);
        EasyMock.expect(request.getMethod()).andReturn("GET");
        EasyMock.expect(request.getRequestURL()).andReturn(new StringBuffer("http://localhost/app/test/tracked"));
        // The filter reads the method, the full URL and a null query string; a missing mock value
        // here would fail the call.
        EasyMock.expect(request.getQueryString()).andReturn(null);
        // A failed check records one attempt, and the second locked call then decides the outcome.
        // Here it is false, so the chain still runs.
        attemptService.record(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);

        chain.doFilter(request, response);

        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testTrackedUrlWithInvalidSessionAndLock() throws Exception {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/tracked");

        HttpSession httpSession = PowerMock.createMock(HttpSession.class);
        EasyMock.expect(request.getSession()).andReturn(httpSession);
        String sessionId = "testSessionId";
        EasyMock.expect(httpSession.getId()).andReturn(sessionId);

        Session shiroSession = PowerMock.createMock(Session.class);
        org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock(org.apache.shiro.mgt.SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        DefaultSessionKey sessionKey = PowerMock.createMock(DefaultSessionKey.class);
        PowerMock.expectNew(DefaultSessionKey.class, sessionId).andReturn(sessionKey);
        EasyMock.expect(securityManager.getSession(sessionKey)).andReturn(shiroSession);

        Subject subject = PowerMock.createMock(Subject.class);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        EasyMock.expect(subject.getPrincipal()).andReturn(null);

        EasyMock.expect(request.getCookies()).andReturn(null);
        EasyMock.expect(config.isConstantSessionIdAllowed()).andReturn(false).times(2);
        EasyMock.expect(request.getMethod()).andReturn("GET");
        EasyMock.expect(request.getRequestURL()).andReturn(new StringBuffer("http://localhost/app/test/tracked"));
        EasyMock.expect(request.getQueryString()).andReturn(null);
        attemptService.record(address);
        // This time the lock check after recording returns true.
        EasyMock.expect(attemptService.locked(address)).andReturn(true);
        // 401 is set and chain.doFilter is not recorded, so passing the request on would fail the
        // test.
        response.setStatus(401);

        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testTrackedUrlWithNullSession() throws Exception {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);
        Set<String> untrakedUrls = new HashSet<>();
        untrakedUrls.add("/app/test/untracked");
        EasyMock.expect(config.getUntrackedUrls()).andReturn(untrakedUrls);
        EasyMock.expect(request.getRequestURI()).andReturn("/app/test/tracked");

        HttpSession httpSession = PowerMock.createMock(HttpSession.class);
        EasyMock.expect(request.getSession()).andReturn(httpSession);
        String sessionId = "testSessionId";
        EasyMock.expect(httpSession.getId()).andReturn(sessionId);

        org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock(org.apache.shiro.mgt.SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        DefaultSessionKey sessionKey = PowerMock.createMock(DefaultSessionKey.class);
        PowerMock.expectNew(DefaultSessionKey.class, sessionId).andReturn(sessionKey);
        // A null session is recorded here, and no getSubject call is expected. The filter must not
        // ask for the subject and goes straight to recording an attempt.
        EasyMock.expect(securityManager.getSession(sessionKey)).andReturn(null);

        EasyMock.expect(request.getCookies()).andReturn(null);
        EasyMock.expect(config.isConstantSessionIdAllowed()).andReturn(false).times(2);
        EasyMock.expect(request.getMethod()).andReturn("GET");
        EasyMock.expect(request.getRequestURL()).andReturn(new StringBuffer("http://localhost/app/test/tracked"));
        EasyMock.expect(request.getQueryString()).andReturn(null);
        attemptService.record(address);
        EasyMock.expect(attemptService.locked(address)).andReturn(false);

        chain.doFilter(request, response);

        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testAddressLocked() throws Exception {
        // given
        HttpServletRequest request = PowerMock.createMock(HttpServletRequest.class);
        HttpServletResponse response = PowerMock.createMock(HttpServletResponse.class);
        FilterChain chain = PowerMock.createMock(FilterChain.class);
        EasyMock.expect(config.isEnabled()).andReturn(true);
        String address = "203.0.113.10";
        EasyMock.expect(request.getRemoteAddr()).andReturn(address);
        // The address is locked at the first check, so no URL, session, attempt-recording or chain
        // call may follow.
        EasyMock.expect(attemptService.locked(address)).andReturn(true);
        // The only response action expected is status 401.
        response.setStatus(401);

        // when
        PowerMock.replayAll();
        filter.doFilter(request, response, chain);
        // then
        PowerMock.verifyAll();
    }


}
