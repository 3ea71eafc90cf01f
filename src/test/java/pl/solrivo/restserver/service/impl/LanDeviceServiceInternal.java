/*
 * Shared fixture for LanDeviceServiceImpl tests: before each test it creates a new service and
 * injects a PowerMock mock for each collaborator through its setters. Each mock is also kept in a
 * protected field, so a subclass records its expectations on these fields, calls replayAll,
 * exercises lanDeviceService and calls verifyAll. These are default mocks, so any call the service
 * makes that the subclass did not record fails the test. A new dependency added to the service
 * therefore needs a field here and an expectation in every test that reaches it.
 */
package pl.solrivo.restserver.service.impl;

import static org.powermock.api.easymock.PowerMock.createMock;

import java.sql.SQLException;

import org.junit.Before;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;

public class LanDeviceServiceInternal {
	
	/**
	 * Recreated in every setUp, so no state carries over between test methods.
	 */
	protected LanDeviceServiceImpl lanDeviceService;
	
	/**
	 * Fields are protected rather than private so that subclasses such as the pairing test can
	 * record expectations on the same instances the service holds.
	 */
	protected GatewayClientDAO gatewayClientDAO;
	protected LanDeviceDAO lanDeviceDAO;
	protected DeviceDescDAO deviceDescDAO;
	protected AuthenticationUtils authUtils;
	protected DeviceDriverFactory deviceDriverFactory;
	protected PasswordGenerator passwordGenerator;
	protected ContainerserverServiceFactory containerserverServiceFactory;
	protected VivotekCameraIpAddressDiscoveryService ipAddressDiscoveryService;
	protected EventlogService eventlogService;
	protected GatewayClientService gatewayClientService;
	protected ActivationCodeHandler activationCodeHandler;
	protected GatewayDeviceConnectionService gatewayDeviceConnection;
	protected ProductManagementService productManagementService;
	protected SystemSupport systemSupport;
	protected EmailNotificationService emailNotificationService;
	protected VideoStreamService videoStreamService;
	protected EventDAO eventDAO;
	protected ParameterService parameterService;
	protected UserDAO userDAO;
	protected Connector connector;
	
	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		lanDeviceService = new LanDeviceServiceImpl();
		
		// Creating the mocks with PowerMock's createMock rather than EasyMock's directly makes
		// them part of the set that replayAll and verifyAll act on.
		gatewayClientDAO = createMock(GatewayClientDAO.class);
		lanDeviceService.setGatewayClientDAO(gatewayClientDAO);
		
		lanDeviceDAO = createMock(LanDeviceDAO.class);
		lanDeviceService.setLanDeviceDAO(lanDeviceDAO);
		
		deviceDescDAO = createMock(DeviceDescDAO.class);
		lanDeviceService.setDeviceDescDAO(deviceDescDAO);
		
		authUtils = createMock(AuthenticationUtils.class);
		lanDeviceService.setAuthUtils(authUtils);
		
		deviceDriverFactory = createMock(DeviceDriverFactory.class);
		lanDeviceService.setDeviceDriverFactory(deviceDriverFactory);
		
		containerserverServiceFactory = createMock(ContainerserverServiceFactory.class);
		lanDeviceService.setContainerserverServiceFactory(containerserverServiceFactory);
		
		passwordGenerator = createMock(PasswordGenerator.class);
		lanDeviceService.setPasswordGenerator(passwordGenerator);
		
		ipAddressDiscoveryService = createMock(VivotekCameraIpAddressDiscoveryService.class);
		
		eventlogService = createMock(EventlogService.class);
		lanDeviceService.setEventlogService(eventlogService);
		
		gatewayClientService = createMock(GatewayClientService.class);
		lanDeviceService.setGatewayClientService(gatewayClientService);
		
		activationCodeHandler = createMock(ActivationCodeHandler.class);
		lanDeviceService.setActivationCodeHandler(activationCodeHandler);
		
		gatewayDeviceConnection = createMock(GatewayDeviceConnectionService.class);
		lanDeviceService.setGatewayDeviceConnection(gatewayDeviceConnection);
		
		productManagementService = createMock(ProductManagementService.class);
		lanDeviceService.setProductManagementService(productManagementService);
		
		systemSupport = createMock(SystemSupport.class);
		lanDeviceService.setSystemSupport(systemSupport);
		
		emailNotificationService = createMock(EmailNotificationService.class);
		lanDeviceService.setEmailNotificationService(emailNotificationService);
		
		videoStreamService = createMock(VideoStreamService.class);
		lanDeviceService.setVideoStreamService(videoStreamService);
		
		eventDAO = createMock(EventDAO.class);
		lanDeviceService.setEventDAO(eventDAO);
		
		parameterService = createMock(ParameterService.class);
		lanDeviceService.setParameterService(parameterService);
		
		userDAO = createMock(UserDAO.class);
		lanDeviceService.setUserDAO(userDAO);
		
		// All mocks are still in record state at this point; nothing is replayed until a test body
		// calls replayAll.
		connector = createMock(Connector.class);
		lanDeviceService.setConnector(connector);
	}

}
