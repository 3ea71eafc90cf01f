/*
 * Unit tests for SsoAuthenticationServlet.handleRequest that replace its collaborators, the
 * request and the response with EasyMock mocks created through PowerMock. Each test records the
 * calls it expects, switches every mock to replay with replayAll, runs handleRequest once, and
 * then uses verifyAll to check that each recorded call was made. A call that was not recorded
 * fails the test. PowerMock rewrites the prepared classes, including Date, so their static and
 * constructor calls can be mocked.
 */
package pl.solrivo.restserver.service.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.SSOServiceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.servlet.SsoAuthenticationServlet;
import pl.solrivo.restserver.sso.SsoProvider;

@RunWith(PowerMockRunner.class)
@PrepareForTest({SsoAuthenticationServlet.class, SsoProvider.class, Date.class})
public class SsoAuthenticationServletTests {

    // Built fresh in setUp for each test, so expectations never carry over between tests.
    private SsoAuthenticationServlet ssoAuthenticationServlet;
    private ParameterService parameterService;
    private LanDeviceService lanDeviceService;
    private ProductDAO productDAO;
    private UserDAO userDAO;
    private SSOServiceDAO ssoServiceDAO;
    private SSOParameterDAO ssoParameterDAO;
    private AuthenticationUtils authUtils;
    private HttpServletRequest request;
    private HttpServletResponse response;

    @Before
    public void setUp() {
        // Creates a new servlet and new mocks per test; the servlet receives the parameter,
        // device, product, user and authentication mocks through its setters.
        ssoAuthenticationServlet = new SsoAuthenticationServlet();

        parameterService = PowerMock.createMock(ParameterService.class);
        ssoAuthenticationServlet.setParameterService(parameterService);

        lanDeviceService = PowerMock.createMock(LanDeviceService.class);
        ssoAuthenticationServlet.setLanDeviceService(lanDeviceService);

        productDAO = PowerMock.createMock(ProductDAO.class);
        ssoAuthenticationServlet.setProductDAO(productDAO);

        userDAO = PowerMock.createMock(UserDAO.class);
        ssoAuthenticationServlet.setUserDAO(userDAO);

        ssoServiceDAO = PowerMock.createMock(SSOServiceDAO.class);

        authUtils = PowerMock.createMock(AuthenticationUtils.class);
        ssoAuthenticationServlet.setAuthenticationUtils(authUtils);

        // Request and response mocks fail on any call a test has not recorded, so each test must
        // list every servlet call made on them.
        request = PowerMock.createMock(HttpServletRequest.class);
        response = PowerMock.createMock(HttpServletResponse.class);
    }

    /**
     * Tests
     * SsoAuthenticationServlet.handleRequest(HttpServletRequest, HttpServletResponse)
     * in case of empty SSO token.
     */
    @Test
    public void testHandleRequestEmptyToken() throws ServletException, IOException {
        // Every test records getRequestURL returning null, so the servlet is expected to read the
        // request URL once on each path tested here.
        EasyMock.expect(request.getRequestURL()).andReturn(null);
        EasyMock.expect(request.getParameter("check_token")).andReturn(null);
        // Recording a void call before replay makes it an expectation: the servlet must answer 404
        // when check_token is absent.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        // run the test
        PowerMock.replayAll();
        ssoAuthenticationServlet.handleRequest(request, response);
        // verifyAll fails the test if any recorded call, such as setStatus, did not happen.
        PowerMock.verifyAll();
    }

    /**
     * Tests
     * SsoAuthenticationServlet.handleRequest(HttpServletRequest, HttpServletResponse)
     * in case of missing SSO provider.
     */
    @Test
    public void testHandleRequestEmptyProvider() throws ServletException, IOException {
        EasyMock.expect(request.getRequestURL()).andReturn(null);

        String token = "token";
        EasyMock.expect(request.getParameter("check_token")).andReturn(token);
        // The token is present but the provider parameter is missing; the recorded empty list
        // stands for no configured SSO names, and the expected outcome is again 404.
        EasyMock.expect(request.getParameter("provider")).andReturn(null);

        List<String> names = new ArrayList<String>();
        EasyMock.expect(ssoServiceDAO.getAllSSONames()).andReturn(names);

        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        PowerMock.replayAll();
        ssoAuthenticationServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    /**
     * Tests
     * <code> SsoAuthenticationServlet.handleRequest(HttpServletRequest, HttpServletResponse) </code>
     * in case when wrong SSO provider was used.
     *
     * @throws ServletException
     * @throws IOException
     */
    @Test
    public void testHandleRequestWrongProvider() throws ServletException, IOException {
        EasyMock.expect(request.getRequestURL()).andReturn(null);

        String token = "token";
        EasyMock.expect(request.getParameter("check_token")).andReturn(token);
        String provider = "facebook";
        EasyMock.expect(request.getParameter("provider")).andReturn(provider);

        // The provider sent is not among the two names the DAO returns, so no match is possible
        // and the servlet must reply 404.
        List<String> names = new ArrayList<String>();
        names.add("google");
        names.add("epicentro");
        EasyMock.expect(ssoServiceDAO.getAllSSONames()).andReturn(names);

        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        PowerMock.replayAll();
        ssoAuthenticationServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testHandleRequestUserInfoError() throws Exception {
        Assert.assertTrue(false);
    }

    @Test
    public void testHandleRequestUserInfoNewUser() throws Exception {
        Assert.assertTrue(false);
    }

    @Test
    public void testHandleRequestUserUserWithEmailExists() throws Exception {
        Assert.assertTrue(false);
    }

    @Test
    public void testHandleRequestUserInfoNewUserRegisterNAS() throws Exception {
        Assert.assertTrue(false);
    }

    @Test
    public void testHandleRequestUserInfoNewUserAuthFailed() throws Exception {
        Assert.assertTrue(false);
    }

    @Test
    public void testHandleRequestUserInfoExistingUser() throws Exception {
        Assert.assertTrue(false);
    }
}
