/*
 * Unit tests for UserServiceImpl.authenticateUser, which turns an AuthenticationData (username,
 * password, remember-me flag) into an AuthenticateResponse. They use EasyMock through PowerMock.
 * Each test records the exact calls the service must make on the user DAO, the auth helper, the
 * parameter service, the clock, the Shiro subject and session, and the SSO user-info request. It
 * then replays those mocks, runs the service once and verifies that every recorded call happened.
 * The tests cover several branches: missing credentials first, then an "internal" account
 * shortcut, an optional SSO lookup, the credential check, an optional password-expiry check, and
 * finally copying session data into the response. The outcome is never read from the return value;
 * it is proved by which status the intercepted AuthenticateResponse constructor receives and which
 * setters are called on it.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

import java.util.Calendar;
import java.util.Date;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.SSOService;
import pl.solrivo.restserver.db.main.SSOServiceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest.UserInfo;

/**
 * PowerMockRunner loads the listed classes through its own class loader, so that constructor calls
 * inside them can be intercepted with expectNew and final or concrete types can be mocked.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({
    // UserServiceImpl must be prepared because the `new AuthenticateResponse(...)` and `new
    // EpicentroUserInfoRequest(...)` expressions that expectNew intercepts sit inside it. The
    // other two classes are prepared so they can be mocked as concrete types. If UserServiceImpl
    // is dropped from this list, the service builds real objects and every expectNew is left
    // unmet.
    UserServiceImpl.class,
    EpicentroUserInfoRequest.class,
    AuthenticateResponse.class
})
public class UserServiceAuthenticateUserTests extends UserServiceImplInternal {

    // Baseline success path for a local account. The user has no SSO id, the credential check
    // returns OK, and the password is still inside its expiry window. The service must then fill
    // the response from the current Shiro session and apply the remember-me session timeout. The
    // remaining tests mostly differ from this one in a single input.
    @Test
    public void testAuthenticateUserSuccessfully() throws Exception {

        // The AuthenticationData accessors are recorded with anyTimes, so the service may read
        // each field zero or more times without failing verification. The null-field tests rely on
        // that, because there the service stops before reading everything.
        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        // The lookup by name comes before any credential check. The null-username and
        // null-password tests record no lookup at all, which shows it runs only once both fields
        // are present.
        expect(userDAO.findUserByName(username))
                .andReturn(user);

        // A null SSO id selects the local path, so no SSO service, DTO or user-info request is
        // expected, and authenticate later receives null in its SSO slot.
        expect(user.getSsoId())
                .andReturn(null);

        // EasyMock matches these arguments with equals. If the service passed a different
        // remember-me flag or a non-null SSO id, this call would count as unexpected and the mock
        // would throw during replay.
        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        // The expiry interval comes from the parameter service with 0 as the default argument. The
        // value 10 is paired with the dates below, so the boundary falls exactly ten days after
        // the password creation time.
        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        // With a non-null creation date the service reads it exactly twice. The null-date tests
        // expect a single read followed by getAddedDate. A change to the number of reads breaks
        // verifyAll here, or triggers an unexpected-call error if there are more reads.
        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        // Worked example of the boundary: the password was created at 10:00:00 and "now" is ten
        // days later at 09:59:59. That is one second before creation plus the 10-day interval, so
        // the password is still valid and the status stays OK. The expired tests move "now" to
        // 10:00:01 on the same day.
        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        // The current time comes only from systemSupport and never from the JVM clock, which is
        // what lets these tests pin the boundary to the second.
        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // Intercepts `new AuthenticateResponse(AuthenticateStatus.OK)` inside the service and
        // returns the mock. The setter expectations below are therefore checked on the exact
        // object the service builds. A constructor call with any other status would not match.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        // The subject comes from the auth helper rather than from Shiro's static SecurityUtils, so
        // a plain mock is enough here.
        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        // The response's session id is the Shiro session id, returned as a Serializable and
        // expected here as the String "testSessionId". The internal-user tests show a different
        // source for this value.
        expect(session.getId()).andReturn(sessionId);

        // Calling a void method on a mock while it is recording registers an expectation. The
        // service must call setSessionId with exactly this value once, or verifyAll fails.
        response.setSessionId(sessionId);

        // Date is mocked only so that identity is what matters: the service has to pass the
        // helper's value straight to the response without building a new Date.
        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        // The cookie is expected in the response only because the remember-me flag is true and the
        // helper returned a non-null cookie. The NotRememberMe and NoRememberMeCookie tests drop
        // this expectation.
        response.setRememberMeCookie(rememberMeCookie);

        // A second getSession expectation is needed because each expect allows one call by
        // default. On the normal path the service fetches the session twice, once for the id and
        // once to set the timeout. The internal-user tests expect only one fetch.
        expect(subject.getSession())
                .andReturn(session);

        // Shiro's setTimeout takes milliseconds. The larger value 1471228928L is expected only
        // when remember-me is on and a cookie came back. Every other success case expects 900000L,
        // so the two inputs together select the longer timeout.
        session.setTimeout(1471228928L);

        // The user's username and email are read only on the normal success path. The failure,
        // expired and internal-user tests leave them unrecorded, so reading them there would
        // throw.
        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        // replayAll switches every mock and constructor interception to replay mode, and verifyAll
        // then fails on any recorded call that never happened. These default mocks do not check
        // order, so the order of the lines above describes the flow without enforcing it.
        replayAll();

        // The return value is ignored on purpose; the mock response returned by expectNew is the
        // result, and its constructor status and setter calls are what the test checks.
        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Same inputs as the baseline: a non-null creation date one second inside the 10-day window.
    // It pins the not-expired result for the branch where the creation date itself is used.
    @Test
    public void testAuthenticateUserPasswordNotExpiredWithWithPasswordCreationDate() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        // Two reads again: the non-null creation date is the one compared against now, so
        // getAddedDate must not be called on this branch.
        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        // 09:59:59 ten days after a 10:00:00 creation keeps the difference one second under the
        // interval, so the status stays OK.
        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        session.setTimeout(1471228928L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Covers the fallback when the user has no password creation date. The account's added date
    // then stands in as the start of the expiry window.
    @Test
    public void testAuthenticateUserPasswordNotExpiredWithWithoutPasswordCreationDate() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        // A null creation date is read once, then the service moves on. A second read of this
        // getter would fail here because only one call is recorded.
        expect(user.getPasswordCreationDate())
                .andReturn(null);

        // The added date has the same 10:00:00 start that the other tests use for the creation
        // date, so the same ten-day arithmetic applies to the fallback.
        expect(user.getAddedDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0));

        // One second before the tenth-day boundary, so the account still authenticates with OK
        // even though its window is measured from the added date.
        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        session.setTimeout(1471228928L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Expired password with a creation date present. authenticate still returns OK, but the expiry
    // check turns the result into FAILED_PASSWORDEXPIRED.
    @Test
    public void testAuthenticateUserPasswordExpiredWithPasswordCreationDate() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        // The creation date is again read twice, which shows the expiry computation follows the
        // same reads as in the not-expired case.
        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        // 10:00:01 on the tenth day is one second past creation plus 10 days, the smallest step
        // over the boundary that the tests use.
        Date now = constructDate(2014, Calendar.JUNE, 11, 10, 0, 1);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // Only the expired-status constructor is intercepted. No subject, session or cookie calls
        // are recorded, so the service must return before touching the Shiro session. Any session
        // access on this path throws.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Expired case on the fallback branch. With no creation date, the added date starts the
    // window, and one second past ten days gives FAILED_PASSWORDEXPIRED.
    @Test
    public void testAuthenticateUserPasswordExpiredWithoutPasswordCreationDate() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        // A single read returning null, followed by the added date, is the same fallback order as
        // in the not-expired fallback test.
        expect(user.getPasswordCreationDate())
                .andReturn(null);

        expect(user.getAddedDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0));

        // Same one-second overshoot as the other expired tests, which shows the added date is
        // measured with the same interval.
        Date now = constructDate(2014, Calendar.JUNE, 11, 10, 0, 1);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // As in the other expired cases, nothing after the status decision is recorded, so the
        // session stays untouched.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // With checkPasswordExpiration false, the service must skip the whole expiry block. The
    // parameter service, both date getters and systemSupport are left unrecorded, so calling any
    // of them would throw.
    @Test
    public void testAuthenticateUserCheckPasswordExpirationDistabled() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        // The only input that differs from the baseline; everything about session handling and the
        // remember-me timeout stays the same.
        boolean checkPasswordExpiration = false;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        // Right after OK from authenticate the service goes straight to building the response,
        // with no interval lookup in between.
        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        session.setTimeout(1471228928L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Remember-me is off, but the helper still hands back a cookie. This pins the rule that the
    // flag, not just a non-null cookie, decides whether the cookie reaches the response.
    @Test
    public void testAuthenticateUserNotRememberMe() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        // The false flag is passed unchanged to authenticate below; a service that forced it to
        // true would fail the argument match.
        boolean rememberMe = false;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        // The cookie is still fetched on this path, but no setRememberMeCookie call is recorded.
        // Setting it on the response would be an unexpected call.
        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        // The shorter 900000L timeout is expected whenever the longer remember-me timeout does not
        // apply.
        session.setTimeout(900000L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Remember-me is requested but the helper returns no cookie. Both the cookie setter and the
    // longer timeout need a non-null cookie, not just the flag.
    @Test
    public void testAuthenticateUserNoRememberMeCookie() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        // A null cookie leaves setRememberMeCookie unrecorded, so the service must not call it
        // even with null.
        expect(authUtils.getRememberMeCookie())
                .andReturn(null);

        expect(subject.getSession())
                .andReturn(session);

        // The shorter timeout applies even though the flag is true, because no cookie came back.
        session.setTimeout(900000L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Another expired-password case on the creation-date branch, with the same dates and
    // expectations as the earlier one: authenticate succeeds, expiry wins.
    @Test
    public void testAuthenticateUserPasswordExpired() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 10, 0, 1);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // FAILED_PASSWORDEXPIRED is built and nothing else follows, which confirms again that
        // expiry is checked before any session data is read.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A non-OK status from authenticate is passed through to the response as is. This case checks
    // FAILED_EXCESSIVEATTEMPTS.
    @Test
    public void testAuthenticateUserExcessiveAttempts() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        // Because authenticate fails, the expiry interval, dates and clock are never consulted,
        // which shows the expiry check runs only after an OK result.
        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // The response is built with the helper's exact status, and no setters are recorded, so a
        // failed login carries no session id, subscription date or cookie.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Pass-through of FAILED_NOTACTIVATED, checked the same way as the excessive-attempts case: no
    // expiry check, no session data.
    @Test
    public void testAuthenticateUserNotActivates() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.FAILED_NOTACTIVATED);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // The constructor must receive the helper's status unchanged; mapping it to a generic
        // FAILED would leave this expectation unmet.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_NOTACTIVATED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // The plain FAILED status from the credential check takes the same short exit as the other
    // failure statuses.
    @Test
    public void testAuthenticateUserFailed() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.FAILED);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // The username "internal" takes a separate path. The user lookup and SSO-id read still happen,
    // but authenticate, the expiry check and the user's name and email are all skipped, and the
    // response is OK.
    @Test
    public void testAuthenticateUserForInternalUsername() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        // The path is chosen by this exact username; with any other name the baseline expectations
        // apply.
        String username = "internal";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        // The SSO id is still read for the internal account, so the lookup and SSO-id read come
        // before the internal check. A null id keeps the SSO request out of the picture.
        expect(user.getSsoId())
                .andReturn(null);

        // The OK constructor is expected without any authenticate call, so the status here is
        // decided by the username alone.
        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        // The current subject is still fetched, but only to reach the session for its timeout;
        // session.getId is never recorded on this path.
        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        // On the internal path the response's session id is the supplied password value, not a
        // Shiro session id.
        response.setSessionId(password);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        Session session = createMock(Session.class);

        // Only one getSession is recorded here, unlike the two on the normal path. A second fetch
        // would fail as an unexpected call.
        expect(subject.getSession())
                .andReturn(session);

        // The internal path follows the same timeout rule as the normal path: remember-me with a
        // cookie gives the longer value.
        session.setTimeout(1471228928L);

        // No user.getUsername or getEmail is recorded, so the internal path must not read them.
        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Internal account with remember-me off: the session-id and subscription steps are the same,
    // but the cookie is left out of the response and the shorter timeout applies.
    @Test
    public void testAuthenticateUserForInternalUsernameAndNotRememberMe() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "internal";

        String password = "testPassword";

        boolean rememberMe = false;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        response.setSessionId(password);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        // The cookie is fetched but setRememberMeCookie is not recorded, the same rule the normal
        // path follows when the flag is false.
        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        // The shorter timeout, because the remember-me flag is false.
        session.setTimeout(900000L);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // Internal account where remember-me is on but the helper returns no cookie. The result
    // matches the normal path: no cookie setter and the shorter timeout.
    @Test
    public void testAuthenticateUserForInternalUsernameAndNoRememberMeCookie() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "internal";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        expect(user.getSsoId())
                .andReturn(null);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        response.setSessionId(password);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        // A null cookie suppresses both the response cookie and the longer timeout, even though
        // the flag is true.
        expect(authUtils.getRememberMeCookie())
                .andReturn(null);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        session.setTimeout(900000L);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // SSO success path. A non-empty SSO id makes the service ask the user's SSO service for user
    // info with the supplied credentials before calling authenticate. After that, the flow matches
    // the local baseline.
    @Test
    public void testAuthenticateSsoUserSuccessfully() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        // A non-null, non-empty id switches to the SSO branch; the empty-string test shows that ""
        // is treated like null.
        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        // The SSO service entity comes from the user row and is turned into its DTO form before
        // the request is built.
        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        // Intercepts construction of the user-info request. The service must pass the raw
        // username, the raw password, the DTO and the SSO parameter DAO in this order, and any
        // other argument fails the match.
        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        // A real UserInfo is used because only its public fields are read. The error field stays
        // null here, which counts as success.
        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        // The id matches the user's stored SSO id, so this test cannot tell which of the two the
        // service passes on to authenticate.
        userInfo.id = ssoId;

        // The token is never among the expected arguments elsewhere. Only whether it is null
        // matters, as the AuthTokenNull test shows.
        userInfo.authToken = authToken;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        // On the SSO branch the SSO id takes the third argument that is null on the local path.
        expect(authUtils.authenticate(
                username,
                password,
                ssoId,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        // After a successful SSO check the local expiry rule still applies, with the same 10-day
        // interval and the same twice-read creation date.
        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        // One second inside the window, as in the baseline, so the status stays OK.
        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        // The longer timeout applies because remember-me is on and a cookie came back, the same
        // rule as for local accounts.
        session.setTimeout(1471228928L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // SSO account with remember-me off: the SSO request and authenticate still run, but the cookie
    // is left out of the response and the shorter timeout is set.
    @Test
    public void testAuthenticateSsoUserNotRememberMe() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = false;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        userInfo.authToken = authToken;

        userInfo.id = ssoId;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        // The false flag is passed unchanged to authenticate, together with the SSO id.
        expect(authUtils.authenticate(
                username,
                password,
                ssoId,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        // The cookie is fetched but not set, since no setRememberMeCookie call is recorded.
        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        // Shorter timeout because the flag is false.
        session.setTimeout(900000L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // SSO account with remember-me on but no cookie from the helper, which leads to the shorter
    // timeout and no cookie setter.
    @Test
    public void testAuthenticateSsoUserNullRememberMeCookie() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        userInfo.authToken = authToken;

        userInfo.id = ssoId;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        expect(authUtils.authenticate(
                username,
                password,
                ssoId,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        // A null cookie leaves the response cookie unset and stops the longer timeout.
        expect(authUtils.getRememberMeCookie())
                .andReturn(null);

        expect(subject.getSession())
                .andReturn(session);

        // Even with the flag on, the missing cookie selects 900000L.
        session.setTimeout(900000L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // SSO account with the expiry check turned off. The parameter service, date getters and clock
    // are all unrecorded, and the helper also returns no cookie.
    @Test
    public void testAuthenticateSsoUserPasswordExpirationDisabld() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        // This flag alone removes the expiry block from the SSO path, just as it does on the local
        // path.
        boolean checkPasswordExpiration = false;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        userInfo.authToken = authToken;

        userInfo.id = ssoId;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        expect(authUtils.authenticate(
                username,
                password,
                ssoId,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        // The response is built right after authenticate returns OK, with no interval lookup in
        // between.
        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        expect(authUtils.getRememberMeCookie())
                .andReturn(null);

        expect(subject.getSession())
                .andReturn(session);

        // The shorter timeout comes from the null cookie below, not from the expiry flag.
        session.setTimeout(900000L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // SSO account whose password is expired. The SSO request and authenticate both succeed, but
    // the local expiry check still fails the login with FAILED_PASSWORDEXPIRED.
    @Test
    public void testAuthenticateSsoUserPaswordExpired() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        userInfo.authToken = authToken;

        userInfo.id = ssoId;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        expect(authUtils.authenticate(
                username,
                password,
                ssoId,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        // 10:00:01 on the tenth day, one second past the boundary.
        Date now = constructDate(2014, Calendar.JUNE, 11, 10, 0, 1);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // No session calls follow, so the SSO path also stops before touching the session when the
        // password is expired.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A non-null error field in the returned user info fails the login with FAILED before
    // authenticate is called. authenticate is not recorded, so calling it would throw.
    @Test
    public void testAuthenticateSsoUserUserInfoError() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        String authToken = "testAuthToken";

        userInfo.authToken = authToken;

        userInfo.id = ssoId;

        // Only this field differs from the SSO success setup, so a non-null error overrides an
        // otherwise complete reply that has both id and token.
        userInfo.error = "testError";

        expect(infoRequest.execute())
                .andReturn(userInfo);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // Plain FAILED, with no setters recorded.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A reply without an auth token is rejected with FAILED, even though its error field is null
    // and its id is set.
    @Test
    public void testAuthenticateSsoUserAuthTokenNull() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();

        // Explicit null token. This single difference from the success setup decides the result.
        userInfo.authToken = null;

        userInfo.id = ssoId;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // No authenticate call is recorded, so the token check happens before the credentials
        // reach the auth helper.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A null reply from the user-info request gives ERROR rather than FAILED, which separates a
    // missing answer from an answer that rejects the user.
    @Test
    public void testAuthenticateSsoUserUserInfoNull() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        String ssoId = "testSsoId";

        expect(user.getSsoId())
                .andReturn(ssoId);

        EpicentroUserInfoRequest infoRequest = createMock(EpicentroUserInfoRequest.class);

        SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);

        expect(user.getSsoService())
                .andReturn(ssoServiceEntity);

        SSOService ssoService = createMock(SSOService.class);

        expect(ssoServiceEntity.toDTO())
                .andReturn(ssoService);

        expectNew(EpicentroUserInfoRequest.class,
                username,
                password,
                ssoService,
                ssoParameterDAO)
                .andReturn(infoRequest);

        // execute returns null, so the service must check for null before reading any field;
        // reading a field would throw a NullPointerException and never build the ERROR response.
        UserInfo userInfo = null;

        expect(infoRequest.execute())
                .andReturn(userInfo);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // ERROR is the only status built, and nothing else is recorded afterwards.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.ERROR)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // An empty-string SSO id is treated like null. getSsoService and the user-info request are
    // unrecorded, and authenticate receives null, not "", in its SSO slot.
    @Test
    public void testAuthenticateSsoUserWithEmptySsoId() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        UserEntity user = createMock(UserEntity.class);

        expect(userDAO.findUserByName(username))
                .andReturn(user);

        // The only input that differs from the local baseline; the assertions below match the
        // baseline exactly.
        expect(user.getSsoId())
                .andReturn("");

        // The SSO argument is null even though the stored id is "", so the service must turn the
        // empty string into null before the call.
        expect(authUtils.authenticate(
                username,
                password,
                null,
                rememberMe
        )).andReturn(AuthenticateResponse.AuthenticateStatus.OK);

        Integer expirationInterval = 10;

        expect(parameterService.getIntegerParameterValue(
                USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL,
                0
        )).andReturn(expirationInterval);

        expect(user.getPasswordCreationDate())
                .andReturn(constructDate(2014, Calendar.JUNE, 1, 10, 0, 0))
                .times(2);

        Date now = constructDate(2014, Calendar.JUNE, 11, 9, 59, 59);

        expect(systemSupport.getCurrentDate())
                .andReturn(now);

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        expectNew(AuthenticateResponse.class, AuthenticateStatus.OK)
                .andReturn(response);

        Subject subject = createMock(Subject.class);

        expect(authUtils.getCurrentSubject())
                .andReturn(subject);

        Session session = createMock(Session.class);

        expect(subject.getSession())
                .andReturn(session);

        String sessionId = "testSessionId";

        expect(session.getId()).andReturn(sessionId);

        response.setSessionId(sessionId);

        Date subscriptionValidTo = createMock(Date.class);

        expect(authUtils.getSubscriptionValidTo())
                .andReturn(subscriptionValidTo);

        response.setSubscriptionValidTo(subscriptionValidTo);

        String rememberMeCookie = "testRememberMeCookie";

        expect(authUtils.getRememberMeCookie())
                .andReturn(rememberMeCookie);

        response.setRememberMeCookie(rememberMeCookie);

        expect(subject.getSession())
                .andReturn(session);

        session.setTimeout(1471228928L);

        expect(user.getUsername())
                .andReturn(username);

        expect(user.getEmail())
                .andReturn("testEmail");

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A null password fails at once with FAILED. The DAO, auth helper and every other collaborator
    // are left unrecorded, so the service must not look the user up or call anything else.
    @Test
    public void testAuthenticateUserNullPassword() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = "testUsername";

        String password = null;

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // The FAILED response is built straight away, with no setters.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

    // A null username takes the same immediate FAILED exit as a null password, again before the
    // user lookup.
    @Test
    public void testAuthenticateUserNullUsername() throws Exception {

        AuthenticationData data = createMock(AuthenticationData.class);

        String username = null;

        String password = "testPassword";

        boolean rememberMe = true;

        expect(data.getUsername())
                .andReturn(username)
                .anyTimes();

        expect(data.getPassword())
                .andReturn(password)
                .anyTimes();

        expect(data.isRememberMe())
                .andReturn(rememberMe)
                .anyTimes();

        boolean checkPasswordExpiration = true;

        AuthenticateResponse response = createMock(AuthenticateResponse.class);

        // The same constructor expectation as the null-password case: the two null-field checks
        // lead to the same result.
        expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED)
                .andReturn(response);

        replayAll();

        userService.authenticateUser(data, checkPasswordExpiration);

        verifyAll();
    }

}
