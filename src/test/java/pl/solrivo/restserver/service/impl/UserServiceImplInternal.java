/*
 * Sets up the fixture for UserServiceImpl tests. Before each test it builds a new UserServiceImpl
 * and injects a fresh PowerMock mock for each collaborator through its setters. The mocks are kept
 * in protected fields, so subclasses record expectations on the same instances the service uses.
 * Because every mock is created through PowerMock, a subclass's replayAll and verifyAll cover all
 * of them, and a mock with no recorded calls rejects any call once replayed.
 */
package pl.solrivo.restserver.service.impl;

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
import pl.solrivo.restserver.util.Utils;

public class UserServiceImplInternal {

    /**
     * The service under test is rebuilt before every test, so no state or recorded expectation
     * carries over between tests.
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
    
    @Before
    public void setUp() {
        userService = new UserServiceImpl();
        
        userDAO = PowerMock.createMock(UserDAO.class);
        userService.setUserDAO(userDAO);
        authUtils = PowerMock.createMock(AuthenticationUtils.class);
        userService.setAuthUtils(authUtils);
        passwordHashGenerator = PowerMock.createMock(PasswordHashGenerator.class);
        userService.setPasswordHashGenerator(passwordHashGenerator);
        passwordGenerator = PowerMock.createMock(PasswordGenerator.class);
        userService.setPasswordGenerator(passwordGenerator);
        // The mock is built from the concrete implementation class, while the field and setter use
        // the service type.
        emailNotificationService = PowerMock.createMock(EmailNotificationServiceImpl.class);
        userService.setEmailNotificationService(emailNotificationService);
        gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnectionService.class);
        userService.setGatewayDeviceConnection(gatewayDeviceConnection);
        productManagementService = PowerMock.createMock(ProductManagementServiceImpl.class);
        userService.setProductManagementService(productManagementService);
        productDAO = PowerMock.createMock(ProductDAO.class);
        userService.setProductDAO(productDAO);
        gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
        userService.setGatewayClientDAO(gatewayClientDAO);
        lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
        userService.setLanDeviceDAO(lanDeviceDAO);
        ssoParameterDAO = PowerMock.createMock(SSOParameterDAO.class);
        userService.setSSOParameterDAO(ssoParameterDAO);
        emailValidator = PowerMock.createMock(EmailValidator.class);
        userService.setEmailValidator(emailValidator);
        usernameValidator = PowerMock.createMock(UsernameValidator.class);
        userService.setUsernameValidator(usernameValidator);
        passwordValidator = PowerMock.createMock(PasswordValidator.class);
        userService.setPasswordValidator(passwordValidator);
        notEmptyValidator = PowerMock.createMock(NotEmptyValidator.class);
        userService.setNotEmptyValidator(notEmptyValidator);
        systemSupport = PowerMock.createMock(SystemSupport.class);
        userService.setSystemSupport(systemSupport);
        parameterService = PowerMock.createMock(ParameterService.class);
        userService.setParameterService(parameterService);
        shareDAO = PowerMock.createMock(ShareDAO.class);
        userService.setShareDAO(shareDAO);
        
        
        // Static methods of Utils are mocked for each test, so a test that expects Utils to be
        // called has to record that call before replayAll.
        PowerMock.mockStatic(Utils.class);
    }
}
