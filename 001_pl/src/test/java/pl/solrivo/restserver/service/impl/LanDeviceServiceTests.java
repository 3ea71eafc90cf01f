package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraDiscoveryService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest( { LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
	
	private ParameterService parameterService;
	
	@Override
	@Before
	public void setUp() throws ClassNotFoundException, SQLException{
		
		// create instances
		lanDeviceService = new LanDeviceServiceImpl();
		
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		lanDeviceService.setGatewayClientDAO(gatewayClientDAO);
		
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		lanDeviceService.setLanDeviceDAO(lanDeviceDAO);
		
		deviceDescDAO = PowerMock.createMock(DeviceDescDAO.class);
		lanDeviceService.setDeviceDescDAO(deviceDescDAO);
		
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		lanDeviceService.setAuthUtils(authUtils);
		
		deviceDriverFactory = PowerMock.createMock(DeviceDriverFactory.class);
		lanDeviceService.setDeviceDriverFactory(deviceDriverFactory);
		
		containerserverServiceFactory = PowerMock.createMock(
				ContainerserverServiceFactory.class);
		lanDeviceService.setContainerserverServiceFactory(containerserverServiceFactory);
		
		passwordGenerator = PowerMock.createMock(PasswordGenerator.class);
		lanDeviceService.setPasswordGenerator(passwordGenerator);
		
		ipAddressDiscoveryService = PowerMock.createMock(
				VivotekCameraIpAddressDiscoveryService.class);
		
		eventlogService = PowerMock.createMock(EventlogService.class);
		lanDeviceService.setEventlogService(eventlogService);
		
		gatewayClientService = PowerMock.createMock(GatewayClientService.class);
		lanDeviceService.setGatewayClientService(gatewayClientService);
		
		activationCodeHandler = PowerMock.createMock(ActivationCodeHandler.class);
		lanDeviceService.setActivationCodeHandler(activationCodeHandler);
		
		gatewayDeviceConnection = 
			(GatewayDeviceConnectionService) PowerMock.createMock(GatewayDeviceConnectionService.class);
		lanDeviceService.setGatewayDeviceConnection(gatewayDeviceConnection);
		
		productManagementService = 
			(ProductManagementService) PowerMock.createMock(ProductManagementService.class);
		lanDeviceService.setProductManagementService(productManagementService);
		
		systemSupport = PowerMock.createMock(SystemSupport.class);
		lanDeviceService.setSystemSupport(systemSupport);
		
		emailNotificationService = PowerMock.createMock(EmailNotificationService.class);
		lanDeviceService.setEmailNotificationService(emailNotificationService);
		
		videoStreamService = PowerMock.createMock(VideoStreamService.class);
		lanDeviceService.setVideoStreamService(videoStreamService);
		
		eventDAO = PowerMock.createMock(EventDAO.class);
		lanDeviceService.setEventDAO(eventDAO);

		parameterService = PowerMock.createMock(ParameterService.class);
		lanDeviceService.setParameterService(parameterService);
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void testFindLanDevices() throws Exception {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		// prepare gw client
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		
		// find discovered lan devices
		List<DiscoveredLanDevice> discoveredDevices = new ArrayList<DiscoveredLanDevice>(2);
		DiscoveredLanDevice discoveredDevice1 = new DiscoveredLanDevice("00:0A:E6:3E:FD:E1", "192.168.1.1", "dev1");
		discoveredDevice1.setDeviceDriver("CameraVivotekGeneric");
		discoveredDevices.add(discoveredDevice1);
		DiscoveredLanDevice discoveredDevice2 = new DiscoveredLanDevice("00:0A:E6:3E:FD:10", "192.168.1.10", "dev10");
		discoveredDevice2.setDeviceDriver("CameraVivotekGeneric");
		discoveredDevices.add(discoveredDevice2);
		VivotekCameraDiscoveryService discoveryService = PowerMock.createMock(VivotekCameraDiscoveryService.class);
		EasyMock.expect(containerserverServiceFactory.getVivotekCameraDiscoveryService())
			.andReturn(discoveryService);
		EasyMock.expect(discoveryService.discover("00:1A:B6:00:0B:B5")).andReturn(discoveredDevices);
		
		// find already registered devices
		List<LanDeviceEntity> alreadyRegisteredDevices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity alreadyRegisteredDevice1 = new LanDeviceEntity();
		alreadyRegisteredDevice1.setLanDeviceId(1);
		alreadyRegisteredDevice1.setName("dev1");
		alreadyRegisteredDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		alreadyRegisteredDevice1.setMac("00:0A:E6:3E:FD:E1");
		alreadyRegisteredDevice1.setIpAddress("192.168.1.1");
		alreadyRegisteredDevice1.setPort(80);
		alreadyRegisteredDevice1.setUsername("root");
		alreadyRegisteredDevice1.setPass("rootPass");
		alreadyRegisteredDevice1.setVersion("TC5633-TCSW-0100h");
		alreadyRegisteredDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		alreadyRegisteredDevices.add(alreadyRegisteredDevice1);
		LanDeviceEntity alreadyRegisteredDevice2 = new LanDeviceEntity();
		alreadyRegisteredDevice2.setLanDeviceId(2);
		alreadyRegisteredDevice2.setName("dev2");
		alreadyRegisteredDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		alreadyRegisteredDevice2.setMac("00:0A:E6:3E:FD:E2");
		alreadyRegisteredDevice2.setIpAddress("192.168.1.2");
		alreadyRegisteredDevice2.setPort(80);
		alreadyRegisteredDevice2.setUsername("root");
		alreadyRegisteredDevice2.setPass("rootPass");
		alreadyRegisteredDevice2.setVersion("TC5633-TCSW-0100h");
		alreadyRegisteredDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		alreadyRegisteredDevices.add(alreadyRegisteredDevice2);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(alreadyRegisteredDevices);
		
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric"))
			.andReturn(TestDataUtils.prepareDeviceDescEntity());
		EasyMock.expectLastCall().times(2);
		

		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		
		PowerMock.replayAll();
		
		// test
		List<LanDevice> response = lanDeviceService.findLanDevices(1);
		
		PowerMock.verifyAll();
		
		// prepare expected response
		LanDevice expDev = new LanDevice();
		expDev.setMac("00:0A:E6:3E:FD:10");
		expDev.setIpAddress("192.168.1.10");
		expDev.setName("dev10");
		expDev.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		expDev.setGatewayClient(TestDataUtils.prepareGatewaClient());
		List<LanDevice> expectedResponse = new ArrayList<LanDevice>();
		expectedResponse.add(expDev);
		
		Assert.assertEquals(expectedResponse, response);
	}
	
	@Test
	public void testVerifyDiscoveredLanDevice() throws Exception {
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(false, false, false);
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(devices);
		
		EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
		
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		
		LanDevice deviceToVerify = new LanDevice();
		deviceToVerify.setMac("00:02:D1:06:CD:80");
		deviceToVerify.setIpAddress("192.168.21.138");
		deviceToVerify.setUser("root");
		deviceToVerify.setPass("rootPass");
		deviceToVerify.setGatewayClient(TestDataUtils.prepareGatewaClient());
		deviceToVerify.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		EasyMock.expect(driver.verify(deviceToVerify)).andReturn(AccessVerificationStatus.OK);
		
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null);

		
		PowerMock.replayAll();
		
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(
				DeviceVerificationResponse.DeviceVerificationStatus.OK, deviceToVerify);
		
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
		
	}
	
	@Test
	public void testVerifyDiscoveredLanDeviceFailedVerify() throws Exception {
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(false, false, false);
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(devices);
		
		EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
		
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		
		LanDevice deviceToVerify = new LanDevice();
		deviceToVerify.setMac("00:02:D1:06:CD:80");
		deviceToVerify.setIpAddress("192.168.21.138");
		deviceToVerify.setUser("root");
		deviceToVerify.setPass("rootPass");
		deviceToVerify.setGatewayClient(TestDataUtils.prepareGatewaClient());
		deviceToVerify.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		EasyMock.expect(driver.verify(deviceToVerify)).andReturn(AccessVerificationStatus.NOANSWER);
		
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null);

		
		PowerMock.replayAll();
		
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(
				DeviceVerificationResponse.DeviceVerificationStatus.NOANSWER, deviceToVerify);
		
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
		
	}
	
	@Test
	public void testVerifyDiscoveredLanDeviceFailedNoSuchGC() throws Exception {
		
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(null);
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		PowerMock.replayAll();
		
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(
				DeviceVerificationResponse.DeviceVerificationStatus.FAILED, null);
		
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
		
	}
	
	
}
