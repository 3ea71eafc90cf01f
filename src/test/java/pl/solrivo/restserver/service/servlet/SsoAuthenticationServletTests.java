/*
 * Unit tests for SsoAuthenticationServlet.handleRequest that use EasyMock mocks created through
 * PowerMock. Each test records the calls it expects on the request, the response, the DAOs, the
 * services and AuthenticationUtils, then calls replayAll, runs the servlet once and checks with
 * verifyAll that every recorded call happened. PowerMock's expectNew replaces the servlet's own
 * construction of EpicentroUserInfoRequest and Date, so the servlet gets the mock user-info
 * request and a known timestamp. Captures take the token, the SSO service, the created user and
 * the session cookie for field-by-field checks afterwards. The paths covered are: 404 for a
 * missing token or an unknown provider; 401 for a user-info error, an email already in use or
 * failed authentication; and a cookie plus a redirect on success.
 */
package pl.solrivo.restserver.service.servlet;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.isA;
import static org.easymock.EasyMock.newCapture;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus.ERROR;
import static pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus.OK;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.SSO_REDIRECT_URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.easymock.Capture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.SSOService;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.SSOServiceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.SSOParameterEntity;
import pl.solrivo.restserver.db.main.SSOServiceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.servlet.SsoAuthenticationServlet;

/**
 * The PowerMock runner loads these classes so that expectNew can intercept the "new
 * EpicentroUserInfoRequest(...)" and "new Date()" calls made inside the servlet.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({SsoAuthenticationServlet.class, EpicentroUserInfoRequest.class, Date.class})
public class SsoAuthenticationServletTests {

  // A fresh servlet is built in setUp for every test, so its injected mocks never carry over
  // between tests.
  private SsoAuthenticationServlet ssoAuthenticationServlet;
  private ParameterService parameterService;
  private LanDeviceService lanDeviceService;
  private ProductDAO productDAO;
  private UserDAO userDAO;
  private SSOServiceDAO ssoServiceDAO;
  private SSOParameterDAO ssoParameterDAO;
  private AuthenticationUtils authUtils;
  // request and response are mocked as well, so any servlet call on them that a test didn't record
  // fails that test.
  private HttpServletRequest request;
  private HttpServletResponse response;

  // All mocks come from PowerMock.createMock, which registers them for replayAll and verifyAll.
  // Each one is injected through the servlet's setters before any test records its expectations.
  @Before
  public void setUp() {

    ssoAuthenticationServlet = new SsoAuthenticationServlet();

    // setup parameter service mockObject
    parameterService = createMock(ParameterService.class);
    ssoAuthenticationServlet.setParameterService(parameterService);

    lanDeviceService = createMock(LanDeviceService.class);
    ssoAuthenticationServlet.setLanDeviceService(lanDeviceService);

    productDAO = createMock(ProductDAO.class);
    ssoAuthenticationServlet.setProductDAO(productDAO);

    userDAO = createMock(UserDAO.class);
    ssoAuthenticationServlet.setUserDAO(userDAO);

    ssoServiceDAO = createMock(SSOServiceDAO.class);
    ssoAuthenticationServlet.setSsoServiceDAO(ssoServiceDAO);

    ssoParameterDAO = createMock(SSOParameterDAO.class);
    ssoAuthenticationServlet.setSsoParameterDAO(ssoParameterDAO);

    authUtils = createMock(AuthenticationUtils.class);
    ssoAuthenticationServlet.setAuthenticationUtils(authUtils);

    // The servlet receives request and response as arguments of handleRequest, not through
    // setters.
    request = createMock(HttpServletRequest.class);
    response = createMock(HttpServletResponse.class);
  }

  @Test
  public void testHandleRequestEmptyToken() throws ServletException, IOException {

    // Every path starts by reading the request URL; null is enough because the tests never depend
    // on its value.
    expect(request.getRequestURL()).andReturn(null);
    expect(request.getParameter("check_token")).andReturn(null);
    // With no check_token, the servlet must set 404 and touch nothing else: no DAO or service call
    // is recorded.
    response.setStatus(404);
    // Switches every mock from recording to replay; calls made after this are checked against the
    // recorded ones.
    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    // Fails if a recorded call, such as setStatus(404), never happened.
    verifyAll();
  }

  @Test
  public void testHandleRequestEmptyProvider() throws ServletException, IOException {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    // The provider is missing while the token is present. The SSO name list is still read, and an
    // empty list leads to 404.
    expect(request.getParameter("provider")).andReturn(null);
    List<String> names = new ArrayList<>();
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    response.setStatus(404);
    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    verifyAll();
  }

  @Test
  public void testHandleRequestWrongProvider() throws ServletException, IOException {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    // "facebook" is not among the names returned below, so the servlet must answer 404 without
    // creating a user-info request.
    String provider = "facebook";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("google");
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    response.setStatus(404);
    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    verifyAll();
  }

  // The provider is known, but the user-info response carries an error. The servlet must answer
  // 401 before any product or user lookup.
  @Test
  public void testHandleRequestUserInfoError() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    // The entity the DAO returns: id 1, named after the provider.
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    // Intercepts the servlet's constructor call and captures the token and the SSO service it
    // passes, plus any SSOParameterDAO, returning the mock request.
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    userInfo.error = "error";
    expect(userInfoRequest.execute()).andReturn(userInfo);

    // The only response call recorded here is setStatus(401), so no cookie or redirect may follow
    // the error.
    response.setStatus(401);

    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    assertEquals(token, captureToken.getValue());
    // The SSO service is compared by name and id, not by identity, because the servlet may pass a
    // different object built from the entity.
    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }

  // The full success path for a user seen for the first time. The default product is loaded, both
  // user lookups return null, a user is created from the user-info fields, authentication
  // succeeds, and the session cookie is set before the redirect.
  @Test
  public void testHandleRequestUserInfoNewUser() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    String ssoId = "sso-id";
    userInfo.id = ssoId;
    userInfo.email = "user@email.com";
    userInfo.firstName = "Name";
    userInfo.lastName = "Lastname";
    expect(userInfoRequest.execute()).andReturn(userInfo);
    // Default product id 11 comes from the parameter service, and the product mock it loads must
    // end up on the new user.
    Integer productId = 11;
    expect(parameterService.getIntegerParameterValue(PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(productId);
    ProductEntity product = createMock(ProductEntity.class);
    expect(productDAO.findProductByIdWithTransaction(productId)).andReturn(product);
    // No user is found by SSO id for this provider, and none by email, which is the condition for
    // creating one.
    expect(userDAO.findUserBySsoIdAndSsoServiceName(ssoId, provider)).andReturn(null);
    expect(userDAO.findUserByEmailAddress(userInfo.email)).andReturn(null);
    Date date = new Date();
    // The servlet's "new Date()" returns this instance, so the created user's added date can be
    // compared exactly.
    expectNew(Date.class).andReturn(date);
    Capture<UserEntity> captureUserEntity = newCapture();
    // Captures the user the servlet builds; the null return value is not used by the expected
    // flow.
    expect(userDAO.createUserWithTransaction(capture(captureUserEntity))).andReturn(null);

    // An empty parameter entity, with no value, means no NAS is activated, so no lanDeviceService
    // call is recorded.
    expect(ssoParameterDAO.findSSOParameter(provider, "should_register_nas")).andReturn(new SSOParameterEntity());

    // Authentication passes null for the first two arguments, the SSO id as the third, and false
    // as the last.
    expect(authUtils.authenticate(null, null, ssoId, false)).andReturn(OK);
    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);
    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    // The session timeout must be set to 900000 ms, which is 15 minutes.
    session.setTimeout(900000L);
    String sessionId = "sessionid";
    expect(session.getId()).andReturn(sessionId);

    String redirectUrl = "/app";
    expect(parameterService.getParameterValue(SSO_REDIRECT_URL)).andReturn(redirectUrl);

    // No SET-COOKIE header exists yet, so the servlet must only add the cookie and must not call
    // setHeader.
    expect(response.containsHeader("SET-COOKIE")).andReturn(false);
    Capture<Cookie> captureCookie = newCapture();
    response.addCookie(capture(captureCookie));
    response.sendRedirect(redirectUrl);

    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    assertEquals(token, captureToken.getValue());
    // The created user takes its SSO id, names and email from the user info, is not deleted, and
    // gets the default product.
    assertEquals(ssoId, captureUserEntity.getValue().getSsoId());
    assertEquals(date, captureUserEntity.getValue().getAddedDate());
    assertEquals(false, captureUserEntity.getValue().isDeleted());
    assertEquals(userInfo.email, captureUserEntity.getValue().getEmail());
    assertEquals(userInfo.firstName, captureUserEntity.getValue().getFirstname());
    assertEquals(userInfo.lastName, captureUserEntity.getValue().getLastname());
    // The email is used as the username as well.
    assertEquals(userInfo.email, captureUserEntity.getValue().getUsername());
    assertEquals(product, captureUserEntity.getValue().getProduct());
    // The address, town, zip code, country and language are empty strings, and mailing is off.
    assertEquals("", captureUserEntity.getValue().getAddress());
    assertEquals("", captureUserEntity.getValue().getTown());
    assertEquals("", captureUserEntity.getValue().getZipCode());
    assertEquals("", captureUserEntity.getValue().getCountry());
    assertEquals("", captureUserEntity.getValue().getLanguage());
    assertEquals(false, captureUserEntity.getValue().isMailing());

    // The cookie carries the session id under the name JSESSIONID. Its path is the redirect URL,
    // "/app" here.
    assertEquals("JSESSIONID", captureCookie.getValue().getName());
    assertEquals(sessionId, captureCookie.getValue().getValue());
    assertEquals(redirectUrl, captureCookie.getValue().getPath());
    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }

  // The SSO id is unknown, but a user with the same email already exists. The servlet must answer
  // 401 without creating a user, authenticating or redirecting.
  @Test
  public void testHandleRequestUserUserWithEmailExists() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    String ssoId = "sso-id";
    userInfo.id = ssoId;
    userInfo.email = "user@email.com";
    userInfo.firstName = "Name";
    userInfo.lastName = "Lastname";
    expect(userInfoRequest.execute()).andReturn(userInfo);
    Integer productId = 11;
    expect(parameterService.getIntegerParameterValue(PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(productId);
    ProductEntity product = createMock(ProductEntity.class);
    expect(productDAO.findProductByIdWithTransaction(productId)).andReturn(product);
    expect(userDAO.findUserBySsoIdAndSsoServiceName(ssoId, provider)).andReturn(null);

    // A non-null result of the email lookup is what stops the registration.
    expect(userDAO.findUserByEmailAddress(userInfo.email)).andReturn(new UserEntity());

    response.setStatus(401);
    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    assertEquals(token, captureToken.getValue());
    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }

  // Same as the new-user path, but should_register_nas is "true" and the user info carries a cpe
  // value, so a NAS is activated for the new account.
  @Test
  public void testHandleRequestUserInfoNewUserRegisterNAS() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    String ssoId = "sso-id";
    userInfo.id = ssoId;
    userInfo.email = "user@email.com";
    userInfo.firstName = "Name";
    userInfo.lastName = "Lastname";
    // The MAC expected below is this value without the X, grouped in pairs: "12345X1234567" gives
    // 123451234567, which gives 12:34:51:23:45:67.
    userInfo.cpe = "12345X1234567";
    expect(userInfoRequest.execute()).andReturn(userInfo);
    Integer productId = 11;
    expect(parameterService.getIntegerParameterValue(PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(productId);
    ProductEntity product = createMock(ProductEntity.class);
    expect(productDAO.findProductByIdWithTransaction(productId)).andReturn(product);
    expect(userDAO.findUserBySsoIdAndSsoServiceName(ssoId, provider)).andReturn(null);
    expect(userDAO.findUserByEmailAddress(userInfo.email)).andReturn(null);
    Date date = new Date();
    expectNew(Date.class).andReturn(date);
    Capture<UserEntity> captureUserEntity = newCapture();
    expect(userDAO.createUserWithTransaction(capture(captureUserEntity))).andReturn(null);

    SSOParameterEntity param = new SSOParameterEntity();
    param.setCode("should_register_nas");
    param.setValue("true");
    // The value "true" enables the NAS activation recorded below; compare the empty entity in the
    // plain new-user test.
    expect(ssoParameterDAO.findSSOParameter(provider, "should_register_nas")).andReturn(param);

    expect(authUtils.authenticate(null, null, ssoId, false)).andReturn(OK);
    // Activation is expected with device type NAS and null as the third argument. A SUCCESS answer
    // lets the flow continue to the session cookie.
    expect(lanDeviceService.activateCamera("12:34:51:23:45:67", LanDeviceServiceExt.DeviceType.NAS, null)).andReturn(new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS));
    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);
    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(900000L);
    String sessionId = "sessionid";
    expect(session.getId()).andReturn(sessionId);

    String redirectUrl = "/app";
    expect(parameterService.getParameterValue(SSO_REDIRECT_URL)).andReturn(redirectUrl);

    expect(response.containsHeader("SET-COOKIE")).andReturn(false);
    Capture<Cookie> captureCookie = newCapture();
    response.addCookie(capture(captureCookie));
    response.sendRedirect(redirectUrl);

    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    assertEquals(token, captureToken.getValue());
    assertEquals(ssoId, captureUserEntity.getValue().getSsoId());
    assertEquals(date, captureUserEntity.getValue().getAddedDate());
    assertEquals(false, captureUserEntity.getValue().isDeleted());
    assertEquals(userInfo.email, captureUserEntity.getValue().getEmail());
    assertEquals(userInfo.firstName, captureUserEntity.getValue().getFirstname());
    assertEquals(userInfo.lastName, captureUserEntity.getValue().getLastname());
    assertEquals(userInfo.email, captureUserEntity.getValue().getUsername());
    assertEquals(product, captureUserEntity.getValue().getProduct());
    assertEquals("", captureUserEntity.getValue().getAddress());
    assertEquals("", captureUserEntity.getValue().getTown());
    assertEquals("", captureUserEntity.getValue().getZipCode());
    assertEquals("", captureUserEntity.getValue().getCountry());
    assertEquals("", captureUserEntity.getValue().getLanguage());
    assertEquals(false, captureUserEntity.getValue().isMailing());

    assertEquals("JSESSIONID", captureCookie.getValue().getName());
    assertEquals(sessionId, captureCookie.getValue().getValue());
    assertEquals(redirectUrl, captureCookie.getValue().getPath());
    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }

  // The new user is created, but authentication returns ERROR. The servlet must answer 401 and
  // must not touch the session, cookie or redirect.
  @Test
  public void testHandleRequestUserInfoNewUserAuthFailed() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    String ssoId = "sso-id";
    userInfo.id = ssoId;
    userInfo.email = "user@email.com";
    userInfo.firstName = "Name";
    userInfo.lastName = "Lastname";
    expect(userInfoRequest.execute()).andReturn(userInfo);
    Integer productId = 11;
    expect(parameterService.getIntegerParameterValue(PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(productId);
    ProductEntity product = createMock(ProductEntity.class);
    expect(productDAO.findProductByIdWithTransaction(productId)).andReturn(product);
    expect(userDAO.findUserBySsoIdAndSsoServiceName(ssoId, provider)).andReturn(null);
    expect(userDAO.findUserByEmailAddress(userInfo.email)).andReturn(null);
    Date date = new Date();
    expectNew(Date.class).andReturn(date);
    Capture<UserEntity> captureUserEntity = newCapture();
    expect(userDAO.createUserWithTransaction(capture(captureUserEntity))).andReturn(null);
    // ERROR here is what stops the flow before getCurrentSubject.
    expect(authUtils.authenticate(null, null, ssoId, false)).andReturn(ERROR);

    // With default mocks the order of recording doesn't matter, so setStatus can be recorded
    // before the parameter lookup.
    response.setStatus(401);

    SSOParameterEntity param = new SSOParameterEntity();
    param.setCode("should_register_nas");
    param.setValue("false");
    // The value "false" means no NAS activation, so lanDeviceService is not expected.
    expect(ssoParameterDAO.findSSOParameter(provider, "should_register_nas")).andReturn(param);

    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    assertEquals(token, captureToken.getValue());
    assertEquals(ssoId, captureUserEntity.getValue().getSsoId());
    assertEquals(date, captureUserEntity.getValue().getAddedDate());
    assertEquals(false, captureUserEntity.getValue().isDeleted());
    assertEquals(userInfo.email, captureUserEntity.getValue().getEmail());
    assertEquals(userInfo.firstName,captureUserEntity.getValue().getFirstname());
    assertEquals(userInfo.lastName, captureUserEntity.getValue().getLastname());
    assertEquals(userInfo.email, captureUserEntity.getValue().getUsername());
    assertEquals(product, captureUserEntity.getValue().getProduct());
    assertEquals("", captureUserEntity.getValue().getAddress());
    assertEquals("", captureUserEntity.getValue().getTown());
    assertEquals("", captureUserEntity.getValue().getZipCode());
    assertEquals("", captureUserEntity.getValue().getCountry());
    assertEquals("", captureUserEntity.getValue().getLanguage());
    assertEquals(false, captureUserEntity.getValue().isMailing());

    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }

  // A user is already linked to this SSO id and provider. The email lookup, user creation and Date
  // construction must not happen, and the servlet goes straight to authentication.
  @Test
  public void testHandleRequestUserInfoExistingUser() throws Exception {

    expect(request.getRequestURL()).andReturn(null);
    String token = "token";
    expect(request.getParameter("check_token")).andReturn(token);
    String provider = "epicentro";
    expect(request.getParameter("provider")).andReturn(provider);
    List<String> names = new ArrayList<>();
    names.add("epicentro");
    expect(ssoServiceDAO.getAllSSONames()).andReturn(names);
    SSOServiceEntity ssoService = new SSOServiceEntity(1, provider);
    expect(ssoServiceDAO.findSSOServiceByName(provider)).andReturn(ssoService);

    EpicentroUserInfoRequest userInfoRequest = createMock(EpicentroUserInfoRequest.class);
    Capture<String> captureToken = newCapture();
    Capture<SSOService> captureSSOService = newCapture();
    expectNew(EpicentroUserInfoRequest.class, capture(captureToken), capture(captureSSOService), isA(SSOParameterDAO.class)).andReturn(userInfoRequest);
    EpicentroUserInfoRequest.UserInfo userInfo = new EpicentroUserInfoRequest.UserInfo();
    String ssoId = "sso-id";
    userInfo.id = ssoId;
    userInfo.email = "user@email.com";
    userInfo.firstName = "Name";
    userInfo.lastName = "Lastname";
    expect(userInfoRequest.execute()).andReturn(userInfo);
    Integer productId = 11;
    expect(parameterService.getIntegerParameterValue(PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(productId);
    ProductEntity product = createMock(ProductEntity.class);
    expect(productDAO.findProductByIdWithTransaction(productId)).andReturn(product);
    UserEntity userEntity = createMock(UserEntity.class);
    // Returning a user here is what skips the email check and creation steps of the new-user
    // tests.
    expect(userDAO.findUserBySsoIdAndSsoServiceName(ssoId, provider)).andReturn(userEntity);

    expect(authUtils.authenticate(null, null, ssoId, false)).andReturn(OK);
    Subject subject = createMock(Subject.class);
    expect(authUtils.getCurrentSubject()).andReturn(subject);
    Session session = createMock(Session.class);
    expect(subject.getSession()).andReturn(session);
    session.setTimeout(900000L);
    String sessionId = "sessionid";
    expect(session.getId()).andReturn(sessionId);

    // A SET-COOKIE header is already present, so the servlet must blank it before adding its own
    // JSESSIONID cookie.
    expect(response.containsHeader("SET-COOKIE")).andReturn(true);
    response.setHeader("SET-COOKIE", "");
    Capture<Cookie> captureCookie = newCapture();
    response.addCookie(capture(captureCookie));
    String redirectUrl = "/app";
    expect(parameterService.getParameterValue(SSO_REDIRECT_URL)).andReturn(redirectUrl);
    response.sendRedirect(redirectUrl);

    replayAll();

    ssoAuthenticationServlet.handleRequest(request, response);

    // Only the token, the cookie and the SSO service are checked, because no user entity is
    // created on this path.
    assertEquals(token, captureToken.getValue());
    assertEquals("JSESSIONID", captureCookie.getValue().getName());
    assertEquals(sessionId, captureCookie.getValue().getValue());
    assertEquals(redirectUrl, captureCookie.getValue().getPath());
    assertEquals(ssoService.getName(), captureSSOService.getValue().getName());
    assertEquals(ssoService.getSsoServiceId(), captureSSOService.getValue().getSsoServiceId());

    verifyAll();
  }
}
