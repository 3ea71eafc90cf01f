/*
 * Unit tests that drive userService.authenticateUser through each of its branches by recording
 * expected calls on mocks and checking them afterwards; no test inspects a return value. Each test
 * records the calls the service must make on the inherited collaborators (userDAO, authUtils,
 * parameterService, systemSupport, ssoProviderFactory) and on mocks it creates itself. It then
 * calls PowerMock.replayAll, runs the service once, and calls PowerMock.verifyAll. Because
 * createMock mocks reject calls that were not recorded, and verifyAll rejects recorded calls that
 * never happened, each test pins down exactly which path the service takes. The paths covered are
 * local credentials, SSO-backed users, the username "internal", password expiry, remember-me
 * handling and null credentials.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;

import java.util.Date;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.restserver.db.main.SSOServiceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.sso.SsoProvider;
import pl.solrivo.restserver.sso.SsoProviderException;
import pl.solrivo.restserver.sso.SsoProviderException.ErrorCode;
import pl.solrivo.restserver.sso.SsoUser;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner is required for expectNew, which only intercepts the `new
 * AuthenticateResponse(...)` inside UserServiceImpl if UserServiceImpl is prepared for test; it is
 * listed alongside AuthenticateResponse and SsoProvider so PowerMock can rewrite all three. The
 * fields userService, userDAO, authUtils, parameterService, systemSupport and ssoProviderFactory
 * are not declared here and come from UserServiceImplInternal. Every test records expectations on
 * them, so they must be mocks that replayAll and verifyAll reach.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ UserServiceImpl.class, SsoProvider.class, AuthenticateResponse.class })
public class UserServiceAuthenticateUserTests extends UserServiceImplInternal {

  // Baseline success path for a local (non-SSO) user: the credentials are accepted, the password
  // has not expired, and remember-me is requested with a cookie available. The response therefore
  // gets a session id, the subscription end, the cookie and the longer session timeout. Most later
  // tests copy this one and change a single input, so a change to the service's call sequence
  // usually has to be made in all of them.
  @Test
  public void testAuthenticateUserSuccessfully() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    // anyTimes lets the service read each credential field as often as it likes, including not at
    // all; these three are the only expectations in the test that leave the call count open.
    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    // With the flag true, the service must read the expiry interval, the password date and the
    // clock; with false, as in the disabled tests, none of those calls may happen.
    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    // The user is looked up by the submitted username before any authentication. The same mock
    // user then supplies the SSO id, the password dates and, on success, the username and email.
    expect(userDAO.findUserByName(username)).andReturn(user);
    // A null SSO id selects the local path: no SSO service, factory or provider is touched, and
    // authUtils.authenticate gets null as its ssoId argument.
    expect(user.getSsoId()).andReturn(null);
    // The status returned here drives the rest of the flow. OK continues to the expiry check and
    // session setup, while a failure status is copied straight into the response, as the FAILED_*
    // tests show.
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    // The interval is read with 0 passed as the default. Returning 10 means a password more than
    // ten days old is expired, which the one-second offsets on either side of ten days in these
    // tests demonstrate.
    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    // times(2) requires the service to read a non-null creation date exactly twice. When the date
    // is null, the service reads it once and falls back to getAddedDate, as in the
    // WithoutPasswordCreationDate tests.
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    // The current time is ten days minus one second after the password date, so with an interval
    // of 10 the password is still valid. The expired tests use ten days plus one second. No test
    // uses exactly ten days, so these tests leave that instant undecided.
    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // expectNew makes the service's `new AuthenticateResponse(AuthenticateStatus.OK)` return this
    // mock. A construction with any other status would not match, so this line is what asserts the
    // final status.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    // The current Shiro subject is fetched once, and its session is read twice: first for the id
    // that goes into the response, then again to set the timeout.
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    // Calling a void method on a mock before replay records it as an expected call, so the service
    // must copy the session id into the response exactly once.
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    // The subscription end comes from authUtils and is only forwarded; a Date mock with no
    // expectations works because any method call on it would fail the test.
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    // The cookie is copied into the response only because remember-me was requested and authUtils
    // returned a non-null cookie. The NotRememberMe and NoRememberMeCookie tests show that if
    // either condition fails, this call is skipped.
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    // The longer timeout goes with a remember-me cookie in the response. Every case without one
    // expects 900000L instead, a value Shiro's Session.setTimeout reads as milliseconds.
    session.setTimeout(1471228928L);

    // After a successful local or SSO login, the service reads the stored username and email from
    // the user entity. The internal-user tests and every failure test record neither read, so the
    // service must not make them there.
    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    // Switches every mock registered with PowerMock, including the constructor interception, from
    // recording to replay. Calls made before this line are expectations; calls made after it are
    // checked against them.
    PowerMock.replayAll();

    // The result is not asserted. It is the expectNew mock, and what the test checks are the
    // setter calls recorded on it.
    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    // Fails if any recorded call with a fixed count (everything except the anyTimes getters) did
    // not happen the expected number of times, for example if the service skipped setting the
    // session timeout.
    PowerMock.verifyAll();
  }

  // Records the same calls as the baseline test, for the case where a password creation date
  // exists and the current time is still inside the ten-day interval.
  @Test
  public void testAuthenticateUserPasswordNotExpiredWithWithPasswordCreationDate()
      throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    // The creation date is non-null and read twice, so the service must not consult getAddedDate;
    // no expectation for it is recorded.
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    // One second short of ten days after the creation date, so the response below is built with
    // OK.
    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(1471228928L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Covers the fallback used when the user has no password creation date: the account's added date
  // becomes the reference point for expiry.
  @Test
  public void testAuthenticateUserPasswordNotExpiredWithWithoutPasswordCreationDate()
      throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    // A null creation date is read only once. The service must then call getAddedDate exactly
    // once, or verifyAll fails.
    expect(user.getPasswordCreationDate()).andReturn(null);
    // The added date takes the place of the creation date, so the same ten-days-minus-one-second
    // offset below keeps the password valid.
    expect(user.getAddedDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0));

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(1471228928L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // An expired password with a creation date: the credentials are accepted, but the service must
  // stop after building a FAILED_PASSWORDEXPIRED response.
  @Test
  public void testAuthenticateUserPasswordExpiredWithPasswordCreationDate() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    // authenticate still returns OK. The expiry check runs only after the credentials are
    // accepted, so correct credentials with an old password still lead to the expired status.
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    // Ten days plus one second after the creation date with an interval of 10, so the password is
    // expired.
    Date now = Utils.constructDate(2014, 5, 11, 10, 0, 1);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // Nothing is recorded after this construction: no subject, session, subscription, cookie,
    // username or email calls. Any session setup for an expired password would fail as an
    // unexpected call.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // An expired password when the creation date is null, so expiry is measured from the added date
  // instead.
  @Test
  public void testAuthenticateUserPasswordExpiredWithoutPasswordCreationDate() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    // A single read of the null creation date, then one read of the added date, which is used as
    // the reference point.
    expect(user.getPasswordCreationDate()).andReturn(null);
    expect(user.getAddedDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0));

    // One second past ten days after the added date, so the result matches the creation-date case:
    // FAILED_PASSWORDEXPIRED and no session setup.
    Date now = Utils.constructDate(2014, 5, 11, 10, 0, 1);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Expiry checking turned off by the caller: the success flow stays as in the baseline, but
  // nothing related to expiry may be called.
  @Test
  public void testAuthenticateUserCheckPasswordExpirationDistabled() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    // With the flag false, no parameterService, password-date or clock calls are recorded, so any
    // attempt to check expiry would fail as an unexpected call.
    boolean checkPasswordExpiration = false;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // The response is built with OK directly after authenticate, with no dates compared in
    // between.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(1471228928L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Remember-me not requested: the flow is the baseline except that the cookie is not put into the
  // response and the shorter timeout is used.
  @Test
  public void testAuthenticateUserNotRememberMe() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    // rememberMe false is passed through to authUtils.authenticate below. It alone decides that no
    // cookie is set, even though authUtils still returns one.
    boolean rememberMe = false;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    // The service still asks authUtils for the cookie without remember-me. Only the copy into the
    // response is skipped, which is why setRememberMeCookie is not recorded.
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    // rememberMeCookie isn't set
    expect(subject.getSession()).andReturn(session);
    // With no cookie in the response, the session gets the shorter timeout.
    session.setTimeout(900000L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Remember-me requested, but authUtils returns no cookie. The outcome is the same as not
  // requesting remember-me.
  @Test
  public void testAuthenticateUserNoRememberMeCookie() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    // A null cookie means setRememberMeCookie is not expected, so the service must check the
    // cookie for null before copying it.
    expect(authUtils.getRememberMeCookie()).andReturn(null);
    // rememberMeCookie isn't set
    expect(subject.getSession()).andReturn(session);
    // With no cookie set, the shorter timeout applies even though rememberMe is true.
    session.setTimeout(900000L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Records the same calls as the expired-with-creation-date test: the password is older than the
  // interval, so only a FAILED_PASSWORDEXPIRED response is built.
  @Test
  public void testAuthenticateUserPasswordExpired() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    // Ten days plus one second after the creation date, against an interval of 10.
    Date now = Utils.constructDate(2014, 5, 11, 10, 0, 1);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // A failure status from authUtils is passed straight into the response. No expiry check, subject
  // access or user reads may follow.
  @Test
  public void testAuthenticateUserExcessiveAttempts() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    // FAILED_EXCESSIVEATTEMPTS comes from authUtils; the service does not compute it, it only
    // forwards it.
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // The response carries the same status that authenticate returned, and nothing else is
    // recorded afterwards.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Same shape as the excessive-attempts test, with FAILED_NOTACTIVATED forwarded unchanged into
  // the response.
  @Test
  public void testAuthenticateUserNotActivates() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.FAILED_NOTACTIVATED);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_NOTACTIVATED)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Plain FAILED from authUtils: the response is built with FAILED, and the parameter service,
  // clock and session are never touched.
  @Test
  public void testAuthenticateUserFailed() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.FAILED);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED).andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // The username "internal" follows a separate path. authUtils.authenticate, the expiry interval
  // and the clock are never consulted, even though checkPasswordExpiration is true, and the
  // response is built with OK directly.
  @Test
  public void testAuthenticateUserForInternalUsername() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "internal";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    // The user lookup and SSO id read still happen before the internal path branches off.
    expect(user.getSsoId()).andReturn(null);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    // The subject is fetched, but its session is read only once, for the timeout; session.getId is
    // not recorded.
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    // On this path the session id in the response is the submitted password itself, not a Shiro
    // session id.
    response.setSessionId(password);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    // Remember-me with a cookie gives the longer timeout, as in the baseline. No username or email
    // reads are recorded, so the service must not make them on this path.
    session.setTimeout(1471228928L);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Internal user without remember-me: the password still becomes the session id, but the cookie
  // is not copied.
  @Test
  public void testAuthenticateUserForInternalUsernameAndNotRememberMe() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "internal";
    String password = "testPassword";
    boolean rememberMe = false;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    response.setSessionId(password);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    // The cookie is still requested from authUtils, and its copy into the response is skipped
    // because rememberMe is false.
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    // rememberMeCookie will not be set

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    // With no cookie in the response, the shorter timeout applies on the internal path too.
    session.setTimeout(900000L);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Internal user with remember-me requested, but no cookie available from authUtils.
  @Test
  public void testAuthenticateUserForInternalUsernameAndNoRememberMeCookie() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "internal";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    expect(user.getSsoId()).andReturn(null);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    response.setSessionId(password);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    // A null cookie leads to the same outcome as not requesting remember-me: no
    // setRememberMeCookie call.
    expect(authUtils.getRememberMeCookie()).andReturn(null);
    // rememberMeCookie will not be set

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    // With no cookie in the response, the shorter timeout applies.
    session.setTimeout(900000L);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // Success for an SSO-backed user. The external provider must accept the credentials before local
  // authentication runs, and the rest matches the baseline.
  @Test
  public void testAuthenticateSsoUserSuccessfully() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    // A non-null, non-empty SSO id selects the SSO path; the empty-id test shows that "" is
    // treated like null.
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    // The user's SSO service entity supplies the name that ssoProviderFactory uses to choose the
    // provider.
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    // The provider is called with the submitted username and password. The returned SsoUser has no
    // recorded expectations, so the service may hold or pass it along but not call it.
    expect(ssoProvider.fetchUser(username, password)).andReturn(ssoUser);

    // The stored SSO id is passed to authenticate in place of the null used for local users.
    expect(authUtils.authenticate(username, password, ssoId, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    // SSO users go through the same expiry rules, reading the password creation date twice.
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(1471228928L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // SSO login without remember-me: the provider and expiry steps are unchanged, and only the
  // cookie handling and timeout differ.
  @Test
  public void testAuthenticateSsoUserNotRememberMe() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    // rememberMe false is passed both to authenticate and to the cookie decision below.
    boolean rememberMe = false;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    expect(ssoProvider.fetchUser(username, password)).andReturn(ssoUser);

    expect(authUtils.authenticate(username, password, ssoId, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    // The cookie is requested but not copied into the response.
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    // rememberMeCookie will not be set
    expect(subject.getSession()).andReturn(session);
    // The shorter timeout, as for local users without remember-me.
    session.setTimeout(900000L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // SSO login with remember-me requested but a null cookie from authUtils.
  @Test
  public void testAuthenticateSsoUserNullRememberMeCookie() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    expect(ssoProvider.fetchUser(username, password)).andReturn(ssoUser);

    expect(authUtils.authenticate(username, password, ssoId, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    // A null cookie means no setRememberMeCookie call and the shorter timeout, as on the local
    // path.
    expect(authUtils.getRememberMeCookie()).andReturn(null);
    // rememberMeCookie will not be set
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(900000L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // SSO login with expiry checking disabled: no parameter or date calls. The cookie is also null
  // here, so this test additionally covers the shorter timeout.
  @Test
  public void testAuthenticateSsoUserPasswordExpirationDisabld() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    // With the flag false, nothing related to expiry is recorded, so the service must skip the
    // check for SSO users as well.
    boolean checkPasswordExpiration = false;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    expect(ssoProvider.fetchUser(username, password)).andReturn(ssoUser);

    expect(authUtils.authenticate(username, password, ssoId, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    // A null cookie, so the session gets the shorter timeout below.
    expect(authUtils.getRememberMeCookie()).andReturn(null);
    // rememberMeCookie will not be set
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(900000L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // SSO user whose password is older than the interval: the provider and authUtils both succeed,
  // yet the result is FAILED_PASSWORDEXPIRED with no session setup.
  @Test
  public void testAuthenticateSsoUserPaswordExpired() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    expect(ssoProvider.fetchUser(username, password)).andReturn(ssoUser);

    expect(authUtils.authenticate(username, password, ssoId, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    // Ten days plus one second after the creation date, so the password is expired.
    Date now = Utils.constructDate(2014, 5, 11, 10, 0, 1);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED_PASSWORDEXPIRED)
        .andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // If the SSO provider throws, the login fails before local authentication:
  // authUtils.authenticate is not recorded and the response is built with FAILED.
  @Test
  public void testAuthenticateSsoUserUserInfoError() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    // SsoProviderException with ErrorCode.ERROR must be caught by the service and turned into a
    // FAILED status instead of escaping the method.
    expect(ssoProvider.fetchUser(username, password))
        .andThrow(new SsoProviderException(ErrorCode.ERROR));

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // FAILED is the only status recorded, so the error code is not reflected in the response.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED).andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // The NOT_AUTHENTICATED error code takes the same route as ERROR, so both provider failures
  // produce the same FAILED response.
  @Test
  public void testAuthenticateSsoUserAuthTokenNull() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    String ssoId = "testSsoId";
    expect(user.getSsoId()).andReturn(ssoId);

    String ssoServiceName = "testSsoServiceName";
    SSOServiceEntity ssoServiceEntity = createMock(SSOServiceEntity.class);
    expect(user.getSsoService()).andReturn(ssoServiceEntity);
    expect(ssoServiceEntity.getName()).andReturn(ssoServiceName);

    SsoProvider ssoProvider = createMock(SsoProvider.class);
    expect(ssoProviderFactory.getProvider(ssoServiceName)).andReturn(ssoProvider);

    SsoUser ssoUser = createMock(SsoUser.class);
    // The exception is thrown from fetchUser, so authenticate, expiry and session calls must all
    // be skipped.
    expect(ssoProvider.fetchUser(username, password))
        .andThrow(new SsoProviderException(ErrorCode.NOT_AUTHENTICATED));

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED).andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // An empty SSO id is treated as no SSO id: no SSO service, factory or provider calls, and the
  // flow is the local baseline.
  @Test
  public void testAuthenticateSsoUserWithEmptySsoId() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    UserEntity user = createMock(UserEntity.class);
    expect(userDAO.findUserByName(username)).andReturn(user);
    // The SSO id is an empty string rather than null; the service must still treat it as a local
    // user.
    expect(user.getSsoId()).andReturn("");
    // authenticate gets null here, not the empty string read above, so the service must replace an
    // empty id with null before the call.
    expect(authUtils.authenticate(username, password, null, rememberMe))
        .andReturn(AuthenticateStatus.OK);

    Integer expirationInterval = 10;
    expect(parameterService.getIntegerParameterValue(
        ParameterService.ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL, 0))
        .andReturn(expirationInterval);
    expect(user.getPasswordCreationDate()).andReturn(Utils.constructDate(2014, 5, 1, 10, 0, 0)).times(2);

    Date now = Utils.constructDate(2014, 5, 11, 9, 59, 59);
    expect(systemSupport.getCurrentDate()).andReturn(now);

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    expectNew(AuthenticateResponse.class, AuthenticateStatus.OK).andReturn(response);

    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);

    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);

    String sessionId = "testSessionId";
    expect(session.getId()).andReturn(sessionId);
    response.setSessionId(sessionId);

    Date subscriptionValidTo = createMock(Date.class);
    expect(authUtils.getSubscriptionValidTo()).andReturn(subscriptionValidTo);
    response.setSubscriptionValidTo(subscriptionValidTo);

    String rememberMeCookie = "testRememberMeCookie";
    expect(authUtils.getRememberMeCookie()).andReturn(rememberMeCookie);
    response.setRememberMeCookie(rememberMeCookie);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(1471228928L);

    expect(user.getUsername()).andReturn(username);
    expect(user.getEmail()).andReturn("testEmail");

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // A null password is rejected up front: only the FAILED response is constructed, with no user
  // lookup and no authUtils call.
  @Test
  public void testAuthenticateUserNullPassword() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = "testUsername";
    // The password is null while the username is valid; the service must check it before calling
    // userDAO, because findUserByName is not recorded.
    String password = null;
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // FAILED is the only expected outcome, and no setters on the response are recorded.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED).andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }

  // A null username is rejected the same way as a null password: the response is built with FAILED
  // and no collaborator is called.
  @Test
  public void testAuthenticateUserNullUsername() throws Exception {
    AuthenticationData authenticationData = createMock(AuthenticationData.class);
    String username = null;
    String password = "testPassword";
    boolean rememberMe = true;

    expect(authenticationData.getUsername()).andReturn(username).anyTimes();
    expect(authenticationData.getPassword()).andReturn(password).anyTimes();
    expect(authenticationData.isRememberMe()).andReturn(rememberMe).anyTimes();

    boolean checkPasswordExpiration = true;

    AuthenticateResponse response = createMock(AuthenticateResponse.class);
    // The user lookup is not recorded, so the service must not call findUserByName with a null
    // name.
    expectNew(AuthenticateResponse.class, AuthenticateStatus.FAILED).andReturn(response);

    PowerMock.replayAll();

    userService.authenticateUser(authenticationData, checkPasswordExpiration);

    PowerMock.verifyAll();
  }
}
