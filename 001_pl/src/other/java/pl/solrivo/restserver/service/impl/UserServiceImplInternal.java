/*
 * Builds the shared fixture for UserServiceImpl tests. Before each test it creates a real
 * UserServiceImpl, makes a PowerMock/EasyMock mock for each collaborator and injects it through a
 * setter, so the service only talks to mocks. It also mocks the static methods of Utils. The mocks
 * stay in protected fields, so a subclass can record expectations on them, call replayAll,
 * exercise the service and then call verifyAll.
 */
package pl.solrivo.restserver.service.impl;

import static org.powermock.api.easymock.PowerMock.createMock;

import org.junit.Before;
import org.powermock.api.easymock.PowerMock;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.rest.validator.EmailValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.rest.validator.PasswordValidator;
import pl.solrivo.restserver.rest.validator.UsernameValidator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.sso.SsoProviderFactory;
import pl.solrivo.restserver.util.Utils;

public class UserServiceImplInternal {

    /**
     * The one real object here: the service under test, which receives every mock created in
     * setUp.
     */
    protected UserServiceImpl userService;
    protected PasswordHashGenerator passwordHashGenerator;
    protected UserDAO userDAO;
    protected AuthenticationUtils authUtils;
    protected PasswordGenerator passwordGenerator;
    protected EmailNotificationService emailNotificationService;
    protected GatewayDeviceConnectionService gatewayDeviceConnection;
    protected DeviceDriverFactory deviceDriverFactory;
    protected ProductManagementService productManagementService;
    protected String serverUrl;
    protected ProductDAO productDAO;
    protected GatewayClientDAO gatewayClientDAO;
    protected LanDeviceDAO lanDeviceDAO;
    protected EmailValidator emailValidator;
    protected UsernameValidator usernameValidator;
    protected PasswordValidator passwordValidator;
    protected NotEmptyValidator notEmptyValidator;
    protected SystemSupport systemSupport;
    protected ParameterService parameterService;
    protected SSOParameterDAO ssoParameterDAO;
    protected ShareDAO shareDAO;
    protected SsoProviderFactory ssoProviderFactory;

    /**
     * JUnit runs this before every test, so each test starts with fresh mocks that have no
     * expectations recorded and are not yet in replay state.
     */
    @Before
    public void setUp() {
        userService = new UserServiceImpl();
        // A default PowerMock mock rejects any call that was not recorded and ignores call order,
        // so a test must record each DAO call the service makes before it calls replayAll.
        userDAO = createMock(UserDAO.class);
        userService.setUserDAO(userDAO);

        authUtils = createMock(AuthenticationUtils.class);
        userService.setAuthUtils(authUtils);

        passwordHashGenerator = createMock(PasswordHashGenerator.class);
        userService.setPasswordHashGenerator(passwordHashGenerator);

        passwordGenerator = createMock(PasswordGenerator.class);
        userService.setPasswordGenerator(passwordGenerator);

        // Mocks the concrete implementation class rather than the interface, which needs class
        // mocking; the field keeps the interface type so the setter accepts it.
        emailNotificationService = createMock(EmailNotificationServiceImpl.class);
        userService.setEmailNotificationService(emailNotificationService);

        gatewayDeviceConnection = createMock(GatewayDeviceConnectionService.class);
        userService.setGatewayDeviceConnection(gatewayDeviceConnection);

        // Like the email service, this is a class mock of the implementation, stored under the
        // interface type.
        productManagementService = createMock(ProductManagementServiceImpl.class);
        userService.setProductManagementService(productManagementService);

        productDAO = createMock(ProductDAO.class);
        userService.setProductDAO(productDAO);

        gatewayClientDAO = createMock(GatewayClientDAO.class);
        userService.setGatewayClientDAO(gatewayClientDAO);

        lanDeviceDAO = createMock(LanDeviceDAO.class);
        userService.setLanDeviceDAO(lanDeviceDAO);

        emailValidator = createMock(EmailValidator.class);
        userService.setEmailValidator(emailValidator);

        usernameValidator = createMock(UsernameValidator.class);
        userService.setUsernameValidator(usernameValidator);

        passwordValidator = createMock(PasswordValidator.class);
        userService.setPasswordValidator(passwordValidator);

        notEmptyValidator = createMock(NotEmptyValidator.class);
        userService.setNotEmptyValidator(notEmptyValidator);

        systemSupport = createMock(SystemSupport.class);
        userService.setSystemSupport(systemSupport);

        parameterService = createMock(ParameterService.class);
        userService.setParameterService(parameterService);

        shareDAO = createMock(ShareDAO.class);
        userService.setShareDAO(shareDAO);

        ssoProviderFactory = createMock(SsoProviderFactory.class);
        userService.setSsoProviderFactory(ssoProviderFactory);

        // After this call, every static Utils call made by the service goes to the mock. Tests
        // must record each expected call, such as Utils.isBlank(mac), and the test class must list
        // Utils in @PrepareForTest or the static calls are not intercepted.
        PowerMock.mockStatic(Utils.class);
    }

}
