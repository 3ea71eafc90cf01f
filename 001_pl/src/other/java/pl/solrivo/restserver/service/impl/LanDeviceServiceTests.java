package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.getCurrentArguments;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode.LANDEVICE_VALIDITY;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.BASIC;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.PREMIUM;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.TRIAL;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.After;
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
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.LogConfiguration;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse.GetLanDevicesStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse.VideoStreamResponseStatus;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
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

	@Test
	public void testGetRegistredLanDevicesWithDeviceLimit() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());

		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);

		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(1, "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
		foundLanDeviceEntity1.setLanDeviceId(1);
		foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setDescription("Vivotek camea in office");
		foundLanDeviceEntity1.setLocation("Room No. 106");
		foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity1.setIpAddress("192.168.21.138");
		foundLanDeviceEntity1.setPort(80);
		foundLanDeviceEntity1.setUsername("root");
		foundLanDeviceEntity1.setPass("rootPass");
		foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
		foundLanDeviceEntity1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity1);

		GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(driver1);
		EasyMock.expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(true);
		EasyMock.expect(driver1.getConnCheckUrl()).andReturn("/driver1");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(2, "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity2);

		GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(driver2);
		EasyMock.expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		EasyMock.expect(driver2.getConnCheckUrl()).andReturn("/driver2");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("3");

		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();
		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(1, "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", activationDate, false);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());

		LanDevice foundLanDevice1 = new LanDevice();
		foundLanDevice1.setLanDeviceId(1);
		foundLanDevice1.setName("TC5633-TCSW-0100h");
		foundLanDevice1.setDescription("Vivotek camea in office");
		foundLanDevice1.setLocation("Room No. 106");
		foundLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice1.setMac("00:02:D1:06:CD:80");
		foundLanDevice1.setIpAddress("192.168.21.138");
		foundLanDevice1.setPort(80);
		foundLanDevice1.setUser("root");
		foundLanDevice1.setPass("rootPass");
		foundLanDevice1.setVersion("TC5633-TCSW-0100h");
		foundLanDevice1.setGatewayClient(gatewayClient1);
		foundLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice1.setRecording(false);
		foundLanDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDevice1.setDeleted(false);
		foundLanDevice1.setHasHome(false);
		foundLanDevice1.setHasPan(false);
		foundLanDevice1.setHasTilt(false);
		foundLanDevice1.setHasZoom(false);
		foundLanDevice1.setHasIllumination(false);
		foundLanDevice1.setHasMotionDetection(false);
		foundLanDevice1.setHasLedControl(false);
		foundLanDevice1.setHasPrivacyButtonControl(false);
		foundLanDevice1.setHasAudioDetection(false);
		foundLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice1.setFirmwareUpToDate(true);
		foundLanDevice1.setConnCheckUrl("/driver1");
		foundLanDevice1.setLanDeviceParams(new ArrayList<>());
		foundLanDevice1.setProduct(deviceProduct);
		expectedDevices.add(foundLanDevice1);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2, "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", activationDate, false);
		LanDevice foundLanDevice2 = new LanDevice();
		foundLanDevice2.setLanDeviceId(2);
		foundLanDevice2.setName("TC5633-TCSW-0100g");
		foundLanDevice2.setDescription("Vivotek camea in office");
		foundLanDevice2.setLocation("Room No. 106");
		foundLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice2.setMac("00:02:D1:06:CD:81");
		foundLanDevice2.setIpAddress("192.168.21.139");
		foundLanDevice2.setPort(80);
		foundLanDevice2.setUser("root");
		foundLanDevice2.setPass("rootPass");
		foundLanDevice2.setVersion("TC5633-TCSW-0100g");
		foundLanDevice2.setGatewayClient(gatewayClient2);
		foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice2.setRecording(false);
		foundLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDevice2.setDeleted(false);
		foundLanDevice2.setHasHome(false);
		foundLanDevice2.setHasPan(false);
		foundLanDevice2.setHasTilt(false);
		foundLanDevice2.setHasZoom(false);
		foundLanDevice2.setHasIllumination(false);
		foundLanDevice2.setHasMotionDetection(false);
		foundLanDevice2.setHasLedControl(false);
		foundLanDevice2.setHasPrivacyButtonControl(false);
		foundLanDevice2.setHasAudioDetection(false);
		foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice2.setFirmwareUpToDate(true);
		foundLanDevice2.setConnCheckUrl("/driver2");
		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		foundLanDevice2.setProduct(deviceProduct);
		expectedDevices.add(foundLanDevice2);

		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();
		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(3, "00:00:00:00:00:00",
				"00:00:00:00:00:00", "00:00:00:00:00:00", activationDate, false);
		LanDevice sharedLanDevice = new LanDevice();
		sharedLanDevice.setLanDeviceId(3);
		sharedLanDevice.setName("TC5633-TCSW-0100g");
		sharedLanDevice.setDescription("Vivotek camea in office");
		sharedLanDevice.setLocation("Room No. 106");
		sharedLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		sharedLanDevice.setMac("00:02:D1:06:CD:81");
		sharedLanDevice.setIpAddress("192.168.21.139");
		sharedLanDevice.setPort(80);
		sharedLanDevice.setUser("root");
		sharedLanDevice.setPass("rootPass");
		sharedLanDevice.setVersion("TC5633-TCSW-0100g");
		sharedLanDevice.setGatewayClient(sharedGatewayClient);
		sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		sharedLanDevice.setRecording(false);
		sharedLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		sharedLanDevice.setDeleted(false);
		sharedLanDevice.setHasHome(false);
		sharedLanDevice.setHasPan(false);
		sharedLanDevice.setHasTilt(false);
		sharedLanDevice.setHasZoom(false);
		sharedLanDevice.setHasIllumination(false);
		sharedLanDevice.setHasMotionDetection(false);
		sharedLanDevice.setHasLedControl(false);
		sharedLanDevice.setHasPrivacyButtonControl(false);
		sharedLanDevice.setHasAudioDetection(false);
		sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
		sharedLanDevice.setFirmwareUpToDate(true);
		sharedLanDevice.setConnCheckUrl("/driver2");
		sharedLanDevice.setLanDeviceParams(new ArrayList<>());
		sharedLanDevice.setProduct(deviceProduct);

		expectedSharedDevices.add(sharedLanDevice);

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false, "camera")).andReturn(
				foundLanDeviceEntities);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);

		EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(
				DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(productManagementService.getDeviceProductType(2)).andReturn(
				DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());

		PowerMock.replayAll();

		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(
				GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, expectedDevices, expectedSharedDevices, 3,
				prepareIceParameters());
		PowerMock.verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

	private ICEParameters prepareIceParameters() {
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);

		ICEParameters iceParameters = new ICEParameters();
		iceParameters.setParams(iceParams);
		Set<Integer> gcIds = new HashSet<Integer>();
		gcIds.add(1);
		gcIds.add(3);
		gcIds.add(8);
		gcIds.add(9);
		gcIds.add(10);
		gcIds.add(11);
		gcIds.add(12);

		iceParameters.setGcIds(gcIds);

		LogConfiguration logConf = new LogConfiguration();
		logConf.setConf("test log conf");
		logConf.setUrl("http://192.168.21.105:8080/RESTServer/debuglog");
		iceParameters.setLogConf(logConf);
		return iceParameters;
	}

	@Test
	public void testGetRegistredLanDevicesWithDeviceLimitWithoutVideoRecording() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();

		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());

		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(
				1, "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", activationDate, false);

		LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
		foundLanDeviceEntity1.setLanDeviceId(1);
		foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setDescription("Vivotek camea in office");
		foundLanDeviceEntity1.setLocation("Room No. 106");
		foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 3, 24, 8,
				12, 15));
		foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity1.setIpAddress("192.168.21.138");
		foundLanDeviceEntity1.setPort(80);
		foundLanDeviceEntity1.setUsername("root");
		foundLanDeviceEntity1.setPass("rootPass");
		foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
		foundLanDeviceEntity1.setDeviceDesc(TestDataUtils
				.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1
				.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity1);
		GenericLanDevice driver1 = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1))
				.andReturn(driver1);
		expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(true);
		expect(driver1.getConnCheckUrl()).andReturn("/device1");
		expect(videoStreamService.getVideoStreamPameters(1, true))
			.andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));

		expect(videoStreamService.getVideoStreamPameters(1, true))
			.andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils
				.prepareGatewaClientEntity(2, "00:1A:B6:00:0B:B6",
						"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
						activationDate, false);

		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8,
				12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2.setDeviceDesc(TestDataUtils
				.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2
				.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);

		foundLanDeviceEntities.add(foundLanDeviceEntity2);
		GenericLanDevice driver2 = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2))
				.andReturn(driver2);
		expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		expect(driver2.getConnCheckUrl()).andReturn("/device2");
		expect(videoStreamService.getVideoStreamPameters(2, true))
				.andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));

		expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("3");

		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();
		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(1,
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				activationDate, false);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());
		LanDevice foundLanDevice1 = new LanDevice();
		foundLanDevice1.setLanDeviceId(1);
		foundLanDevice1.setName("TC5633-TCSW-0100h");
		foundLanDevice1.setDescription("Vivotek camea in office");
		foundLanDevice1.setLocation("Room No. 106");
		foundLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice1.setMac("00:02:D1:06:CD:80");
		foundLanDevice1.setIpAddress("192.168.21.138");
		foundLanDevice1.setPort(80);
		foundLanDevice1.setUser("root");
		foundLanDevice1.setPass("rootPass");
		foundLanDevice1.setVersion("TC5633-TCSW-0100h");
		foundLanDevice1.setGatewayClient(gatewayClient1);
		foundLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice1.setRecording(false);
		foundLanDevice1
				.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
		foundLanDevice1.setDeleted(false);

		foundLanDevice1.setHasHome(false);
		foundLanDevice1.setHasPan(false);
		foundLanDevice1.setHasTilt(false);
		foundLanDevice1.setHasZoom(false);
		foundLanDevice1.setHasIllumination(false);
		foundLanDevice1.setHasMotionDetection(false);
		foundLanDevice1.setHasLedControl(false);
		foundLanDevice1.setHasPrivacyButtonControl(false);
		foundLanDevice1.setHasAudioDetection(false);
		foundLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice1.setFirmwareUpToDate(true);
		foundLanDevice1.setConnCheckUrl("/device1");
		foundLanDevice1.setLanDeviceParams(new ArrayList<>());
		foundLanDevice1.setProduct(deviceProduct);

		expectedDevices.add(foundLanDevice1);
		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2,
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				activationDate, false);
		LanDevice foundLanDevice2 = new LanDevice();
		foundLanDevice2.setLanDeviceId(2);
		foundLanDevice2.setName("TC5633-TCSW-0100g");
		foundLanDevice2.setDescription("Vivotek camea in office");
		foundLanDevice2.setLocation("Room No. 106");
		foundLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice2.setMac("00:02:D1:06:CD:81");
		foundLanDevice2.setIpAddress("192.168.21.139");
		foundLanDevice2.setPort(80);
		foundLanDevice2.setUser("root");
		foundLanDevice2.setPass("rootPass");
		foundLanDevice2.setVersion("TC5633-TCSW-0100g");
		foundLanDevice2.setGatewayClient(gatewayClient2);
		foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice2.setRecording(false);
		foundLanDevice2
				.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
		foundLanDevice2.setDeleted(false);

		foundLanDevice2.setHasHome(false);
		foundLanDevice2.setHasPan(false);
		foundLanDevice2.setHasTilt(false);
		foundLanDevice2.setHasZoom(false);
		foundLanDevice2.setHasIllumination(false);
		foundLanDevice2.setHasMotionDetection(false);
		foundLanDevice2.setHasLedControl(false);
		foundLanDevice2.setHasPrivacyButtonControl(false);
		foundLanDevice2.setHasAudioDetection(false);
		foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice2.setFirmwareUpToDate(true);
		foundLanDevice2.setConnCheckUrl("/device2");
		foundLanDevice2.setProduct(deviceProduct);

		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		expectedDevices.add(foundLanDevice2);

		// Testing with LAN device in other house
		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();
		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(3,
				"00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00",
				activationDate, false);
		LanDevice sharedLanDevice = new LanDevice();
		sharedLanDevice.setLanDeviceId(3);
		sharedLanDevice.setName("TC5633-TCSW-0100g");
		sharedLanDevice.setDescription("Vivotek camea in office");
		sharedLanDevice.setLocation("Room No. 106");
		sharedLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		sharedLanDevice.setMac("00:02:D1:06:CD:81");
		sharedLanDevice.setIpAddress("192.168.21.139");
		sharedLanDevice.setPort(80);
		sharedLanDevice.setUser("root");
		sharedLanDevice.setPass("rootPass");
		sharedLanDevice.setVersion("TC5633-TCSW-0100g");
		sharedLanDevice.setGatewayClient(sharedGatewayClient);
		sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		sharedLanDevice.setRecording(false);
		sharedLanDevice
				.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
		sharedLanDevice.setDeleted(false);

		sharedLanDevice.setHasHome(false);
		sharedLanDevice.setHasPan(false);
		sharedLanDevice.setHasTilt(false);
		sharedLanDevice.setHasZoom(false);
		sharedLanDevice.setHasIllumination(false);
		sharedLanDevice.setHasMotionDetection(false);
		sharedLanDevice.setHasLedControl(false);
		sharedLanDevice.setHasPrivacyButtonControl(false);
		sharedLanDevice.setHasAudioDetection(false);
		sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
		sharedLanDevice.setFirmwareUpToDate(true);
		sharedLanDevice.setConnCheckUrl("/driver2");
		sharedLanDevice.setLanDeviceParams(new ArrayList<>());
		sharedLanDevice.setProduct(deviceProduct);
		expectedSharedDevices.add(sharedLanDevice);

		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(
				lanDeviceDAO.findLanDevicesByUserId(eq(1), eq(false),
						eq("camera"))).andReturn(foundLanDeviceEntities);
		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProductType.BASIC);
		
		expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		
		replayAll();
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null,
				"camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(
				GetLanDevicesStatus.SUCCESS, expectedDevices, expectedSharedDevices, 3, prepareIceParameters());
		verifyAll();
		assertEquals(expectedResponse, response);
	}

    @Test
    public void testGetRegistredLanDevicesWithoutDeviceLimit() throws Exception {

        List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<>();
        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<>());

        Date activationDate = Utils.constructDate(2011, 03, 24, 8, 12, 15);
        GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(1), "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", activationDate, false);
        LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
        foundLanDeviceEntity1.setLanDeviceId(1);
        foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
        foundLanDeviceEntity1.setDescription("Vivotek camea in office");
        foundLanDeviceEntity1.setLocation("Room No. 106");
        foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 03, 24, 8, 12, 15));
        foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
        foundLanDeviceEntity1.setIpAddress("192.168.21.138");
        foundLanDeviceEntity1.setPort(80);
        foundLanDeviceEntity1.setUsername("root");
        foundLanDeviceEntity1.setPass("rootPass");
        foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
        foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
        foundLanDeviceEntity1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        foundLanDeviceEntity1.setUser(null);
        foundLanDeviceEntity1.setDeleted(false);
        foundLanDeviceEntity1.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
        foundLanDeviceEntity1.setProduct(productEntity);
        foundLanDeviceEntities.add(foundLanDeviceEntity1);
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(driver1);
        expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(true);
        expect(driver1.getConnCheckUrl()).andReturn("/device1");
        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));
        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));

        GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(2), "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", activationDate, false);
        LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
        foundLanDeviceEntity2.setLanDeviceId(2);
        foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
        foundLanDeviceEntity2.setDescription("Vivotek camea in office");
        foundLanDeviceEntity2.setLocation("Room No. 106");
        foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 03, 24, 8, 12, 15));
        foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
        foundLanDeviceEntity2.setIpAddress("192.168.21.139");
        foundLanDeviceEntity2.setPort(80);
        foundLanDeviceEntity2.setUsername("root");
        foundLanDeviceEntity2.setPass("rootPass");
        foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
        foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
        foundLanDeviceEntity2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        foundLanDeviceEntity2.setUser(null);
        foundLanDeviceEntity2.setDeleted(false);
        foundLanDeviceEntity2.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
        foundLanDeviceEntity2.setLanDeviceParams(new ArrayList<>());
        foundLanDeviceEntity2.setProduct(productEntity);

        foundLanDeviceEntities.add(foundLanDeviceEntity2);
        GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(driver2);
        expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
        expect(driver2.getConnCheckUrl()).andReturn("/device2");
        expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamResponseStatus.OK));
        expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

        List<LanDevice> expectedDevices = new ArrayList<>();
        GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(Integer.valueOf(1), "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", activationDate, false);
        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());
        LanDevice foundLanDevice1 = new LanDevice();
        foundLanDevice1.setLanDeviceId(1);
        foundLanDevice1.setName("TC5633-TCSW-0100h");
        foundLanDevice1.setDescription("Vivotek camea in office");
        foundLanDevice1.setLocation("Room No. 106");
        foundLanDevice1.setAddedDate(Utils.constructDate(2011, 03, 24, 8, 12, 15));
        foundLanDevice1.setMac("00:02:D1:06:CD:80");
        foundLanDevice1.setIpAddress("192.168.21.138");
        foundLanDevice1.setPort(80);
        foundLanDevice1.setUser("root");
        foundLanDevice1.setPass("rootPass");
        foundLanDevice1.setVersion("TC5633-TCSW-0100h");
        foundLanDevice1.setGatewayClient(gatewayClient1);
        foundLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        foundLanDevice1.setRecording(false);
        foundLanDevice1.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
        foundLanDevice1.setDeleted(false);
        foundLanDevice1.setHasHome(false);
        foundLanDevice1.setHasPan(false);
        foundLanDevice1.setHasTilt(false);
        foundLanDevice1.setHasZoom(false);
        foundLanDevice1.setHasIllumination(false);
        foundLanDevice1.setHasMotionDetection(false);
        foundLanDevice1.setHasLedControl(false);
        foundLanDevice1.setHasPrivacyButtonControl(false);
        foundLanDevice1.setHasAudioDetection(false);
        foundLanDevice1.setNeedsRestartAfterNetworkChanges(false);
        foundLanDevice1.setFirmwareUpToDate(true);
        foundLanDevice1.setConnCheckUrl("/device1");
        foundLanDevice1.setLanDeviceParams(new ArrayList<>());
        foundLanDevice1.setProduct(deviceProduct);
        expectedDevices.add(foundLanDevice1);

        GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(Integer.valueOf(2), "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", activationDate, false);
        LanDevice foundLanDevice2 = new LanDevice();
        foundLanDevice2.setLanDeviceId(2);
        foundLanDevice2.setName("TC5633-TCSW-0100g");
        foundLanDevice2.setDescription("Vivotek camea in office");
        foundLanDevice2.setLocation("Room No. 106");
        foundLanDevice2.setAddedDate(Utils.constructDate(2011, 03, 24, 8, 12, 15));
        foundLanDevice2.setMac("00:02:D1:06:CD:81");
        foundLanDevice2.setIpAddress("192.168.21.139");
        foundLanDevice2.setPort(80);
        foundLanDevice2.setUser("root");
        foundLanDevice2.setPass("rootPass");
        foundLanDevice2.setVersion("TC5633-TCSW-0100g");
        foundLanDevice2.setGatewayClient(gatewayClient2);
        foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        foundLanDevice2.setRecording(false);
        foundLanDevice2.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
        foundLanDevice2.setDeleted(false);
        foundLanDevice2.setHasHome(false);
        foundLanDevice2.setHasPan(false);
        foundLanDevice2.setHasTilt(false);
        foundLanDevice2.setHasZoom(false);
        foundLanDevice2.setHasIllumination(false);
        foundLanDevice2.setHasMotionDetection(false);
        foundLanDevice2.setHasLedControl(false);
        foundLanDevice2.setHasPrivacyButtonControl(false);
        foundLanDevice2.setHasAudioDetection(false);
        foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
        foundLanDevice2.setLanDeviceParams(new ArrayList<>());
        foundLanDevice2.setFirmwareUpToDate(true);
        foundLanDevice2.setConnCheckUrl("/device2");
        foundLanDevice2.setLanDeviceParams(new ArrayList<>());
        foundLanDevice2.setProduct(deviceProduct);
        expectedDevices.add(foundLanDevice2);
        List<LanDevice> expectedSharedDevices = new ArrayList<>();

        GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(Integer.valueOf(3), "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", activationDate, false);
        LanDevice sharedLanDevice = new LanDevice();
        sharedLanDevice.setLanDeviceId(3);
        sharedLanDevice.setName("TC5633-TCSW-0100g");
        sharedLanDevice.setDescription("Vivotek camea in office");
        sharedLanDevice.setLocation("Room No. 106");
        sharedLanDevice.setAddedDate(Utils.constructDate(2011, 03, 24, 8, 12, 15));
        sharedLanDevice.setMac("00:02:D1:06:CD:81");
        sharedLanDevice.setIpAddress("192.168.21.139");
        sharedLanDevice.setPort(80);
        sharedLanDevice.setUser("root");
        sharedLanDevice.setPass("rootPass");
        sharedLanDevice.setVersion("TC5633-TCSW-0100g");
        sharedLanDevice.setGatewayClient(sharedGatewayClient);
        sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        sharedLanDevice.setRecording(false);
        sharedLanDevice.setConfigurationStatus(LanDeviceConfigurationStatus.MANUAL);
        sharedLanDevice.setDeleted(false);
        sharedLanDevice.setHasHome(false);
        sharedLanDevice.setHasPan(false);
        sharedLanDevice.setHasTilt(false);
        sharedLanDevice.setHasZoom(false);
        sharedLanDevice.setHasIllumination(false);
        sharedLanDevice.setHasMotionDetection(false);
        sharedLanDevice.setHasLedControl(false);
        sharedLanDevice.setHasPrivacyButtonControl(false);
        sharedLanDevice.setHasAudioDetection(false);
        sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
        sharedLanDevice.setFirmwareUpToDate(true);
        sharedLanDevice.setConnCheckUrl("/driver2");
        sharedLanDevice.setLanDeviceParams(new ArrayList<>());
        sharedLanDevice.setProduct(deviceProduct);
        expectedSharedDevices.add(sharedLanDevice);


        authUtils.ensureLoggedIn();
        expectLastCall();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserId(Integer.valueOf(1), false, "camera")).andReturn(foundLanDeviceEntities);

        expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
        expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);

        expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
        expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProductType.BASIC);
        expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
        replayAll();

        GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
        GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, expectedDevices, expectedSharedDevices, null, prepareIceParameters());

        verifyAll();
        assertEquals(expectedResponse, response);
    }

	@SuppressWarnings("unchecked")
    @Test
	public void testFinalizeConfiguration() throws InvalidSessionException{
		authUtils.ensureLoggedIn();

		//===== prepare state data

		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());
		
		//=== data called correct devices
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();

		//device nr 1
		LanDeviceEntity correctDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		correctDevice1.setLanDeviceId(1);
		correctDevice1.setName("Camera #1");
		correctDevice1.setMac("AA:AA:AA:AA:AA:AA");
		correctDevice1.setProduct(productEntity);
		correctDevices.add(correctDevice1);

		//device nr 2
		LanDeviceEntity correctDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		correctDevice2.setLanDeviceId(2);
		correctDevice2.setName("Camera #2");
		correctDevice2.setMac("BB:BB:BB:BB:BB:BB");
		correctDevice2.setProduct(productEntity);
		correctDevices.add(correctDevice2);
		EasyMock.expect(authUtils.getStoredData("correct_devices")).andReturn(correctDevices);

        //verify status video stream parameters
        EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(
                new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        //get device product type
        EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(
                DeviceProduct.DeviceProductType.BASIC);
        //verify status video stream parameters
        EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(
                new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        //get device product type
        EasyMock.expect(productManagementService.getDeviceProductType(2)).andReturn(
                DeviceProduct.DeviceProductType.BASIC);

		expectCheckDeviceParameters(correctDevice1);
		expectCheckDeviceParameters(correctDevice2);

		//determine camera index for new name
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(3);
		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.);
		//count cameras
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(3L);

		//=== data called manual devices
		List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();

		//device nr 1
		LanDeviceEntity manualDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		manualDevice1.setLanDeviceId(null);
		manualDevice1.setName("Camera #4");
		manualDevice1.setMac("CC:CC:CC:CC:CC:CC");
		manualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		manualDevice1.setProduct(productEntity);
		manualDevices.add(manualDevice1);

		LanDeviceEntity manualDevice1Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		manualDevice1Saved.setLanDeviceId(4);
		manualDevice1Saved.setName("Camera #4");
		manualDevice1Saved.setMac("CC:CC:CC:CC:CC:CC");
		manualDevice1Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		manualDevice1Saved.setProduct(productEntity);
		//determine camera index for new name
		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(4.);

		//device nr 2
		LanDeviceEntity manualDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		manualDevice2.setLanDeviceId(null);
		manualDevice2.setName("Camera #5");
		manualDevice2.setMac("DD:DD:DD:DD:DD:DD");
		manualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		manualDevice2.setProduct(productEntity);

		LanDeviceEntity manualDevice2Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		manualDevice2Saved.setLanDeviceId(5);
		manualDevice2Saved.setName("Camera #5");
		manualDevice2Saved.setMac("DD:DD:DD:DD:DD:DD");
		manualDevice2Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		manualDevice2Saved.setProduct(productEntity);

        //verify status video stream parameters
        EasyMock.expect(videoStreamService.getVideoStreamPameters(4, true)).andReturn(
                new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        //get device product type
        EasyMock.expect(productManagementService.getDeviceProductType(4)).andReturn(
                DeviceProduct.DeviceProductType.BASIC);
        //verify status video stream parameters
        EasyMock.expect(videoStreamService.getVideoStreamPameters(5, true)).andReturn(
                new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        //get device product type
        EasyMock.expect(productManagementService.getDeviceProductType(5)).andReturn(
                DeviceProduct.DeviceProductType.BASIC);

		manualDevices.add(manualDevice2);

		EasyMock.expect(authUtils.getStoredData("manual_devices")).andReturn(manualDevices);

		EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity()).times(2);
		EasyMock.expect(gatewayClientDAO.updateGatewayClient(manualDevice1.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
		EasyMock.expect(lanDeviceDAO.saveLanDevice(manualDevice1)).andReturn(manualDevice1Saved);
		expectCheckDeviceParameters(manualDevice1Saved);

		EasyMock.expect(gatewayClientDAO.updateGatewayClient(manualDevice2.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
		EasyMock.expect(lanDeviceDAO.saveLanDevice(manualDevice2)).andReturn(manualDevice2Saved);
		expectCheckDeviceParameters(manualDevice2Saved);

		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");

		//===== look up the gateway connection for each device
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(4);

		//===== execute logic

		PowerMock.replayAll();

		//===== prepare expected data

		DeviceProduct deviceProduct = new DeviceProduct(); 
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());

		List<LanDevice> expectedResponse = new ArrayList<LanDevice>();
		//correct device nr 1
		LanDevice expectedCorrectDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
		expectedCorrectDevice1.setLanDeviceId(1);
		expectedCorrectDevice1.setName("Camera #1");
		expectedCorrectDevice1.setMac("AA:AA:AA:AA:AA:AA");
		expectedCorrectDevice1.setHasHome(false);
		expectedCorrectDevice1.setHasPan(false);
		expectedCorrectDevice1.setHasTilt(false);
		expectedCorrectDevice1.setHasZoom(false);
		expectedCorrectDevice1.setHasIllumination(false);
		expectedCorrectDevice1.setHasMotionDetection(true);
		expectedCorrectDevice1.setHasLedControl(true);
		expectedCorrectDevice1.setHasPrivacyButtonControl(true);
		expectedCorrectDevice1.setHasAudioDetection(false);
		expectedCorrectDevice1.setNeedsRestartAfterNetworkChanges(false);
		expectedCorrectDevice1.setFirmwareUpToDate(true);
		expectedCorrectDevice1.setConnCheckUrl("/connCheck");
		expectedCorrectDevice1.setProduct(deviceProduct);
		expectedResponse.add(expectedCorrectDevice1);

		//correct device nr 2
		LanDevice expectedCorrectDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
		expectedCorrectDevice2.setLanDeviceId(2);
		expectedCorrectDevice2.setName("Camera #2");
		expectedCorrectDevice2.setMac("BB:BB:BB:BB:BB:BB");
		expectedCorrectDevice2.setHasHome(false);
		expectedCorrectDevice2.setHasPan(false);
		expectedCorrectDevice2.setHasTilt(false);
		expectedCorrectDevice2.setHasZoom(false);
		expectedCorrectDevice2.setHasIllumination(false);
		expectedCorrectDevice2.setHasMotionDetection(true);
		expectedCorrectDevice2.setHasLedControl(true);
		expectedCorrectDevice2.setHasPrivacyButtonControl(true);
		expectedCorrectDevice2.setHasAudioDetection(false);
		expectedCorrectDevice2.setNeedsRestartAfterNetworkChanges(false);
		expectedCorrectDevice2.setFirmwareUpToDate(true);
		expectedCorrectDevice2.setConnCheckUrl("/connCheck");
		expectedCorrectDevice2.setProduct(deviceProduct);
		expectedResponse.add(expectedCorrectDevice2);

		//manual device nr 1
		LanDevice expectedManualDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
		expectedManualDevice1.setLanDeviceId(4);
		expectedManualDevice1.setName("Camera #4");
		expectedManualDevice1.setMac("CC:CC:CC:CC:CC:CC");
		expectedManualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		expectedManualDevice1.setHasHome(false);
		expectedManualDevice1.setHasPan(false);
		expectedManualDevice1.setHasTilt(false);
		expectedManualDevice1.setHasZoom(false);
		expectedManualDevice1.setHasIllumination(false);
		expectedManualDevice1.setHasMotionDetection(true);
		expectedManualDevice1.setHasLedControl(true);
		expectedManualDevice1.setHasPrivacyButtonControl(true);
		expectedManualDevice1.setHasAudioDetection(false);
		expectedManualDevice1.setNeedsRestartAfterNetworkChanges(false);
		expectedManualDevice1.setFirmwareUpToDate(true);
		expectedManualDevice1.setConnCheckUrl("/connCheck");
		expectedManualDevice1.setProduct(deviceProduct);
		expectedResponse.add(expectedManualDevice1);

		//manual device nr 2
		LanDevice expectedManualDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
		expectedManualDevice2.setLanDeviceId(5);
		expectedManualDevice2.setName("Camera #5");
		expectedManualDevice2.setMac("DD:DD:DD:DD:DD:DD");
		expectedManualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		expectedManualDevice2.setHasHome(false);
		expectedManualDevice2.setHasPan(false);
		expectedManualDevice2.setHasTilt(false);
		expectedManualDevice2.setHasZoom(false);
		expectedManualDevice2.setHasIllumination(false);
		expectedManualDevice2.setHasMotionDetection(true);
		expectedManualDevice2.setHasLedControl(true);
		expectedManualDevice2.setHasPrivacyButtonControl(true);
		expectedManualDevice2.setHasAudioDetection(false);
		expectedManualDevice2.setNeedsRestartAfterNetworkChanges(false);
		expectedManualDevice2.setFirmwareUpToDate(true);
		expectedManualDevice2.setConnCheckUrl("/connCheck");
		expectedManualDevice2.setProduct(deviceProduct);
		expectedResponse.add(expectedManualDevice2);

		//===== request

		List<LanDevice> response = lanDeviceService.finalizeConfiguration(true);
		Assert.assertEquals(expectedResponse, response);

		//===== verify
		PowerMock.verifyAll();
	}

	@After
	public void tearDown() {
		PowerMock.resetAll();
	}

	//######## PRIVATE METHODS ################
	private void expectCheckDeviceParameters(LanDeviceEntity device){
		
		//===== prepare mock objects

		GenericLanDevice deviceDriver = PowerMock.createMock(GenericLanDevice.class);

		//=====  record

		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(deviceDriver);
		EasyMock.expect(deviceDriver.isFirmwareUpToDate(device)).andReturn(true);
		EasyMock.expect(deviceDriver.getConnCheckUrl()).andReturn("/connCheck");
	}

	private LanDeviceEntity createLanDevice(Integer id, String mac, String ip, String lastCheckDate, boolean attachDepends) {
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(id);
		device.setMac(mac);
		device.setIpAddress(ip);
		device.setPort(80);
		device.setUsername("root");
		device.setPass("rootPass");
		device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		LanDeviceParamEntity param = new LanDeviceParamEntity();
		param.setName("dateLastCheckAddress");
		param.setValue(lastCheckDate);
		param.setRemoteValue(lastCheckDate);
		device.getLanDeviceParams().add(param);
		
		if (attachDepends) {
			device.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
			device.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
		}
		
		return device;
	}
	
	@Test
	public void testUpdateIpAddresses() throws Exception {
		// check all 4 device types:
		// 1. Not Changed ip.
		// 2. Camera #2, ip changed (192.168.21.102 -> 192.168.21.199)
		// 3. Camera #3, ip changed (192.168.21.103 -> 192.168.21.191)
		// 4. Camera #4, last check within the verification period - skipped.

		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD)).andReturn("3d").times(6);
		// first we should read all devices for update.
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		devices.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true));
		devices.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true));
		devices.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true));
		devices.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104", "2011-05-27 14:01:00", true));
		
		// intergated camera 1 - skipped.
		LanDeviceEntity integratedCamera1 = createLanDevice(5, "00:02:D1:06:CD:05", "127.0.0.1", "2011-05-27 10:00:00", true);
		integratedCamera1.getGatewayClient().setDeviceType(16);
		devices.add(integratedCamera1);
		
		// integrated camera 2 - should be updated, but ip not changed.
		LanDeviceEntity integratedCamera2 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
		devices.add(integratedCamera2);

		// integrated camera 3 - should be updated, but ip not changed.
		LanDeviceEntity integratedCamera3 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
		integratedCamera3.getGatewayClient().setDeviceType(16);
		devices.add(integratedCamera3);
		
		EasyMock.expect(lanDeviceDAO.findAllLanDevices(0, 100)).andReturn(devices);
		// then current time is taken.
		Date currentDate = Utils.constructDate(2011, 5, 30, 14, 0, 0);
		PowerMock.expectNew(Date.class).andReturn(currentDate);
		
		// then for each device:
		EasyMock.expectLastCall().times(11);
		// 1. Not Changed ip.
        LanDeviceEntity dev1 = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, true, true)).andReturn(dev1);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(dev1)).andReturn(driver);
        EasyMock.expect(driver.getMacAddress(dev1)).andReturn("00:02:D1:06:CD:01");
        // should call commit
        LanDeviceEntity dev1Save = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev1Save)).andReturn(dev1Save);
		// 2. Camera #2, ip changed (192.168.21.102 -> 192.168.21.199)
        LanDeviceEntity dev2 = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(2, true, true)).andReturn(dev2);
        EasyMock.expect(deviceDriverFactory.getDriver(dev2)).andReturn(driver);
        EasyMock.expect(driver.getMacAddress(dev2)).andReturn("00:02:D1:06:CD:03");
        // ip address should be taken from the discovery service.
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:02")).andReturn("192.168.21.199");
		// should call commit
        LanDeviceEntity dev2Save = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.199", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev2Save)).andReturn(dev2Save);
        
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:02", "192.168.21.199", "OK", null);
		
		// 3. Camera #3, ip changed (192.168.21.103 -> 192.168.21.191)
        LanDeviceEntity dev3 = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(3, true, true)).andReturn(dev3);
        EasyMock.expect(deviceDriverFactory.getDriver(dev3)).andReturn(driver);
        EasyMock.expect(driver.getMacAddress(dev3)).andReturn(null);
        // ip address should be taken from the discovery service.
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:03")).andReturn("192.168.21.191");
		// should call commit
        LanDeviceEntity dev3Save = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.191", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev3Save)).andReturn(dev3Save);
        
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:03", "192.168.21.191", "OK", null);
        
        //intergated camera 2 - updated, ip not changed
        LanDeviceEntity dev6 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(6, true, true)).andReturn(dev6);
        EasyMock.expect(deviceDriverFactory.getDriver(dev6)).andReturn(driver);
        EasyMock.expect(driver.getMacAddress(dev6)).andReturn("00:02:D1:06:CD:06");
        LanDeviceEntity dev6Save = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev6Save)).andReturn(dev6Save);
        
        //intergated camera 3 - updated, ip not changed
        LanDeviceEntity dev7 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
        dev7.getGatewayClient().setDeviceType(16);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(7, true, true)).andReturn(dev7);
        EasyMock.expect(deviceDriverFactory.getDriver(dev7)).andReturn(driver);
        EasyMock.expect(driver.getMacAddress(dev7)).andReturn("00:02:D1:06:CD:07");
        LanDeviceEntity dev7Save = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-30 14:00:00", true);
        dev7Save.getGatewayClient().setDeviceType(16);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev7Save)).andReturn(dev7Save);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses();
		PowerMock.verifyAll();
	}

	// --------------- Update IP addesses methods ----------------
	@Test
	public void testUpdateIpAddressesForUnregisteredGc() {

		List<GatewayClientEntity> gcList = new ArrayList<>();
		EasyMock.expect(
				gatewayClientDAO
						.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gcList);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateIpAddressForIntegratedCamera() {

		GatewayClientEntity gc = TestDataUtils.prepareGatewaClientEntity();
		gc.setDeviceType(16);
		List<GatewayClientEntity> gcList = new ArrayList<>();
		gcList.add(gc);
		EasyMock.expect(
				gatewayClientDAO
						.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gcList);

		List<LanDeviceEntity> devices = new ArrayList<>();

		LanDeviceEntity device = createLanDevice(5, "00:02:D1:06:CD:05",
				"127.0.0.1", "2011-05-27 10:00:00", true);
		device.getGatewayClient().setDeviceType(16);
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1))
				.andReturn(devices);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();

	}

	@Test
	public void testUpdateIpAddressesForGcWithNullDevices() {

		List<GatewayClientEntity> gcList = new ArrayList<>();
		gcList.add(TestDataUtils.prepareGatewaClientEntity());
		EasyMock.expect(
				gatewayClientDAO
						.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gcList);

		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1))
				.andReturn(null);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateIpAddressesForGcWithoutDevices() {

		List<GatewayClientEntity> gcList = new ArrayList<>();
		gcList.add(TestDataUtils.prepareGatewaClientEntity());
		EasyMock.expect(
				gatewayClientDAO
						.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gcList);
		List<LanDeviceEntity> devices = new ArrayList<>();
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1))
				.andReturn(devices);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateIpAddressesForGc() throws Exception {

		EasyMock.expect(
				parameterService
						.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD))
				.andReturn("4h").times(4);

		// Gateway Client
		List<GatewayClientEntity> gcList = new ArrayList<>();
		gcList.add(TestDataUtils.prepareGatewaClientEntity());
		EasyMock.expect(
				gatewayClientDAO
						.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gcList);

		// Landevices
		List<LanDeviceEntity> devices = new ArrayList<>();
		devices.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101",
				"2011-05-30 09:00:00", false));
		devices.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102",
				"2011-05-30 09:00:00", false));
		devices.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103",
				"2011-05-30 09:00:00", false));
		devices.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104",
				"2011-05-30 11:01:00", false));
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1))
				.andReturn(devices);

		// dates
		Date currentDate = Utils.constructDate(2011, 5, 30, 14, 00, 00); // current
		PowerMock.expectNew(Date.class).andReturn(currentDate);
		EasyMock.expectLastCall().times(7);

		// device 1 - MAC address read from the device matches, therefore
		// only the check date is updated
		LanDeviceEntity devInDb1 = createLanDevice(1, "00:02:D1:06:CD:01",
				"192.168.21.101", "2011-05-30 09:00:00", true);
		EasyMock.expect(
				lanDeviceDAO.findLanDeviceById(Integer.valueOf(1), true, true))
				.andReturn(devInDb1);

		GenericLanDevice driver = PowerMock
				.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(devInDb1)).andReturn(
				driver);
		EasyMock.expect(driver.getMacAddress(devInDb1)).andReturn(
				"00:02:D1:06:CD:01");

		LanDeviceEntity devToSaveDb1 = createLanDevice(1, "00:02:D1:06:CD:01",
				"192.168.21.101", "2011-05-30 14:00:00", true);
		EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devToSaveDb1))
				.andReturn(devToSaveDb1);

		// device 2 - MAC address read from the device differs, therefore
		// the new ip address is discovered and eventlog is registered
		LanDeviceEntity devInDb2 = createLanDevice(2, "00:02:D1:06:CD:02",
				"192.168.21.102", "2011-05-30 09:00:00", true);
		EasyMock.expect(
				lanDeviceDAO.findLanDeviceById(Integer.valueOf(2), true, true))
				.andReturn(devInDb2);
		EasyMock.expect(deviceDriverFactory.getDriver(devInDb2)).andReturn(
				driver);
		EasyMock.expect(driver.getMacAddress(devInDb2)).andReturn(
				"00:02:D1:06:CD:03");
		EasyMock.expect(
				containerserverServiceFactory
						.getVivotekCameraIpAddressDiscoveryService()).andReturn(
				ipAddressDiscoveryService);
		EasyMock.expect(
				ipAddressDiscoveryService.getCameraIpAddress(
						"00:1A:B6:00:0B:B5", "00:02:D1:06:CD:02")).andReturn(
				"192.168.21.199");

		LanDeviceEntity devToSaveDb2 = createLanDevice(2, "00:02:D1:06:CD:02",
				"192.168.21.199", "2011-05-30 14:00:00", true);
		EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devToSaveDb2))
				.andReturn(devToSaveDb2);

		eventlogService.registerEventlog(LDEventType.LANIPCHANGE,
				"00:02:D1:06:CD:02", "192.168.21.199", "OK", null);

		// device 3 - no MAC address read from the device, therefore
		// the new ip address is discovered and eventlog is registered
		LanDeviceEntity devInDb3 = createLanDevice(3, "00:02:D1:06:CD:03",
				"192.168.21.103", "2011-05-30 09:00:00", true);
		EasyMock.expect(
				lanDeviceDAO.findLanDeviceById(Integer.valueOf(3), true, true))
				.andReturn(devInDb3);
		EasyMock.expect(deviceDriverFactory.getDriver(devInDb3)).andReturn(
				driver);
		EasyMock.expect(driver.getMacAddress(devInDb3)).andReturn(null);
		EasyMock.expect(
				containerserverServiceFactory
						.getVivotekCameraIpAddressDiscoveryService()).andReturn(
				ipAddressDiscoveryService);
		EasyMock.expect(
				ipAddressDiscoveryService.getCameraIpAddress(
						"00:1A:B6:00:0B:B5", "00:02:D1:06:CD:03")).andReturn(
				"192.168.21.191");

		LanDeviceEntity devToSaveDb3 = createLanDevice(3, "00:02:D1:06:CD:03",
				"192.168.21.191", "2011-05-30 14:00:00", true);
		EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devToSaveDb3))
				.andReturn(devToSaveDb3);
		eventlogService.registerEventlog(LDEventType.LANIPCHANGE,
				"00:02:D1:06:CD:03", "192.168.21.191", "OK", null);

		PowerMock.replayAll();
		lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	// --------------- ActivateCamera method ----------------

	@Test
	public void testActivateCameraGCVerificationCodeIncorrect()
			throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT,
								"", ""));

		eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null,
				"FAILED_CODEINCORRECT", null);

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.FAILED_CODEINCORRECT);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraGCVerificationNotConnected() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED,
								"", ""));

		eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null,
				"FAILED_NOTCONNECTED", null);

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.FAILED_NOTCONNECTED);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraGCVerificationNotConnectedTryInstall()
			throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL,
								"", ""));

		eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null,
				"FAILED_NOTCONNECTED_TRYINSTALL", null);

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.FAILED_NOTCONNECTED);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraDriverNotFound() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.SUCCESS, "",
								""));

		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
				.andReturn("00:02:D1:06:CD:80");

		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80",
				"0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(
				gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(
				gatewayDevice);

		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
				.andReturn(null);

		EasyMock.expect(
				lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80"))
				.andReturn(null);
		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(
				null);

		List<LanDeviceEntity> foundDevices = new ArrayList<>();
		EasyMock.expect(
				lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(
				foundDevices);

		EasyMock.expect(authUtils.getCurrentUser()).andReturn(
				TestDataUtils.prepareUserEntity());
		// driver not found

		EasyMock.expect(
				deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80",
						false)).andReturn(null);
		eventlogService.registerEventlog(LDEventType.CONFIGURE,
				"00:02:D1:06:CD:80", "127.0.0.1", "FAILED", "Not found driver.");

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.ERROR);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraVerificationError() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.SUCCESS, "",
								""));

		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
				.andReturn("00:02:D1:06:CD:80");

		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80",
				"0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(
				gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(
				gatewayDevice);

		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
				.andReturn(null);

		EasyMock.expect(
				lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80"))
				.andReturn(null);
		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(
				null);

		List<LanDeviceEntity> foundDevices = new ArrayList<>();
		EasyMock.expect(
				lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(
				foundDevices);

		GatewayClient gc = new GatewayClient();
		gc.setSerialNumber("00:02:D1:06:CD:80");
		gc.setMac("00:02:D1:06:CD:80");
		gc.setName("00:02:D1:06:CD:80");
		gc.setDeleted(false);
		gc.setDeviceType(16);

		LanDevice device = new LanDevice();
		device.setGatewayClient(gc);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);

		EasyMock.expect(authUtils.getCurrentUser()).andReturn(
				TestDataUtils.prepareUserEntity());
		// verification error

		GenericLanDevice driver = PowerMock
				.createMock(GenericLanDevice.class);
		EasyMock.expect(
				deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80",
						false)).andReturn(driver);
		EasyMock.expect(driver.verify(device)).andReturn(AccessVerificationStatus.ERROR);

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.ERROR);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraNoAccess() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(
				gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
				.andReturn(
						new VerifyGcResponse(
								VerifyGcResponse.VerifyGcStatus.SUCCESS, "",
								""));

		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
				.andReturn("00:02:D1:06:CD:80");

		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80",
				"0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(
				gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(
				gatewayDevice);

		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
				.andReturn(null);

		EasyMock.expect(
				lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80"))
				.andReturn(null);
		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(
				null);

		List<LanDeviceEntity> foundDevices = new ArrayList<>();
		EasyMock.expect(
				lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(
				foundDevices);

		GatewayClient gc = new GatewayClient();
		gc.setSerialNumber("00:02:D1:06:CD:80");
		gc.setMac("00:02:D1:06:CD:80");
		gc.setName("00:02:D1:06:CD:80");
		gc.setDeleted(false);
		gc.setDeviceType(16);

		LanDevice device = new LanDevice();
		device.setGatewayClient(gc);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);

		EasyMock.expect(authUtils.getCurrentUser()).andReturn(
				TestDataUtils.prepareUserEntity());
		// no access

		GenericLanDevice driver = PowerMock
				.createMock(GenericLanDevice.class);
		EasyMock.expect(
				deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80",
						false)).andReturn(driver);
		EasyMock.expect(driver.verify(device)).andReturn(AccessVerificationStatus.NOACCESS);

		PowerMock.replayAll();
		ActivateCameraResponse expResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.NOACCESS);
		ActivateCameraResponse result = lanDeviceService.activateCamera(
				"aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expResponse, result);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraNoAnswer() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
			new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice =
			new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(
			null);
		// check cameras with the same mac
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		// create landevice and gatewayclient object
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		// verify camera
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.verify(device)).andReturn(AccessVerificationStatus.NOANSWER);
		PowerMock.replayAll();
		ActivateCameraResponse expectedResponse =
				new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.NOANSWER);
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
			LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraNotSupported() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
			new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice =
			new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(
			null);
		// check cameras with the same mac
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		// create landevice and gatewayclient object
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		// verify camera
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.verify(device)).andReturn(AccessVerificationStatus.NOT_SUPPORTED);
		PowerMock.replayAll();
		ActivateCameraResponse expectedResponse =
				new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.NOTSUPPORTED);
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
			LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraInitError() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
			new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice =
			new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(
			null);
		// check cameras with the same mac
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(parameterService
			.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
		EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn(null);
		Date validToDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validToDate);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		// create landevice and gatewayclient object
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		// find correct driver class
		EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn(
			"CameraVivotekGeneric");
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
			TestDataUtils.prepareDeviceDescEntity());
		// verify camera
		IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice)EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			}
		};
		EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);
		// configure camera
		UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);
		Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate);
		GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntity.setMac("00:02:D1:06:CD:80");
		gatewayClientEntity.setName("00:02:D1:06:CD:80");
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
		gatewayClientEntity.setVersion("0.0");
		gatewayClientEntity.setBuildNo(0);
		LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80);
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validToDate);
		deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("viewerPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "viewerPass"));
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntity.setUsername("root");
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");
		deviceEntity.setGatewayClient(gatewayClientEntity);

		DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
		deviceEntity.setDeviceDesc(deviceDescEntity);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.ERROR);
		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "ERROR", null);

		PowerMock.replayAll();
		ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
			LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraInitFailed() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
			new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice =
			new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(
			null);
		// check cameras with the same mac
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(parameterService
			.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
		EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn(null);
		Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		// create landevice and gatewayclient object
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		// find correct driver class
		EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn(
			"CameraVivotekGeneric");

		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
			TestDataUtils.prepareDeviceDescEntity());
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		// verify camera
		IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice)EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			}
		};
		EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);
		// configure camera
		UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);
		Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate);
		GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntity.setMac("00:02:D1:06:CD:80");
		gatewayClientEntity.setName("00:02:D1:06:CD:80");
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
		gatewayClientEntity.setVersion("0.0");
		gatewayClientEntity.setBuildNo(0);
		LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80);
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validTo);
		deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntity.setUsername("root");
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");
		deviceEntity.setGatewayClient(gatewayClientEntity);
		DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
		deviceEntity.setDeviceDesc(deviceDescEntity);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.FAILED);
		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "FAILED", null);
		PowerMock.replayAll();
		ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
			LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

    @Test
    public void testActivateManualCamera() throws Exception {

        // disable login check
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // 0. verify gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
            .andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

        // 1. get mac address from activation code
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");

        // 2. get device info from gateway and check if it's online
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        // 2a. mac based activation test
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);

        // 3. check if device already exists
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // 4. check if current user has the same device
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // 4a. generate root password
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(
            false);

        // 5. get device validity date
        EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(
            null);

        Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);

        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);

        EasyMock.expect(
            productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);

        // 6. get driver
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);

        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);

        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80"))
            .andReturn("CameraVivotekGeneric");

        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
            TestDataUtils.prepareDeviceDescEntity());

        // 7. discover device
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {

            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };

        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);

        // 8. save device
        // 8a. camera
        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);

        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate);

        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);

        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(validTo);
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        deviceEntity.setPass("rootPass");
        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);

        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.MANUAL);

        List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
        manualDevices.add(deviceEntity);
        authUtils.storeData("manual_devices", manualDevices);

        // 9. Write Eventlog
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "MANUAL", null);

        // replay
        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.MANUAL);

        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
            LanDeviceServiceExt.DeviceType.Camera);

        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();

    }

    @Test
    public void testActivateNewCameraNotSaved() throws Exception {

        // disable login check
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // 0. verify gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
            .andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

        // 1. get mac address from activation code
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");

        // 2. get device info from gateway and check if it's online
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);

        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);

        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        // 2a. mac based activation test
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);

        // 3. check if device already exists
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // 4. check if current user has the same device
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // 4a. generate root password
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(
            false);

        // 5. get device validity date
        EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(
            null);

        Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);

        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);

        EasyMock.expect(
            productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);

        // 6. get driver
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);

        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);

        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80"))
            .andReturn("CameraVivotekGeneric");

        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
            TestDataUtils.prepareDeviceDescEntity());

        // 7. discover device
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {

            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };

        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);

        // 8. save device
        // 8a. camera
        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);

        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);

        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);

        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(validTo);
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        deviceEntity.setPass("rootPass");
        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);

        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        // 8b. store device
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);

        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(validTo);
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(
            new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);

        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);

        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        deviceEntityToSave.setName("Camera #1");

        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(null);

        // 9. Write Eventlog
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "ERROR",
            "Lan device has not been stored in database.");

        // replay
        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);

        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
            LanDeviceServiceExt.DeviceType.Camera);

        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();

    }

	@Test
	public void testActivateNewCameraSuccessfulWithoutDeviceLimit() throws Exception{
		// prepare
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
				new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		
		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
		expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);	

		
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		
		expect(parameterService.getBoolParameterValue(
				ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
		expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
		Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		expect(systemSupport.getCurrentDate()).andReturn(validTo);


		expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		
		
		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);

		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
		expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());

		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		
		// the driver fills in the port and credentials of the verified device
		IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
			@Override
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice)getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			} };

		expect(driver.verify(device)).andAnswer(verifyAnswer);

		UserEntity user = TestDataUtils.prepareUserEntity();
		
		expect(authUtils.getCurrentUser()).andReturn(user).times(3);
	
		Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
		
		GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntity.setMac("00:02:D1:06:CD:80");
		gatewayClientEntity.setName("00:02:D1:06:CD:80");
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
		
		LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80);
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validTo);
		deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));		
		
		expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		
		expect(authUtils.getCurrentUserId()).andReturn(Integer.valueOf(1));
		expect(passwordGenerator.generate(10)).andReturn("alarmUser");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		expect(passwordGenerator.generate(10)).andReturn("alarmPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));

		deviceEntity.setUsername("root");
		expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");
		deviceEntity.setGatewayClient(gatewayClientEntity);
		DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
		deviceEntity.setDeviceDesc(deviceDescEntity);
		
        expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        
		expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);			
		
		
		GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
		gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setDeleted(false);
		gatewayClientEntityToSave.setUser(user);
		gatewayClientEntityToSave.setActivationDate(addedDate);
		gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
		gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
		
		
		LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
		deviceEntityToSave.setMac("00:02:D1:06:CD:80");
		deviceEntityToSave.setIpAddress("127.0.0.1");
		deviceEntityToSave.setPort(80);
		deviceEntityToSave.setDeleted(false);
		deviceEntityToSave.setUsername("root");
		deviceEntityToSave.setPass("rootPass");
		deviceEntityToSave.setValidTo(validTo);
		deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));				
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));			
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
		deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
		deviceEntityToSave.setDeviceDesc(deviceDescEntity);
		deviceEntityToSave.setAddedDate(addedDate);
		deviceEntityToSave.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);
		expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(0L);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		deviceEntityToSave.setName("Camera #1");
		
		
		LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
		deviceEntityToSaved.setLanDeviceId(1);
		deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
		deviceEntityToSaved.setIpAddress("127.0.0.1");
		deviceEntityToSaved.setPort(80);
		deviceEntityToSaved.setDeleted(false);
		deviceEntityToSaved.setUsername("root");
		deviceEntityToSaved.setPass("rootPass");
		deviceEntityToSaved.setValidTo(validTo);		
		deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));				
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));			
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
		deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
		deviceEntityToSaved.setAddedDate(addedDate);
		deviceEntityToSaved.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		deviceEntityToSaved.setName("Camera #1");
		
		expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);

		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
		gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
		
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        PowerMock.replayAll();
        
		ActivateCameraResponse expectedResponse = new ActivateCameraResponse(
				ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.OK);
		
		// exercise
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		// verify
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}    

    @Test
    public void testActivateNewCameraWithMacBasedActivationFeatureSuccessful() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "203.0.113.139", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn("ON");
        EasyMock.expect(authUtils.getClientIpAddress()).andReturn("203.0.113.139");

        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
        EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);

        Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);

        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);

        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);

        LanDevice lanDevice = new LanDevice();
        lanDevice.setGatewayClient(gatewayClient);
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice genericLanDevice = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(genericLanDevice);

        lanDevice.setMac("00:02:D1:06:CD:80");
        lanDevice.setIpAddress("127.0.0.1");
        lanDevice.setDeleted(false);

        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        EasyMock.expect(genericLanDevice.verify(lanDevice)).andAnswer(verifyAnswer);

        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class)
                .andReturn(addedDate)
                .times(3);

        GatewayClientEntity gatewayClientEntityForSetup = new GatewayClientEntity();
        gatewayClientEntityForSetup.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityForSetup.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityForSetup.setName("00:02:D1:06:CD:80");
        gatewayClientEntityForSetup.setDeleted(false);
        gatewayClientEntityForSetup.setUser(user);
        gatewayClientEntityForSetup.setActivationDate(addedDate);
        gatewayClientEntityForSetup.setDeviceType(16);
        gatewayClientEntityForSetup.setVersion("0.0");
        gatewayClientEntityForSetup.setBuildNo(0);

        LanDeviceEntity selectedLanDeviceEntity = new LanDeviceEntity();
        selectedLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        selectedLanDeviceEntity.setIpAddress("127.0.0.1");
        selectedLanDeviceEntity.setPort(80);
        selectedLanDeviceEntity.setDeleted(false);
        selectedLanDeviceEntity.setValidTo(validTo);
        selectedLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        selectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        selectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        selectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        selectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        selectedLanDeviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        selectedLanDeviceEntity.setPass("rootPass");
        selectedLanDeviceEntity.setGatewayClient(gatewayClientEntityForSetup);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        selectedLanDeviceEntity.setDeviceDesc(deviceDescEntity);

        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(genericLanDevice);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
        gatewayClientEntity.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(genericLanDevice.init(selectedLanDeviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        LanDeviceEntity newLanDeviceEntity = new LanDeviceEntity();
        newLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntity.setIpAddress("127.0.0.1");
        newLanDeviceEntity.setPort(80);
        newLanDeviceEntity.setDeleted(false);
        newLanDeviceEntity.setUsername("root");
        newLanDeviceEntity.setPass("rootPass");
        newLanDeviceEntity.setValidTo(validTo);
        newLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        newLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        newLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        newLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        newLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        newLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress",
                "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        newLanDeviceEntity.setGatewayClient(gatewayClientEntity);
        newLanDeviceEntity.setDeviceDesc(deviceDescEntity);
        newLanDeviceEntity.setAddedDate(addedDate);
        newLanDeviceEntity.setUser(user);
        newLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0D);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        newLanDeviceEntity.setName("Camera #1");
        LanDeviceEntity newLanDeviceEntity2 = new LanDeviceEntity();
        newLanDeviceEntity2.setLanDeviceId(1);
        newLanDeviceEntity2.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntity2.setIpAddress("127.0.0.1");
        newLanDeviceEntity2.setPort(80);
        newLanDeviceEntity2.setDeleted(false);
        newLanDeviceEntity2.setUsername("root");
        newLanDeviceEntity2.setPass("rootPass");
        newLanDeviceEntity2.setValidTo(validTo);
        newLanDeviceEntity2.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        newLanDeviceEntity2.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        newLanDeviceEntity2.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        newLanDeviceEntity2.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        newLanDeviceEntity2.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        newLanDeviceEntity2.setGatewayClient(gatewayClientEntityForSetup);
        newLanDeviceEntity2.setDeviceDesc(deviceDescEntity);
        newLanDeviceEntity2.setAddedDate(addedDate);
        newLanDeviceEntity2.setUser(user);
        newLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        newLanDeviceEntity2.setName("Camera #1");
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(newLanDeviceEntity)).andReturn(newLanDeviceEntity2);

        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(newLanDeviceEntity2);
        authUtils.storeData("correct_devices", correctDevices);

        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Test
    public void testActivateNewCameraWithMacBasedActivationFeatureFailure() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "203.0.113.139", "0.0.0.0", 0, 0, 0, 16);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        // client address differs from the gateway's public address
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn("ON");
        EasyMock.expect(authUtils.getClientIpAddress()).andReturn("203.0.113.140");
        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Test
    public void testActivateNewCameraSuccessfulWithDeviceLimit() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // Check activation records in DB
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        // check mac based activation
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        //// check if already exist
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        // check disable root password generation parameter
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
        // add feature LANDEVICE_VALIDITY
        EasyMock.expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
        Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);
        // device limit not reached
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("5");
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(4L);
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);
        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);
        // get driver
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        // get deviceDesc
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        // invoke verify driver method
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {

            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);
        // add device
        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(validTo);
        deviceEntity.setLanDeviceParams(new ArrayList<pl.solrivo.restserver.db.main.LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        deviceEntity.setPass("rootPass");
        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        // init driver
        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(validTo);
        deviceEntityToSave.setLanDeviceParams(new ArrayList<pl.solrivo.restserver.db.main.LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0d);
        // save
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(0L);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        deviceEntityToSave.setName("Camera #1");
        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("127.0.0.1");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(validTo);
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<pl.solrivo.restserver.db.main.LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
        // after save
        // eventlog registration
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
        // get result
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
        List<LanDeviceEntity> correctDevices = new ArrayList<>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);
        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateNewCameraDeviceLimitReached() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // Check activation records in DB
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        // check mac based activation
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        //// check if already exist
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        // device limit reached
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("5");
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(5L);
        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateNewCameraDeviceLimitExceed() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // Check activation records in DB
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        // check mac based activation
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        //// check if already exist
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        // device limit exceeded
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("5");
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(6L);
        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraPrevoiuslyDeleted() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // Create Date
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
        // verify gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 06);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        // test MAC_BASED_ACTIVATION flag
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        // test if there is no other camera in database with same mac
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        // handle Gateway Client
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);
        // saved GatewayClientEntity
        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setGatewayClientId(null);
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setUser(TestDataUtils.prepareUserEntity());  // user owner of saved gateway client
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);

        // test MAX_DEVICE_COUNT flag
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

        // result of search by mac in entire client base; result is empty, so it means that there is 
        // no this camera activated now and can return gateway client without deviceType field
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
        // activation successfull, so return gateway cleint with valid deviceType
        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);
        // setup device driver
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {

            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);
        // register camera in database
        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);
        EasyMock.expectLastCall().times(3);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(false, true, false);
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(foundDevice);

        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setLanDeviceId(null);
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setUsername("root");
        deviceEntity.setPass("rootPass");
        deviceEntity.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("NgbE78eBUB");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "rootPass")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setLanDeviceId(null);
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress",
                "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        //Add counterName
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
        deviceEntityToSave.setName("Camera #1");

        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("127.0.0.1");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress",
                "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);

        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
        // camera activation should finished successfully so it is logged 
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
        // after activation, UPNP forwarding is set for this camera 
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraAsignedToAnotherAccount() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // verify gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        // test MAC_BASED_ACTIVATION flag
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        // camera with same mac is assigned to another account
        LanDeviceEntity anotherAccountCamera = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        anotherAccountCamera.setUser(new UserEntity(2));
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(anotherAccountCamera);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", null,
                ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED.name(), null);

        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraAlreadyRegistredToCurrentUserDriverNotFound() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // verify gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        // test MAC_BASED_ACTIVATION flag
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);

        GatewayClientEntity thisAccountGC = new GatewayClientEntity();
        thisAccountGC.setUser(new UserEntity(1));
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(thisAccountGC);
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:02:D1:06:CD:80")).andReturn(clients);
        // camera with same mac is already assigned to the current account
        LanDeviceEntity thisAccountCamera = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        thisAccountCamera.setUser(new UserEntity(1));
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(thisAccountCamera);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        //Reconfigure check with error, driver not found
        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(null);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED", "Not found driver.");
        //Re-registering camera
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null);
        final GenericLanDevice driverForDto = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(thisAccountCamera)).andReturn(driverForDto);
        EasyMock.expect(driverForDto.isFirmwareUpToDate(thisAccountCamera)).andReturn(true);
        EasyMock.expect(driverForDto.getConnCheckUrl()).andReturn("/connCheck");
        EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraAlreadyRegistredToCurrentUserSuccessful() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
                new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
                .andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0,
                0, 0, 16);
        expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);

        GatewayClientEntity currentGatewayClient = new GatewayClientEntity();
        currentGatewayClient.setDeviceType(16);
        currentGatewayClient.setUser(new UserEntity(Integer.valueOf(1)));
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(currentGatewayClient);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:02:D1:06:CD:80"))
                .andReturn(clients);

        LanDeviceEntity currentDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        currentDeviceEntity.setUser(new UserEntity(Integer.valueOf(1)));
        currentDeviceEntity.setReconfiguration(true);

        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(
                new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(
                currentDeviceEntity);
        expect(authUtils.getCurrentUserId()).andReturn(1).times(1);

        GenericLanDevice driverForDto = createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(currentDeviceEntity)).andReturn(driverForDto);
        expect(driverForDto.isFirmwareUpToDate(currentDeviceEntity)).andReturn(true);
        expect(driverForDto.getConnCheckUrl()).andReturn("/connCheck");

        // every "new Date()" in the service yields this fixed date
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        expectNew(Date.class).andReturn(addedDate).times(2);
        expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn(
                "CameraVivotekGeneric");
        expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
                TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice driver = createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

        LanDevice device = TestDataUtils.prepareLanDevice(true, true, true, false);
        device.setReconfiguration(true);
        device.setHasHome(false);
        device.setHasPan(false);
        device.setHasTilt(false);
        device.setHasZoom(false);
        device.setHasIllumination(false);
        device.setHasMotionDetection(true);
        device.setHasLedControl(true);
        device.setHasPrivacyButtonControl(true);
        device.setHasAudioDetection(false);
        device.setNeedsRestartAfterNetworkChanges(false);
        device.setFirmwareUpToDate(true);
        device.setConnCheckUrl("/connCheck");
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        expect(driver.verify(device)).andAnswer(verifyAnswer);
        UserEntity user = TestDataUtils.prepareUserEntity();
        expect(authUtils.getCurrentUser()).andReturn(user);
        expectLastCall().times(2);
        GatewayClientEntity gatewayClientEntitySaved = new GatewayClientEntity();
        gatewayClientEntitySaved.setGatewayClientId(1);
        gatewayClientEntitySaved.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setMac("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setName("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setDeleted(false);
        gatewayClientEntitySaved.setUser(null);
        gatewayClientEntitySaved.setActivationDate(addedDate);
        gatewayClientEntitySaved.setDeviceType(16);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(false, true, false);
        expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(foundDevice);

        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setLanDeviceId(1);
        deviceEntity.setName("TC5633-TCSW-0100h");
        deviceEntity.setLocation("Room No. 106");
        deviceEntity.setDescription("Vivotek camea in office");
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("192.168.21.138");
        deviceEntity.setVersion("TC5633-TCSW-0100h");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setUsername("root");
        deviceEntity.setPass("rootPass");
        deviceEntity.setReconfiguration(true);
        deviceEntity.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        deviceEntity.setLanDeviceParams(params);
        deviceEntity.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        expect(passwordGenerator.generate(10)).andReturn("NgbE78eBUB");
        deviceEntity.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(
                new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(
                new LanDeviceParamEntity("alarm_pass", "alarmPass"));

        deviceEntity.setGatewayClient(currentGatewayClient);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(
                driver);
        expect(driver.init(deviceEntity, "rootPass")).andReturn(
                GenericLanDevice.ConfigurationStatus.OK);

        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setLanDeviceId(1);
        deviceEntityToSave.setName("TC5633-TCSW-0100h");
        deviceEntityToSave.setLocation("Room No. 106");
        deviceEntityToSave.setDescription("Vivotek camea in office");
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("192.168.21.138");
        deviceEntityToSave.setVersion("TC5633-TCSW-0100h");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setReconfiguration(true);
        deviceEntityToSave.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        params = new ArrayList<LanDeviceParamEntity>();
        deviceEntityToSave.setLanDeviceParams(params);
        deviceEntityToSave.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSave.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSave.getLanDeviceParams().add(
                new LanDeviceParamEntity("alarm_user", "1_alarmUser", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass", null));
        deviceEntityToSave.getLanDeviceParams().add(
                new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11",
                        "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(currentGatewayClient);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);

        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        LanDeviceEntity deviceEntityWithoutParams = new LanDeviceEntity();
        deviceEntityWithoutParams.setLanDeviceId(1);
        deviceEntityWithoutParams.setName("TC5633-TCSW-0100h");
        deviceEntityWithoutParams.setLocation("Room No. 106");
        deviceEntityWithoutParams.setDescription("Vivotek camea in office");
        deviceEntityWithoutParams.setMac("00:02:D1:06:CD:80");
        deviceEntityWithoutParams.setIpAddress("192.168.21.138");
        deviceEntityWithoutParams.setVersion("TC5633-TCSW-0100h");
        deviceEntityWithoutParams.setPort(80);
        deviceEntityWithoutParams.setDeleted(false);
        deviceEntityWithoutParams.setUsername("root");
        deviceEntityWithoutParams.setPass("rootPass");
        deviceEntityWithoutParams.setReconfiguration(true);
        deviceEntityWithoutParams.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        params = new ArrayList<LanDeviceParamEntity>();
        deviceEntityWithoutParams.setLanDeviceParams(params);
        deviceEntityWithoutParams.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(
                new LanDeviceParamEntity("alarm_user", "1_alarmUser", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(
                new LanDeviceParamEntity("alarm_pass", "alarmPass", null));

        deviceEntityWithoutParams.getLanDeviceParams().add(
                new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11",
                        "2011-07-15 07:58:11"));
        deviceEntityWithoutParams.setGatewayClient(currentGatewayClient);
        deviceEntityWithoutParams.setDeviceDesc(deviceDescEntity);

        deviceEntityWithoutParams.setAddedDate(addedDate);
        deviceEntityWithoutParams.setUser(user);
        deviceEntityWithoutParams.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setName("TC5633-TCSW-0100h");
        deviceEntityToSaved.setLocation("Room No. 106");
        deviceEntityToSaved.setDescription("Vivotek camea in office");
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("192.168.21.138");
        deviceEntityToSaved.setVersion("TC5633-TCSW-0100h");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        params = new ArrayList<LanDeviceParamEntity>();
        deviceEntityToSaved.setLanDeviceParams(params);
        deviceEntityToSaved.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSaved.getLanDeviceParams().add(
                new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSaved.getLanDeviceParams().add(
                new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11",
                        "2011-07-15 07:58:11"));
        deviceEntityToSaved.setGatewayClient(currentGatewayClient);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);

        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");

        expect(lanDeviceDAO.updateLanDeviceWithTransaction(deviceEntityWithoutParams)).andReturn(
                deviceEntityWithoutParams);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(deviceEntityToSave)).andReturn(
                deviceEntityToSaved);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80",
                "192.168.21.138", "OK", null);
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);

        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);
        expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
                .andReturn(null);

        replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
                LanDeviceServiceExt.DeviceType.Camera);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    public void testActivateCameraAlreadyRegistredToCurrentUserFailureRemoveOrphanParams() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0,0, 16);
        expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        GatewayClientEntity currentGatewayClient = new GatewayClientEntity();
        currentGatewayClient.setDeviceType(16);
        currentGatewayClient.setUser(new UserEntity(1));
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(currentGatewayClient);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:02:D1:06:CD:80")).andReturn(clients);
        LanDeviceEntity currentDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        currentDeviceEntity.setUser(new UserEntity(1));
        currentDeviceEntity.setReconfiguration(true);
        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(currentDeviceEntity);
        expect(authUtils.getCurrentUserId()).andReturn(1).times(1);
        GenericLanDevice driverForDto = createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(currentDeviceEntity)).andReturn(driverForDto);
        expect(driverForDto.isFirmwareUpToDate(currentDeviceEntity)).andReturn(true);
        expect(driverForDto.getConnCheckUrl()).andReturn("/connCheck");
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(2);
        expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice driver = createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        LanDevice device = TestDataUtils.prepareLanDevice(true, true, true, false);
        device.setReconfiguration(true);
        device.setHasHome(false);
        device.setHasPan(false);
        device.setHasTilt(false);
        device.setHasZoom(false);
        device.setHasIllumination(false);
        device.setHasMotionDetection(true);
        device.setHasLedControl(true);
        device.setHasPrivacyButtonControl(true);
        device.setHasAudioDetection(false);
        device.setNeedsRestartAfterNetworkChanges(false);
        device.setFirmwareUpToDate(true);
        device.setConnCheckUrl("/connCheck");
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        expect(driver.verify(device)).andAnswer(verifyAnswer);

        UserEntity user = TestDataUtils.prepareUserEntity();
        expect(authUtils.getCurrentUser()).andReturn(user);
        EasyMock.expectLastCall().times(2);
        
        GatewayClientEntity gatewayClientEntitySaved = new GatewayClientEntity();
        gatewayClientEntitySaved.setGatewayClientId(1);
        gatewayClientEntitySaved.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setMac("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setName("00:02:D1:06:CD:80");
        gatewayClientEntitySaved.setDeleted(false);
        gatewayClientEntitySaved.setUser(null);
        gatewayClientEntitySaved.setActivationDate(addedDate);
        gatewayClientEntitySaved.setDeviceType(16);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(false, true, false);
        
        expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(foundDevice);
        
        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setLanDeviceId(1);
        deviceEntity.setName("TC5633-TCSW-0100h");
        deviceEntity.setLocation("Room No. 106");
        deviceEntity.setDescription("Vivotek camea in office");
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("192.168.21.138");
        deviceEntity.setVersion("TC5633-TCSW-0100h");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setUsername("root");
        deviceEntity.setPass("rootPass");
        deviceEntity.setReconfiguration(true);
        deviceEntity.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        expect(passwordGenerator.generate(10)).andReturn("NgbE78eBUB");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));

        deviceEntity.setGatewayClient(currentGatewayClient);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        
        expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        expect(driver.init(deviceEntity, "rootPass")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setLanDeviceId(1);
        deviceEntityToSave.setName("TC5633-TCSW-0100h");
        deviceEntityToSave.setLocation("Room No. 106");
        deviceEntityToSave.setDescription("Vivotek camea in office");
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("192.168.21.138");
        deviceEntityToSave.setVersion("TC5633-TCSW-0100h");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setReconfiguration(true);
        deviceEntityToSave.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass", null));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(currentGatewayClient);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        
        LanDeviceEntity deviceEntityWithoutParams = new LanDeviceEntity();
        deviceEntityWithoutParams.setLanDeviceId(1);
        deviceEntityWithoutParams.setName("TC5633-TCSW-0100h");
        deviceEntityWithoutParams.setLocation("Room No. 106");
        deviceEntityWithoutParams.setDescription("Vivotek camea in office");
        deviceEntityWithoutParams.setMac("00:02:D1:06:CD:80");
        deviceEntityWithoutParams.setIpAddress("192.168.21.138");
        deviceEntityWithoutParams.setVersion("TC5633-TCSW-0100h");
        deviceEntityWithoutParams.setPort(80);
        deviceEntityWithoutParams.setDeleted(false);
        deviceEntityWithoutParams.setUsername("root");
        deviceEntityWithoutParams.setPass("rootPass");
        deviceEntityWithoutParams.setReconfiguration(true);
        deviceEntityWithoutParams.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntityWithoutParams.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityWithoutParams.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass", null));
        deviceEntityWithoutParams.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityWithoutParams.setGatewayClient(currentGatewayClient);
        deviceEntityWithoutParams.setDeviceDesc(deviceDescEntity);
        deviceEntityWithoutParams.setAddedDate(addedDate);
        deviceEntityWithoutParams.setUser(user);
        deviceEntityWithoutParams.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        
        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setName("TC5633-TCSW-0100h");
        deviceEntityToSaved.setLocation("Room No. 106");
        deviceEntityToSaved.setDescription("Vivotek camea in office");
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("192.168.21.138");
        deviceEntityToSaved.setVersion("TC5633-TCSW-0100h");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(Utils.constructDate(2011, 9, 15, 10, 0, 0));
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "NgbE78eBUB", null));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSaved.setGatewayClient(currentGatewayClient);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");
        
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(deviceEntityWithoutParams)).andReturn(null);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.138", "ERROR",
                "Lan device has not been stored in database.");
        
        replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        
        verifyAll();

        Assert.assertEquals(expectedResponse, response);
    }
    

    @Test
    public void testGetWlanAccessPointsDeviceNotFound() throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

        replayAll();

        WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);

        WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);

        Assert.assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testGetWlanAccessPointsDriverNotFound() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        expect(deviceDriverFactory.getDriver(device)).andReturn(null);

        replayAll();

        WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);

        WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);

        Assert.assertEquals(expectedResponse, response);
        verifyAll();
    }

    private WlanAccessPoint buildWlanAccessPoint(WlanAccessPoint.WlanMode wlanMode, String ssid, int channel, int signalStrength,
                                                 EncryptionMode.Encryption encryption, EncryptionMode.Algorithm algorithm) {
        WlanAccessPoint w = new WlanAccessPoint();
        w.setWlanMode(wlanMode);
        w.setSsid(ssid);
        w.setBssid("bssid");
        w.setChannel(channel);
        w.setSignalStrength(signalStrength);
        List<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
        encryptionModes.add(new EncryptionMode(encryption, algorithm));
        w.setEncryptionModes(encryptionModes);
        return w;
    }

    @Test
    public void testGetWlanAccessPointsSuccesful() throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        GenericLanDevice driver = createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

        List<WlanAccessPoint> wlanAccessPoints = new ArrayList<WlanAccessPoint>();

        WlanAccessPoint w1 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "netia", 2, 95, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
        WlanAccessPoint w2 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "office-wifi", 2, 100, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
        WlanAccessPoint w3 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bb", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
        WlanAccessPoint w4 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "ba", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
        WlanAccessPoint w5 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bt", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);

        wlanAccessPoints.add(w1);
        wlanAccessPoints.add(w2);
        wlanAccessPoints.add(w3);
        wlanAccessPoints.add(w4);
        wlanAccessPoints.add(w5);

        expect(driver.getWirelessNetworks(device)).andReturn(wlanAccessPoints);

        replayAll();

        List<WlanAccessPoint> expectedWlanAccessPoints = new ArrayList<WlanAccessPoint>();
        expectedWlanAccessPoints.add(w2);
        expectedWlanAccessPoints.add(w1);
        expectedWlanAccessPoints.add(w4);
        expectedWlanAccessPoints.add(w3);
        expectedWlanAccessPoints.add(w5);

        WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, expectedWlanAccessPoints);
        WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);

        Assert.assertEquals(expectedResponse, response);

        verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamNotFoundDevice() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DEVICENOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamDriverNotFound() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(null);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DRIVERNOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamNotFoundParam() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "test", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_PARAMNOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnCameraSuccessfuly() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        EasyMock.expect(driver.updateSingleSetting(foundDevice, "system_ledoff", "ON"))
            .andReturn(UpdateSettingStatus.SUCCESS);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnDatabaseOnlySuccessfuly() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        new LanDeviceParamEntity("alarm_limit", "120", "120");

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnDatabaseOnlyFailure() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        new LanDeviceParamEntity("alarm_limit", "120", "120");

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.ERROR;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

	@Test
    public void testGetLanDeviceMACById() throws InvalidSessionException {
        // GIVEN
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);

        // WHEN
        PowerMock.replayAll();
        String mac = lanDeviceService.getLanDeviceMACById(1);

        // THEN
        Assert.assertEquals(foundDevice.getMac(), mac);
        PowerMock.verifyAll();
    }

	@Test
    public void testGetLanDeviceIpAndPortById() throws InvalidSessionException {
        // GIVEN
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);

        // WHEN
        PowerMock.replayAll();
        String ipAndPort = lanDeviceService.getLanDeviceIpAndPortById(1);

        // THEN
        Assert.assertEquals(foundDevice.getIpAddress() + ":" + foundDevice.getPort(), ipAndPort);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraWithNullFreePeriod()
            throws Exception {

        // GIVEN
        authUtils.ensureLoggedIn();

        // remove stored data
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // activation code is verified
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
                .andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

        // the MAC is resolved from the activation code
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
                .andReturn("00:02:D1:06:CD:80");

        // let's get gateway device
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80",
                "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        java.util.Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80"))
                .andReturn(gatewayDevice);

        // user feature is read
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
            .andReturn(null);

        // we try to determine if LD is already active by MAC
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // we try to determine latest devices validity date
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // read whether root password generation is disabled
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);

        EasyMock.expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY))
            .andReturn(null);

        java.util.Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);

        // read MAX_DEVICE_COUNT feature from product service
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT))
            .andReturn(null);

        // list all devices with this MAC - return empty list
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80"))
            .andReturn(foundDevices);

        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);

        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);

        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80"))
            .andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric"))
            .andReturn(TestDataUtils.prepareDeviceDescEntity());

        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false))
                .andReturn(driver);

        // let's fill out the data we want to save
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);

        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
			@Override
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			}
		};

		EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);

		// get current user
		UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);

		Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);

        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);

        LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80);
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validTo);

		deviceEntity.setLanDeviceParams(new ArrayList<>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));

		EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));

        // create_alarm_user
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));

		deviceEntity.setUsername("root");

		// generate admin password
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");

		// driver init
		deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

		// during activation process we take data about gateway device
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);

        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
		deviceEntityToSave.setMac("00:02:D1:06:CD:80");
		deviceEntityToSave.setIpAddress("127.0.0.1");
		deviceEntityToSave.setPort(80);
		deviceEntityToSave.setDeleted(false);
		deviceEntityToSave.setUsername("root");
		deviceEntityToSave.setPass("rootPass");
		deviceEntityToSave.setValidTo(validTo);

		deviceEntityToSave.setLanDeviceParams(new ArrayList<>());
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity(
			"dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));

		deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
		deviceEntityToSave.setAddedDate(addedDate);
		deviceEntityToSave.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		double max = 0;
		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(max);
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);

		deviceEntityToSave.setName("Camera #1");

		LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
		deviceEntityToSaved.setLanDeviceId(1);
		deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
		deviceEntityToSaved.setIpAddress("127.0.0.1");
		deviceEntityToSaved.setPort(80);
		deviceEntityToSaved.setDeleted(false);
		deviceEntityToSaved.setUsername("root");
		deviceEntityToSaved.setPass("rootPass");
		deviceEntityToSaved.setValidTo(validTo);

		deviceEntityToSaved.setLanDeviceParams(new ArrayList<>());
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));

		deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);

		deviceEntityToSaved.setAddedDate(addedDate);
		deviceEntityToSaved.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        deviceEntityToSaved.setName("Camera #1");

		EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave))
			.andReturn(deviceEntityToSaved);

		// we need to register the eventlog
		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1",
            "OK", null);

        // setting up port forwarding
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);

        // in case the new device was seen correct it's stored in session
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        // WHEN
        PowerMock.replayAll();
		ActivateCameraResponse expectedResponse
		= new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.OK);
		ActivateCameraResponse response = lanDeviceService.activateCamera(
            "aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		// THEN
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	/**
	 * Runs a camera activation whose validity period value is malformed; the
	 * activation is still expected to succeed.
	 */
	private void testActivateCameraWithIncorrectPeriod(final String period)
		throws Exception
	{

		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).
			andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).
			andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0,
			0, 0, 16);
		final Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).
			andReturn(gatewayDevice);

		EasyMock.
			expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).
			andReturn(null);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.
			expect(
				parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).
			andReturn(false);
		EasyMock.expect(
			productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY)).
			andReturn(period);
		final Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).
			andReturn(null);
		final List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).
			andReturn(foundDevices);
		final GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		final LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);
		EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).
			andReturn("CameraVivotekGeneric");
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).
			andReturn(TestDataUtils.prepareDeviceDescEntity());
		final GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		final IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>()
		{
			@Override
			public AccessVerificationStatus answer()
				throws Throwable
			{
				final LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");

				return AccessVerificationStatus.OK;
			}
		};
		EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);


		final UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);
		final Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
		final GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntity.setMac("00:02:D1:06:CD:80");
		gatewayClientEntity.setName("00:02:D1:06:CD:80");
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
		gatewayClientEntity.setVersion("0.0");
		gatewayClientEntity.setBuildNo(0);
		final LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80);
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validTo);
		deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntity.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
		deviceEntity.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
		deviceEntity.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntity.setUsername("root");
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");
		deviceEntity.setGatewayClient(gatewayClientEntity);
		final DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
		deviceEntity.setDeviceDesc(deviceDescEntity);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).
			andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		final GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
		gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setDeleted(false);
		gatewayClientEntityToSave.setUser(user);
		gatewayClientEntityToSave.setActivationDate(addedDate);
		gatewayClientEntityToSave.setDeviceType(16);
		gatewayClientEntityToSave.setVersion("0.0");
		gatewayClientEntityToSave.setBuildNo(0);
		gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
		final LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
		deviceEntityToSave.setMac("00:02:D1:06:CD:80");
		deviceEntityToSave.setIpAddress("127.0.0.1");
		deviceEntityToSave.setPort(80);
		deviceEntityToSave.setDeleted(false);
		deviceEntityToSave.setUsername("root");
		deviceEntityToSave.setPass("rootPass");
		deviceEntityToSave.setValidTo(validTo);
		deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSave.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSave.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		deviceEntityToSave.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSave.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_pass", "alarmPass"));

		deviceEntityToSave.getLanDeviceParams().add(
			new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));

		deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
		deviceEntityToSave.setDeviceDesc(deviceDescEntity);
		deviceEntityToSave.setAddedDate(addedDate);
		deviceEntityToSave.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(
			Long.valueOf(0l));
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
		deviceEntityToSave.setName("Camera #1");
		final LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
		deviceEntityToSaved.setLanDeviceId(1);
		deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
		deviceEntityToSaved.setIpAddress("127.0.0.1");
		deviceEntityToSaved.setPort(80);
		deviceEntityToSaved.setDeleted(false);
		deviceEntityToSaved.setUsername("root");
		deviceEntityToSaved.setPass("rootPass");
		deviceEntityToSaved.setValidTo(validTo);
		deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSaved.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSaved.getLanDeviceParams().add(
			new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		deviceEntityToSaved.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSaved.getLanDeviceParams().add(
			new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
		deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
		deviceEntityToSaved.setAddedDate(addedDate);
		deviceEntityToSaved.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		deviceEntityToSaved.setName("Camera #1");
		EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(
			deviceEntityToSaved);
		eventlogService.
			registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);

		gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		correctDevices.add(deviceEntityToSaved);
		authUtils.storeData("correct_devices", correctDevices);


		PowerMock.replayAll();
		final ActivateCameraResponse expectedResponse = new ActivateCameraResponse(
			ActivateCameraResponse.ActivateStatus.SUCCESS,
			ActivateCameraResponse.CameraActivationStatus.OK);
		final ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
			LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraWithIncorectPeriodValue()
		throws Exception
	{
		testActivateCameraWithIncorrectPeriod("a1d");
	}

	@Test
	public void testActivateCameraWithIncorectPeriodUnit()
		throws Exception
	{
		testActivateCameraWithIncorrectPeriod("a1S");
	}

    @Test
    public void testActivateCameraInMiddleOfMonthWithDayFreePeriod() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
                .andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
                .andReturn("00:02:D1:06:CD:80");

        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80"))
                .andReturn(gatewayDevice);

        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
                .andReturn(null);

        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80"))
                .andReturn(null);
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80"))
                .andReturn(null);

        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION))
                .andReturn(false);

        EasyMock.expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY))
                .andReturn("3d");

        Date currentDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate())
                .andReturn(currentDate);

        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        devices.add(createLanDevice(1, "Camera #1", "user1@mail.example", "en"));
        devices.add(createLanDevice(2, "Camera #2", "user2@mail.example", "de"));

        Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);

        Map<String, String> device1Placeholders = new HashMap<String, String>();
        device1Placeholders.put("%CAMERANAME%", "Camera #1");
        device1Placeholders.put("%EXPIRYDATE%", "2011-10-10");
        EasyMock.expect(emailNotificationService.sendEmail(createUser("user1@mail.example", "en"), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, device1Placeholders, null)).andReturn(true);

        Map<String, String> device2Placeholders = new HashMap<String, String>();
        device2Placeholders.put("%CAMERANAME%", "Camera #2");
        device2Placeholders.put("%EXPIRYDATE%", "2011-10-10");
        EasyMock.expect(emailNotificationService.sendEmail(createUser("user2@mail.example", "de"), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, device2Placeholders, null)).andReturn(true);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric",
                false)).andReturn(driver);

        // the driver fills in the port and credentials of the verified device
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            };
        };
        EasyMock.expect(driver.verify((LanDevice) null)).andAnswer(verifyAnswer);

        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);

        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);

        GatewayClientEntity gatewayClientEntity;
        gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
        LanDeviceEntity deviceEntity = new LanDeviceEntity();

        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(null);
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");

        deviceEntity.setPass("rootPass");
        deviceEntity.setGatewayClient(gatewayClientEntity);

        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);

        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        GatewayClientEntity gatewayClientEntityToSave;
        gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();

        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(null);
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress",
                "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0d);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        deviceEntityToSave.setName("Camera #1");

        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("127.0.0.1");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(null);
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);

        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        PowerMock.replayAll();

        // when
        lanDeviceService.notifyDeviceValidityExpiryApproach();

        // then
        PowerMock.verifyAll();
    }

	@Test
	public void testActivateCameraLastDayOfMonthWithDayFreePeriod() throws Exception {
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");

		/* Code verification */
		EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(
				new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
		EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(
				null);
	
		/* Is LanDevice with the same mac registered already? */
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
		EasyMock.expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1d");
		
		Date currentDate = Utils.constructDate(2011, 3, 31, 14, 11, 6);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		Date validTo = Utils.constructDate(2011, 4, 1, 14, 11, 6);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
		
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClient.setMac("00:02:D1:06:CD:80");
		gatewayClient.setName("00:02:D1:06:CD:80");
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(16);
		LanDevice device = new LanDevice();
		device.setGatewayClient(gatewayClient);

		
		EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("127.0.0.1");
		device.setDeleted(false);
		IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
			
			@Override
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice)EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			}
		};
		EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);

		// Information about LanDevice being processed.
		UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3); 
		Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
		GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntity.setMac("00:02:D1:06:CD:80");
		gatewayClientEntity.setName("00:02:D1:06:CD:80");
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
		gatewayClientEntity.setVersion("0.0");
		gatewayClientEntity.setBuildNo(0);
		
		LanDeviceEntity deviceEntity = new LanDeviceEntity();
		deviceEntity.setMac("00:02:D1:06:CD:80");
		deviceEntity.setIpAddress("127.0.0.1");
		deviceEntity.setPort(80); // Updated by driver
		deviceEntity.setDeleted(false);
		deviceEntity.setValidTo(validTo);
		deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(passwordGenerator.generate(10)).andReturn( "alarmUser");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		EasyMock.expect(passwordGenerator.generate(10)).andReturn( "alarmPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntity.setUsername("root"); // Updated by driver
		EasyMock.expect(passwordGenerator.generate(10)).andReturn( "rootPass");
		deviceEntity.setPass("rootPass");
		deviceEntity.setGatewayClient(gatewayClientEntity);
		DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
		deviceEntity.setDeviceDesc(deviceDescEntity);
		
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity,"")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
	
			
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
		GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
		gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
		gatewayClientEntityToSave.setDeleted(false);
		gatewayClientEntityToSave.setUser(user);
		gatewayClientEntityToSave.setActivationDate(addedDate);
		gatewayClientEntityToSave.setDeviceType(16);
		gatewayClientEntityToSave.setVersion("0.0");
		gatewayClientEntityToSave.setBuildNo(0);
		gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
		
		
		LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
		deviceEntityToSave.setMac("00:02:D1:06:CD:80");
		deviceEntityToSave.setIpAddress("127.0.0.1");
		deviceEntityToSave.setPort(80); // Updated by driver
		deviceEntityToSave.setDeleted(false);
		deviceEntityToSave.setUsername("root"); // Updated by driver
		deviceEntityToSave.setPass("rootPass");
		deviceEntityToSave.setValidTo(validTo);
		deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
		deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
		deviceEntityToSave.setDeviceDesc(deviceDescEntity);
		deviceEntityToSave.setAddedDate(addedDate);
		deviceEntityToSave.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(0l);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
		deviceEntityToSave.setName("Camera #1");
		LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
		deviceEntityToSaved.setLanDeviceId(1);
		deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
		deviceEntityToSaved.setIpAddress("127.0.0.1");
		deviceEntityToSaved.setPort(80); // Updated by driver
		deviceEntityToSaved.setDeleted(false);
		deviceEntityToSaved.setUsername("root"); // Updated by driver
		deviceEntityToSaved.setPass("rootPass");
		deviceEntityToSaved.setValidTo(validTo);
		deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
		deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
		deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
		deviceEntityToSaved.setAddedDate(addedDate);
		deviceEntityToSaved.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		deviceEntityToSaved.setName("Camera #1");
		
		EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
		gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);

		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		correctDevices.add(deviceEntityToSaved);
		authUtils.storeData("correct_devices", correctDevices);
		
		PowerMock.replayAll();
		ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.OK);
		ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
				LanDeviceServiceExt.DeviceType.Camera);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraInMiddleOfMonthWithMonthFreePeriod() throws Exception {
		authUtils.ensureLoggedIn();

		// do not load devices
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");

		final String lightNetCodeMugwort = "aabo-cbyo-raaq";
		final String gwSerialNumber = "00:02:D1:06:CD:80";
		EasyMock.expect(gatewayClientService.verifyGatewayClient(lightNetCodeMugwort)).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

		EasyMock.expect(activationCodeHandler.getMacAddress(lightNetCodeMugwort)).andReturn(gwSerialNumber);

		GatewayDevice gatewayDevice = new GatewayDevice(gwSerialNumber, "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
		Date gwActivationDate2 = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		gatewayDevice.setConnectedDate(gwActivationDate2);
		EasyMock.expect(gatewayDeviceConnection.findById(gwSerialNumber)).andReturn(gatewayDevice);

		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(gwSerialNumber)).andReturn(null);

		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac(gwSerialNumber)).andReturn(null);

		EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);

		final Integer productTypeId = 1;
		EasyMock.expect(productManagementService.getFeatureValue(productTypeId, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");
		final Date currentDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		final Date expectedValidTo = Utils.constructDate(2011, 10, 16, 14, 11, 6);

		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

		List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac(gwSerialNumber)).andReturn(foundDevices);

		// get gateway client
		GatewayClient gatewayClientEntityFound = new GatewayClient();
		gatewayClientEntityFound.setSerialNumber(gwSerialNumber);
		gatewayClientEntityFound.setMac(gwSerialNumber);
		gatewayClientEntityFound.setName(gwSerialNumber);
		gatewayClientEntityFound.setDeleted(false);
		gatewayClientEntityFound.setDeviceType(16);

		LanDevice lanDevice = new LanDevice();
		lanDevice.setGatewayClient(gatewayClientEntityFound);

		EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix(gwSerialNumber)).andReturn("CameraVivotekGeneric");
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());

		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

		lanDevice.setMac(gwSerialNumber);
		lanDevice.setIpAddress("127.0.0.1");
		lanDevice.setDeleted(false);
		IAnswer<AccessVerificationStatus> iAnswer = new IAnswer<AccessVerificationStatus>() {
			@Override
			public AccessVerificationStatus answer() throws Throwable {
				LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
				device.setPort(80);
				device.setUser("root");
				device.setPass("");
				return AccessVerificationStatus.OK;
			}
		};
		EasyMock.expect(driver.verify(lanDevice)).andAnswer(iAnswer);

		/*
		 * CONFIGURATION
		 */
		UserEntity user = TestDataUtils.prepareUserEntity();
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);

		final Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
		PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);

		GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
		gatewayClientEntity.setSerialNumber(gwSerialNumber);
		gatewayClientEntity.setMac(gwSerialNumber);
		gatewayClientEntity.setName(gwSerialNumber);
		gatewayClientEntity.setDeleted(false);
		gatewayClientEntity.setUser(user);
		gatewayClientEntity.setActivationDate(addedDate);
		gatewayClientEntity.setDeviceType(16);
		gatewayClientEntity.setVersion("0.0");
		gatewayClientEntity.setBuildNo(0);

		LanDeviceEntity lanDeviceEntity = new LanDeviceEntity();

		lanDeviceEntity.setMac(gwSerialNumber);
		lanDeviceEntity.setIpAddress("127.0.0.1");
		lanDeviceEntity.setPort(80);
		lanDeviceEntity.setDeleted(false);
		lanDeviceEntity.setValidTo(expectedValidTo);
		lanDeviceEntity.setLanDeviceParams(new ArrayList());
		lanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user",
				"0002D106CD80"));

		String viewerPass = "vieverPass";
		LanDeviceParamEntity viewerPassEntity = new LanDeviceParamEntity("viewer_pass", viewerPass);
		EasyMock.expect(passwordGenerator.generate(10)).andReturn(viewerPass);
		lanDeviceEntity.getLanDeviceParams().add(viewerPassEntity);
		Integer userId = 1;
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(userId);
		String alarmUser = "alarmUser";
		EasyMock.expect(passwordGenerator.generate(10)).andReturn(alarmUser);
		lanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_" + alarmUser));
		String alarmPass = "alarmPass";
		EasyMock.expect(passwordGenerator.generate(10)).andReturn(alarmPass);
		lanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", alarmPass));

		lanDeviceEntity.setUsername("root");
		String rootPass = "rootPass";
		EasyMock.expect(passwordGenerator.generate(10)).andReturn(rootPass);
		lanDeviceEntity.setPass(rootPass);
		lanDeviceEntity.setGatewayClient(gatewayClientEntity);

		DeviceDescEntity descEntity = TestDataUtils.prepareDeviceDescEntity();
		lanDeviceEntity.setDeviceDesc(descEntity);

		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix(gwSerialNumber, false)).andReturn(driver);

		EasyMock.expect(driver.init(lanDeviceEntity, "")). andReturn(GenericLanDevice.ConfigurationStatus.OK);

		EasyMock.expect(gatewayDeviceConnection.findById(gwSerialNumber)).andReturn(gatewayDevice);

		GatewayClientEntity expectedGatewayClientEntity = new GatewayClientEntity();
		expectedGatewayClientEntity.setSerialNumber(gwSerialNumber);
		expectedGatewayClientEntity.setMac(gwSerialNumber);
		expectedGatewayClientEntity.setName(gwSerialNumber);
		expectedGatewayClientEntity.setDeleted(false);
		expectedGatewayClientEntity.setUser(user);
		expectedGatewayClientEntity.setActivationDate(addedDate);
		expectedGatewayClientEntity.setDeviceType(16);
		expectedGatewayClientEntity.setVersion("0.0");
		expectedGatewayClientEntity.setBuildNo(0);
		expectedGatewayClientEntity.setConnectedDate(gwActivationDate2);

		LanDeviceEntity expectedLanDeviceEntity = new LanDeviceEntity();
		expectedLanDeviceEntity.setMac(gwSerialNumber);
		expectedLanDeviceEntity.setIpAddress("127.0.0.1");
		expectedLanDeviceEntity.setPort(80);

		expectedLanDeviceEntity.setDeleted(false);
		expectedLanDeviceEntity.setUsername("root");
		expectedLanDeviceEntity.setPass(rootPass);
		expectedLanDeviceEntity.setValidTo(expectedValidTo);

		expectedLanDeviceEntity.setLanDeviceParams(new ArrayList());
		expectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		expectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", viewerPass));
		expectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_" + alarmUser));
		expectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", alarmPass));
		expectedLanDeviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress",
				"2011-07-15 07:58:11", "2011-07-15 07:58:11"));
		expectedLanDeviceEntity.setGatewayClient(expectedGatewayClientEntity);

		expectedLanDeviceEntity.setDeviceDesc(descEntity);

		expectedLanDeviceEntity.setAddedDate(addedDate);
		expectedLanDeviceEntity.setUser(user);

		expectedLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, "camera")).andReturn(0D);
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(userId).times(2);
		expectedLanDeviceEntity.setName("Camera #1");

		LanDeviceEntity lanDeviceSaved = new LanDeviceEntity();
		lanDeviceSaved.setLanDeviceId(1);
		lanDeviceSaved.setMac(gwSerialNumber);
		lanDeviceSaved.setIpAddress("127.0.0.1");
		lanDeviceSaved.setPort(80);

		lanDeviceSaved.setDeleted(false);
		lanDeviceSaved.setUsername("root");
		lanDeviceSaved.setPass(rootPass);
		lanDeviceSaved.setValidTo(expectedValidTo);
		lanDeviceSaved.setLanDeviceParams(new ArrayList());
		lanDeviceSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		lanDeviceSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", viewerPass));
		lanDeviceSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_" + alarmUser));
		lanDeviceSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", alarmPass));
		lanDeviceSaved.setGatewayClient(gatewayClientEntity);
		lanDeviceSaved.setDeviceDesc(descEntity);
		lanDeviceSaved.setAddedDate(addedDate);
		lanDeviceSaved.setUser(user);
		expectedLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		lanDeviceSaved.setName("Camera #1");

		EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(expectedLanDeviceEntity)).andReturn(lanDeviceSaved);

		eventlogService.registerEventlog(LDEventType.CONFIGURE, gwSerialNumber, "127.0.0.1", "OK", null);

		gatewayClientService.setUpUpnpForwarding(gwSerialNumber, null);
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		correctDevices.add(lanDeviceSaved);
		authUtils.storeData("correct_devices", correctDevices);

		PowerMock.replayAll();

		ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
				ActivateCameraResponse.CameraActivationStatus.OK);
		ActivateCameraResponse response = lanDeviceService.activateCamera(lightNetCodeMugwort, false, LanDeviceServiceExt.DeviceType.Camera);

		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

    @Test
    public void testActivateCameraLastDayOfMonthWithOneMonthFreePeriod() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION)).andReturn(null);
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);
        EasyMock.expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");
        Date currentDate = Utils.constructDate(2011, 3, 31, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        Date validTo = Utils.constructDate(2011, 4, 30, 14, 11, 6);
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);
        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }
        };
        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);
        UserEntity user = TestDataUtils.prepareUserEntity();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(validTo);
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        deviceEntity.setPass("rootPass");
        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);
        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(validTo);
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0.0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(0L);

        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        deviceEntityToSave.setName("Camera #1");
        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("127.0.0.1");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(validTo);
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #1");
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1", "OK", null);
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);
        PowerMock.replayAll();
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraLastDayOfMonthWithTwoMonthFreePeriod() throws Exception {
        authUtils.ensureLoggedIn();
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // step 1: verifying gateway client
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(
            VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

        // step 2: getting mac and checking if GatewayDevice for given
        // macAddress
        // exists
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80", "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        // step 3: check if exist not deleted LanDeviceEntity for passed mac address
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
            .andReturn(null);
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // step 4: reading root password generation flag and device validity period
        EasyMock.expect(
            parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION))
            .andReturn(false);
        EasyMock.expect(
            productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY))
            .andReturn("2m");
        Date currentDate = Utils.constructDate(2011, 3, 31, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        Date validTo = Utils.constructDate(2011, 5, 31, 14, 11, 6);

        // step 5: checking if current User can activate next device (MAX_DEVICE_COUNT)
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80")).andReturn(foundDevices);

        // step 6: guessing (using GatewayClient Mac Address) type of device and
        // looking for proper driver for it
        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);
        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn(
            "CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(
            TestDataUtils.prepareDeviceDescEntity());
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);

        // step 7: verifying direct access to device
        device.setMac("00:02:D1:06:CD:80");
        device.setIpAddress("127.0.0.1");
        device.setDeleted(false);
        IAnswer<AccessVerificationStatus> verifyAnswer = new IAnswer<AccessVerificationStatus>() {

            @Override
            public AccessVerificationStatus answer() throws Throwable {
                LanDevice device = (LanDevice) EasyMock.getCurrentArguments()[0];
                device.setPort(80);
                device.setUser("root");
                device.setPass("");
                return AccessVerificationStatus.OK;
            }

        };
        EasyMock.expect(driver.verify(device)).andAnswer(verifyAnswer);

        // step 13: build LanDeviceEntity and configure device
        UserEntity user = TestDataUtils.prepareUserEntity();

        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user).times(3);
        Date addedDate = Utils.constructDate(2011, 7, 15, 7, 58, 11);
        PowerMock.expectNew(Date.class).andReturn(addedDate).times(3);
        GatewayClientEntity gatewayClientEntity = new GatewayClientEntity();
        gatewayClientEntity.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntity.setMac("00:02:D1:06:CD:80");
        gatewayClientEntity.setName("00:02:D1:06:CD:80");
        gatewayClientEntity.setDeleted(false);
        gatewayClientEntity.setUser(user);
        gatewayClientEntity.setActivationDate(addedDate);
        gatewayClientEntity.setDeviceType(16);
        gatewayClientEntity.setVersion("0.0");
        gatewayClientEntity.setBuildNo(0);
        LanDeviceEntity deviceEntity = new LanDeviceEntity();
        deviceEntity.setMac("00:02:D1:06:CD:80");
        deviceEntity.setIpAddress("127.0.0.1");
        deviceEntity.setPort(80);
        deviceEntity.setDeleted(false);
        deviceEntity.setValidTo(validTo);
        deviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntity.setUsername("root");

        EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
        deviceEntity.setPass("rootPass");

        deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
        EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
        EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        // step 14: setting GatewayClient mark that GatewayDevice is being used
        // (connectedDate is set)
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80")).andReturn(gatewayDevice);

        // step 15: storing LanDeviceEntity
        GatewayClientEntity gatewayClientEntityToSave = new GatewayClientEntity();
        gatewayClientEntityToSave.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setMac("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setName("00:02:D1:06:CD:80");
        gatewayClientEntityToSave.setDeleted(false);
        gatewayClientEntityToSave.setUser(user);
        gatewayClientEntityToSave.setActivationDate(addedDate);
        gatewayClientEntityToSave.setDeviceType(16);
        gatewayClientEntityToSave.setVersion("0.0");
        gatewayClientEntityToSave.setBuildNo(0);
        gatewayClientEntityToSave.setConnectedDate(gatewayDeviceConnecedDate);
        LanDeviceEntity deviceEntityToSave = new LanDeviceEntity();
        deviceEntityToSave.setMac("00:02:D1:06:CD:80");
        deviceEntityToSave.setIpAddress("127.0.0.1");
        deviceEntityToSave.setPort(80);
        deviceEntityToSave.setDeleted(false);
        deviceEntityToSave.setUsername("root");
        deviceEntityToSave.setPass("rootPass");
        deviceEntityToSave.setValidTo(validTo);
        deviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSave.getLanDeviceParams().add(
            new LanDeviceParamEntity("dateLastCheckAddress", "2011-07-15 07:58:11",
                "2011-07-15 07:58:11"));
        deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
        deviceEntityToSave.setAddedDate(addedDate);
        deviceEntityToSave.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0D);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(Integer.valueOf(1))).andReturn(0L);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        deviceEntityToSave.setName("Camera #" + (0 + 1));
        LanDeviceEntity deviceEntityToSaved = new LanDeviceEntity();
        deviceEntityToSaved.setLanDeviceId(1);
        deviceEntityToSaved.setMac("00:02:D1:06:CD:80");
        deviceEntityToSaved.setIpAddress("127.0.0.1");
        deviceEntityToSaved.setPort(80);
        deviceEntityToSaved.setDeleted(false);
        deviceEntityToSaved.setUsername("root");
        deviceEntityToSaved.setPass("rootPass");
        deviceEntityToSaved.setValidTo(validTo);
        deviceEntityToSaved.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSaved.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
        deviceEntityToSaved.setGatewayClient(gatewayClientEntity);
        deviceEntityToSaved.setDeviceDesc(deviceDescEntity);
        deviceEntityToSaved.setAddedDate(addedDate);
        deviceEntityToSaved.setUser(user);
        deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        deviceEntityToSaved.setName("Camera #" + (0 + 1));
        EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave)).andReturn(deviceEntityToSaved);
        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1",
            "OK", null);

        // step 16: setUp UPnP forwarding
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);

        // step 18: adding LanDeviceEntity to lanDeviceEntityList
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(
            ActivateCameraResponse.ActivateStatus.SUCCESS,
            ActivateCameraResponse.CameraActivationStatus.OK);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false,
            LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Test
    public void testNotifyDeviceValidityExpiryApproachSuccessfuly() {
        // step 1: read number of days to guess expiry approach
        EasyMock.expect(
            parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS))
            .andReturn("14d");

        // step 2: calculate date 14 days from now
        Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

        // step 3: get devices whose DATE_VALID_TO is the calculated date
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity device1 = createLanDevice(Integer.valueOf(1), "Camera #1", "user1@test.pl", "en");
        addDeviceFeature(device1, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate1");
        devices.add(device1);
        LanDeviceEntity device2 = createLanDevice(Integer.valueOf(2), "Camera #2", "user2@test.pl", "de");
        addDeviceFeature(device2, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate2");
        devices.add(device2);
        Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);
        Map<String, String> device1Placeholders = new HashMap<String, String>();
        device1Placeholders.put("%CAMERANAME%", "Camera #1");
        device1Placeholders.put("%EXPIRYDATE%", "2011-10-10");
        EasyMock
            .expect(
                emailNotificationService.sendEmail(createUser("user1@test.pl", "en"), "testTemplate1",
                    device1Placeholders, null)).andReturn(true);
        Map<String, String> device2Placeholders = new HashMap<String, String>();
        device2Placeholders.put("%CAMERANAME%", "Camera #2");
        device2Placeholders.put("%EXPIRYDATE%", "2011-10-10");
        EasyMock
            .expect(
                emailNotificationService.sendEmail(createUser("user2@test.pl", "de"), "testTemplate2",
                    device2Placeholders, null)).andReturn(true);

        PowerMock.replayAll();

        // invoke method
        lanDeviceService.notifyDeviceValidityExpiryApproach();
        PowerMock.verifyAll();
    }

    @Test
    public void testNotifyDeviceValidityExpiryApproachNullDevicesFound() {
        // step 1: read number of days to guess expiry approach
        EasyMock.expect(
            parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS))
            .andReturn("14d");

        // step 2: calculate date 14 days from now
        Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

        // step 3: get devices whose DATE_VALID_TO is the calculated date
        Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(null);

        PowerMock.replayAll();

        // invoke method
        lanDeviceService.notifyDeviceValidityExpiryApproach();
        PowerMock.verifyAll();
    }

    @Test
    public void testNotifyDeviceValidityExpiryApproachNoDevicesFound() {
        // step 1: read number of days to guess expiry approach
        EasyMock.expect(
            parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS))
            .andReturn("14d");

        // step 2: calculate date 14 days from now
        Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

        // step 3: get devices whose DATE_VALID_TO is the calculated date
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);

        PowerMock.replayAll();

        // invoke method
        lanDeviceService.notifyDeviceValidityExpiryApproach();
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductToBasicProductSuccessfully() throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

        // step 1: getting ldevice entity
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setDeleted(false);
        device.setUser(new UserEntity(Integer.valueOf(1)));
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        // step 2: getting basic product
        ProductEntity product = new ProductEntity();
        product.setProductId(1);
        product.setName("productName");
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(product);
        Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        EasyMock.expect(productManagementService.getDeviceProductType(Integer.valueOf(1))).andReturn(
            DeviceProduct.DeviceProductType.TRIAL);

        // step 3: updating a device
        LanDeviceEntity updatedDevice = new LanDeviceEntity();
        updatedDevice.setLanDeviceId(1);
        updatedDevice.setDeleted(false);
        updatedDevice.setProduct(product);
        updatedDevice.setProductDate(currentDate);
        updatedDevice.setValidTo(null);
        updatedDevice.setUser(new UserEntity(Integer.valueOf(1)));
        EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

        // step 4: logging product change
        productManagementService.logDeviceproduct(1, 1);

        PowerMock.replayAll();
        UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(Integer.valueOf(1),
            DeviceProduct.DeviceProductType.BASIC);
        UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(
            UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS);
        expectedResponse.setPrevoiusProductType(DeviceProduct.DeviceProductType.TRIAL);
        expectedResponse.setProductType(DeviceProduct.DeviceProductType.BASIC);
        expectedResponse.setProductName("productName");
        expectedResponse.setValidTo(null);
        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

	@Test
	public void testUpdateDeviceProductToTrialProductWithSendEmailNoificationSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("cameraName");
		device.setDeleted(false);
		device.setUser(user);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		expect(productManagementService.getFeatureValue(1, LANDEVICE_VALIDITY)).andReturn("1m");
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(user);
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		expect(productManagementService.getDeviceFeatureValue(1, PRODUCT_WELCOME_EMAIL_TEMPLATE)).andReturn("code");	
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-04-06");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		
		replayAll();
		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, TRIAL);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(TRIAL);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToTrialProductWithoutSendEmailNoificationSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		expect(productManagementService.getFeatureValue(1, LANDEVICE_VALIDITY)).andReturn("1m");
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		expect(productManagementService.getDeviceFeatureValue(1, PRODUCT_WELCOME_EMAIL_TEMPLATE)).andReturn(null);
		
		replayAll();
		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, TRIAL);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(TRIAL);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(PREMIUM);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithTrialOngoingSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2012, 3, 1, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		Date trialValidTo = Utils.constructDate(2012, 4, 1, 10, 21, 11);
		device.setValidTo(trialValidTo);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(TRIAL);
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 4, 1, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(PREMIUM);
		expectedResponse.setPrevoiusProductType(TRIAL);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumPeriod() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn(null);
		
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumProduct() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(null);	
		
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null); 
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn(null);	

		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

    @Test
    public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialProduct() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductToPremiumProductWithUsedAndPassedTrialSuccessfully() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	Date trialProductDate = Utils.constructDate(2011, 3, 6, 10, 21,
		11);
	device.setTrialProductDate(trialProductDate);
	device.setValidTo(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);

	ProductEntity premiumProduct = new ProductEntity(4);
	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);
	expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");

	Date validTo = Utils.constructDate(2013, 3, 6, 10, 21, 11);

	LanDeviceEntity updatedDevice = new LanDeviceEntity();
	updatedDevice.setLanDeviceId(1);
	updatedDevice.setDeleted(false);
	updatedDevice.setProduct(product);
	updatedDevice.setProductDate(currentDate);
	updatedDevice.setTrialProductDate(trialProductDate);
	updatedDevice.setValidTo(validTo);
	updatedDevice.setUser(new UserEntity(1));

	expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

	productManagementService.logDeviceproduct(1, 1);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
	expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
	expectedResponse.setProductType(DeviceProductType.PREMIUM);
	expectedResponse.setProductName("productName");
	expectedResponse.setValidTo(validTo);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductToTrialProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
	expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductFailureGetProduct() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductFailureGetDevice() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductInvalidProductType() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(new LanDeviceEntity());

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, null);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testCheckLanDeviceConfigurationCorrect() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.CORRECT);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.CORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationIncorrect() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.INCORRECT);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.INCORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationNoAccess() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.FAILED_NOACCESS);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_NOACCESS, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationNoAnswer() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.FAILED_NOANSWER);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_NOANSWER, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationError() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.ERROR);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.ERROR, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDeviceNotConnected() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(false);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDriverNotFound() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	expect(deviceDriverFactory.getDriver(device)).andReturn(null);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDeviceNotFound() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      null);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testReconfigureLanDeviceSuccess() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.reconfigure(device)).andReturn(ConfigurationStatus.OK);
	expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);
	
	PowerMock.replayAll();

	assertEquals(ReconfigurationDeviceStatus.SUCCESS, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testReconfigureLanDeviceManual() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.reconfigure(device)).andReturn(ConfigurationStatus.MANUAL);
	
	PowerMock.replayAll();

	assertEquals(ReconfigurationDeviceStatus.MANUAL, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

	PowerMock.verifyAll();
    }

	@Test
	public void testReconfigureLanDeviceFailed() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(driver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.FAILED);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(driver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.ERROR);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.ERROR, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	/*
	 * Verify LAN devices configuration tests
	 */

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithIncorrectConfiguration() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver.checkConfiguration(lanDeviceEntity)).andReturn(
				CheckConfigurationStatus.INCORRECT);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(reconfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(reconfigurationDriver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.OK);
		expect(lanDeviceDAO.updateLanDevice(lanDeviceEntity)).andReturn(lanDeviceEntity);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithCorrectConfiguration() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver.checkConfiguration(lanDeviceEntity)).andReturn(
				CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForNoneRegistredGatewayClient() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForGatewaclientWithoutAnyDevices() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithEmptyDriver() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForNotConnectedDevice() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithFirstDeviceCorrectAndSecondDeviceIncorrect() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		LanDeviceEntity lanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntity2.setLanDeviceId(2);
		lanDeviceEntities.add(lanDeviceEntity1);
		lanDeviceEntities.add(lanDeviceEntity2);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity1);
		GenericLanDevice checkConfigurationDriver1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity1)).andReturn(checkConfigurationDriver1);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver1.checkConfiguration(lanDeviceEntity1)).andReturn(
				CheckConfigurationStatus.CORRECT);
		expect(lanDeviceDAO.findLanDeviceById(2)).andReturn(lanDeviceEntity2);
		GenericLanDevice checkConfigurationDriver2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(checkConfigurationDriver2);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver2.checkConfiguration(lanDeviceEntity2)).andReturn(
				CheckConfigurationStatus.INCORRECT);
		expect(lanDeviceDAO.findLanDeviceById(2)).andReturn(lanDeviceEntity2);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(reconfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(reconfigurationDriver.reconfigure(lanDeviceEntity2)).andReturn(ConfigurationStatus.OK);
		expect(lanDeviceDAO.updateLanDevice(lanDeviceEntity2)).andReturn(lanDeviceEntity2);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	// unittests for updateLanDevicesVersion function

	@Test
	public void testUpdateLanDevicesVersionSuccessfully() {
		lanDeviceService.setUpdateVersionOnConnect(true);

		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		LanDeviceEntity lanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntity2.setLanDeviceId(2);
		lanDeviceEntities.add(lanDeviceEntity1);
		lanDeviceEntities.add(lanDeviceEntity2);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity1)).andReturn(getVersionDriver1);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver1.getVersion(lanDeviceEntity1)).andReturn("1.1");
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity1.setVersion("1.1");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity1)).andReturn(
				updatedLanDeviceEntity1);
		GenericLanDevice getVersionDriver2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(getVersionDriver2);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver2.getVersion(lanDeviceEntity2)).andReturn("1.2");
		LanDeviceEntity updatedLanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity2.setLanDeviceId(2);
		updatedLanDeviceEntity2.setVersion("1.2");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity2)).andReturn(
				updatedLanDeviceEntity2);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateLanDevicesVersionFailureDatabaseUpdate() {
		lanDeviceService.setUpdateVersionOnConnect(true);
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(getVersionDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver.getVersion(lanDeviceEntity)).andReturn("1.1");
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity.setVersion("1.1");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateLanDevicesVersionFailureGetVersion() {
		lanDeviceService.setUpdateVersionOnConnect(true);
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(getVersionDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver.getVersion(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

    /**
     * The tested method should finish successfully.
     * 
     * The gateway client is not connected, so the device version is not updated.
     */
    @Test
    public void testUpdateLanDevicesVersionGatewacClientNotConnected() {
        // configuration
        lanDeviceService.setUpdateVersionOnConnect(true);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
                .andReturn(clients);
        List<LanDeviceEntity> devices = new ArrayList<>();
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(devices);
        GenericLanDevice getVersionDriver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(getVersionDriver);
        EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
                .andReturn(false);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * Can not get driver to check and update device version
     */
    @Test
    public void testUpdateLanDevicesVersionFailureGetDriver() {

        // configuration
        lanDeviceService.setUpdateVersionOnConnect(true);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
                .andReturn(clients);
        List<LanDeviceEntity> devices = new ArrayList<>();
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(devices);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(null);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * The gateway client with the MAC address passed as a parameter has no devices.
     */
    @Test
    public void testUpdateLanDevicesVersionForNoneDevices() {

        // configuration
        lanDeviceService.setUpdateVersionOnConnect(true);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
                .andReturn(clients);
        List<LanDeviceEntity> devices = new ArrayList<>();
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(devices);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * The gateway client with the MAC address passed as a parameter has no devices.
     */
    @Test
    public void testUpdateLanDevicesVersionForNullDevices() {

        // configuration
        lanDeviceService.setUpdateVersionOnConnect(true);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
                .andReturn(clients);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(null);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * There is no registered gateway client with the MAC address passed as a parameter.
     */
    @Test
    public void testUpdateLanDevicesVersionForNoneRegisteredgatewayClient() {

        // configuration
        lanDeviceService.setUpdateVersionOnConnect(true);
        List<GatewayClientEntity> clients = new ArrayList<>();
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
                .andReturn(clients);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * The feature is disabled
     */
    @Test
    public void testUpdateLanDevicesVersionDisabled() {

        // configuration
        lanDeviceService.setUpdateVersionOnConnect(false);

        // execution
        PowerMock.replayAll();
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // validation
        PowerMock.verifyAll();
    }

    /**
     * The tested method should finish successfully.
     * 
     * Device data is fetched from the database.
     * 
     * @throws InvalidSessionException
     *             if there has to be a login before the executed operation
     */
    @Test
    public void testGetLanDevice() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<ProductfeatureEntity>());
        device.setProduct(productEntity);

        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        EasyMock.expect(driver.isFirmwareUpToDate(device)).andReturn(true);
        EasyMock.expect(driver.getConnCheckUrl()).andReturn("/driver1");
        EasyMock.expect(productManagementService.getDeviceProductType(1))
                .andReturn(DeviceProduct.DeviceProductType.BASIC);
        EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true))
                .andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

        // execution
        PowerMock.replayAll();
        LanDevice response = lanDeviceService.getLanDevice(1, null);

        LanDevice expectedRespone = TestDataUtils.prepareLanDevice(true, true, false, false);
        List<LanDeviceParam> params = new ArrayList<>();
        params.add(new LanDeviceParam("viewer_user", "viewer", "viewer"));
        params.add(new LanDeviceParam("viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        params.add(new LanDeviceParam("system_ledoff", "OFF", "OFF"));
        params.add(new LanDeviceParam("privacy_button", "ON", "ON"));
        params.add(new LanDeviceParam("motion_detection", "OFF", "OFF"));
        params.add(new LanDeviceParam("alarm_limit", "15", "15"));
        params.add(new LanDeviceParam("record_video", "OFF", "OFF"));
        params.add(new LanDeviceParam("video_recording_duration", "30", "30"));
        params.add(new LanDeviceParam("email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(new LanDeviceParam("email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(new LanDeviceParam("path", "video2.mjpg", null));
        params.add(new LanDeviceParam("path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path", "video2.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("resolution", "640x480", null));
        params.add(new LanDeviceParam("resolution_low", "320x240", null));
        expectedRespone.setLanDeviceParams(params);
        expectedRespone.setHasHome(false);
        expectedRespone.setHasPan(false);
        expectedRespone.setHasTilt(false);
        expectedRespone.setHasZoom(false);
        expectedRespone.setHasIllumination(false);
        expectedRespone.setHasMotionDetection(true);
        expectedRespone.setHasLedControl(true);
        expectedRespone.setHasAudioDetection(false);
        expectedRespone.setNeedsRestartAfterNetworkChanges(false);
        expectedRespone.setHasPrivacyButtonControl(true);
        expectedRespone.setFirmwareUpToDate(true);
        expectedRespone.setConnCheckUrl("/driver1");
        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());
        expectedRespone.setProduct(deviceProduct);

        // verification
        PowerMock.verifyAll();
        Assert.assertEquals(expectedRespone, response);
    }

    /**
     * Creates lan device for test.
     * 
     * @param deviceId
     *            device identifier
     * @param deviceName
     *            device name
     * @param userEmailAddress
     *            email of the device's owner
     * @param userLanguage
     *            the language set by the device's owner
     * @return lan device entity
     */
    private LanDeviceEntity createLanDevice(Integer deviceId, String deviceName, String userEmailAddress,
            String userLanguage) {
        UserEntity user = new UserEntity();
        user.setEmail(userEmailAddress);
        user.setLanguage(userLanguage);
        user.setDeleted(0);
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(deviceId);
        device.setName(deviceName);
        device.setUser(user);
        ProductEntity product = new ProductEntity();
        product.setProductfeatures(new HashSet<ProductfeatureEntity>());
        device.setProduct(product);
        return device;
    }

    /**
     * Adds a device feature to the device.
     * 
     * @param device
     *            the device
     * @param code
     *            the feature code to add
     * @param value
     *            feature value
     */
    private void addDeviceFeature(LanDeviceEntity device, DeviceFeatureCode code, String value) {
        if (device.getProduct() == null) {
            ProductEntity product = new ProductEntity();
            product.setProductfeatures(new HashSet<ProductfeatureEntity>());
            device.setProduct(product);
        }

        FeatureEntity feature = new FeatureEntity(null, code.name(), code.name());
        ProductfeatureEntity productfeature = new ProductfeatureEntity();
        productfeature.setFeature(feature);
        productfeature.setFeatureValue(value);
        device.getProduct().getProductfeatures().add(productfeature);
    }

    /**
     * Creates an instance of User for a test.
     * 
     * @param email
     *            email address
     * @param language
     *            language selected by the user
     * @return user instance
     */
    private User createUser(String email, String language) {
        User user = new User();
        user.setEmail(email);
        user.setLanguage(language);
        user.setDeleted(false);
        user.setMailing(false);
        return user;
    }

    /**
     * Shows the list of devices' statuses.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testGetStatusForSomeDevices() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        List<LanDeviceEntity> devices = new ArrayList<>();
        devices.add(createLanDeviceEntity(1, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(2, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        devices.add(createLanDeviceEntity(3, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(4, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));
        EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EasyMock.expect(eventDAO.getActiveEvent(2)).andReturn(null);
        EasyMock.expect(eventDAO.getActiveEvent(3)).andReturn(new EventEntity());
        EasyMock.expect(eventDAO.getActiveEvent(4)).andReturn(new EventEntity());
        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<>();
        expectedResponse.put(1, new LanDeviceStatus(false, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(2, new LanDeviceStatus(false, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        expectedResponse.put(3, new LanDeviceStatus(true, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(4, new LanDeviceStatus(true, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));

        // execution
        PowerMock.replayAll();
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects an empty status map when the user has no devices.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testGetStatusForNoneDevices() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        List<LanDeviceEntity> devices = new ArrayList<>();
        EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);
        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<>();

        // execution
        PowerMock.replayAll();
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects an empty status map when the device list is null.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testGetStatusForNullDevices() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(null);
        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<>();

        // execution
        PowerMock.replayAll();
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Prepares a LAN device entity to check statuses within tests.
     * 
     * @param lanDeviceId
     *            device identifier
     * @param illuminationEnabled
     *            if the device's illumination is on or off
     * @param firmwareUpgradeInProgress
     *            flag which determines if the device firmware upgrade is now ongoing
     * @param firmwareUpgradeStatus
     *            the status of the last executed firmware upgrade operation
     * @return LAN device entity
     */
    private LanDeviceEntity createLanDeviceEntity(Integer lanDeviceId, boolean illuminationEnabled,
            boolean firmwareUpgradeInProgress, LanDevice.FirmwareUpgradeStatus firmwareUpgradeStatus) {
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(lanDeviceId);

        String value = illuminationEnabled ? "ON" : "OFF";
        Utils.addDeviceParam(device, "illumination", value, value);
        device.setConfigurationStatus(firmwareUpgradeInProgress
                ? LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE
                : LanDevice.LanDeviceConfigurationStatus.OK);
        device.setUpgradeStatus(firmwareUpgradeStatus);

        return device;
    }

    /**
     * Expects successfully check rssi level of device as logged user.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testCheckRssiSuccessfully() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        EasyMock.expect(driver.checkRSSI(device)).andReturn(83);

        // execution
        PowerMock.replayAll();
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.SUCCESS, 83);
        Rssi response = lanDeviceService.checkRssi(1);

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects unsuccessful checking of rssi level of device because driver is not found as logged user.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testCheckRssiFailureDriverNotFound() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(null);

        // execution
        PowerMock.replayAll();
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects unsuccessful checking of rssi level of device because device is disconnected as logged user.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testCheckRssiFailureDeviceDisconnected() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(
                TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false));
        EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);

        // execution
        PowerMock.replayAll();
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED, null);
        Rssi response = lanDeviceService.checkRssi(1);

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects unsuccessful checking of rssi level of device because id not found as logged user.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testCheckRssiFailureNotFoundDevice() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

        // execution
        PowerMock.replayAll();
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);

        // validation
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    /**
     * Expects unsuccessful checking of rssi level of device because an invalid id was passed as logged user.
     * 
     * @throws InvalidSessionException
     *             will be thrown when the user is not logged
     */
    @Test
    public void testCheckRssiFailureInvalidId() throws InvalidSessionException {

        // configuration
        authUtils.ensureLoggedIn();

        // execution
        PowerMock.replayAll();
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID, null);
        Rssi response = lanDeviceService.checkRssi(null);

        // verification
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

	@Test
	public void testUpgradeFirmwareSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(true);
		LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
		Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 05);
		expect(systemSupport.getCurrentDate())
			.andReturn(firmwareUpgradeDate);
		firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice))
			.andReturn(firmwareUpgradeInProgresDevice);
		expect(driver.upgradeFirmware(device))
			.andReturn(true);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.SUCCESS.name(), null);
		LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
		firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice))
			.andReturn(firmwareUpgradedDevice);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.SUCCESS, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(true);
		LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
		Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 05);
		expect(systemSupport.getCurrentDate())
			.andReturn(firmwareUpgradeDate);
		firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice))
			.andReturn(firmwareUpgradeInProgresDevice);
		expect(driver.upgradeFirmware(device))
			.andReturn(false);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.ERROR.name(), null);
		LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
		firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice))
			.andReturn(firmwareUpgradedDevice);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.ERROR, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDeviceDisconected() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(false);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeUpToDateFirmware() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(true);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDriverNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(null);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(null);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND.name(), "Attempt to make upgrade for device with lanDeiceId=1.");
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareInvelidDeviceId() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID.name(), "Attempt to make upgrade for device with lanDeiceId=null.");
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(null);
		assertEquals(UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID, response);
		verifyAll();
	}
	
	@Test(expected = InvalidSessionException.class)
	public void testUpgradeFirmwareUserNotLoggedIn() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expectLastCall().andThrow(new InvalidSessionException());
		replayAll();
		@SuppressWarnings("unused")
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductWithIncorrectActivationCode() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn(null);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCamera() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOn() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOff() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("OFF");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureNull() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn(null);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialNotUsed() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setTrialProductDate(null);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoing() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(authUtils.getCurrentUserId())
			.andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL))
			.andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn("1m");
		expect(productManagementService.getDeviceProductType(1))
			.andReturn(DeviceProduct.DeviceProductType.TRIAL);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(false);
		expectedResponse.setAutomaticTrial(true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialPassed() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(authUtils.getCurrentUserId())
			.andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL))
			.andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn("1m");
		expect(productManagementService.getDeviceProductType(1))
			.andReturn(DeviceProduct.DeviceProductType.PREMIUM);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(true);
		expectedResponse.setAutomaticTrial(true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}

	@Test
	public void testCheckDeviceTrialFailureFindDeviceValidityProductFeature() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(
				trialProduct);
		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
				.andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(
				CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoingFailureFindTrialProduct() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(
				CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDefaultNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		LanDeviceEntity deviceBasic = new LanDeviceEntity();
		deviceBasic.setLanDeviceId(2);
		deviceBasic.setUser(user);
		deviceBasic.setValidTo(exceededValidTo);
		deviceBasic.setName("cameraName");
		ProductBuilder productBuilderBasic = new ProductBuilder();
		productBuilderBasic.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		deviceBasic.setProduct(productBuilderBasic.getProduct());
		devices.add(deviceBasic);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(),
				EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDedicatedNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeAndSendDefaultNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(
				emailNotificationService.sendEmail(user.toDTO(),
						EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(
				true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeAndSendDedicatedNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithSuccesffulUpdateOnCamera()
			throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(
				UpdateSettingStatus.SUCCESS);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithFailureUpdateOnCamera()
			throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(
				UpdateSettingStatus.ERROR);
		LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
		expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
		expectedDowngradedVideoQualityDevice.setName("cameraName");
		expectedDowngradedVideoQualityDevice.setUser(user);
		expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
		expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
		expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
		expectedDowngradedVideoQualityDevice.setProductDate(currentDate);
		Capture<LanDeviceEntity> downgradedVideoQualityDevice = new Capture<>();
		EasyMock.expect(
				lanDeviceDAO.updateLanDevice(EasyMock.capture(downgradedVideoQualityDevice))).andReturn(
				expectedDowngradedVideoQualityDevice);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
		Assert.assertTrue(Utils.verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice
				.getValue()));
	}

	@Test
	public void testManageDevicesProductWithDowngradeProductAndFailureDowngradeVideoQualityOnCameraAndInDatabse() throws InvalidSessionException {
        Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        UserEntity user = new UserEntity();
        user.setId(1);
        user.setDeleted(0);
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setUser(user);
        device.setValidTo(exceededValidTo);
        device.setName("cameraName");
        ProductBuilder productBuilder = new ProductBuilder();
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        device.setParam("video_quality", "BEST");
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
        ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
        basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());
        LanDeviceEntity updatedDevice = new LanDeviceEntity();
        updatedDevice.setLanDeviceId(1);
        updatedDevice.setName("cameraName");
        updatedDevice.setUser(user);
        updatedDevice.setProduct(basicProduct.getProduct());
        updatedDevice.setValidTo(exceededValidTo);
        updatedDevice.setProductDate(currentDate);
        EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
        productManagementService.logDeviceproduct(1, 2);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "cameraName");
        placeholders.put("%EXPIRYDATE%", "2012-02-29");
        EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("video_quality");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(UpdateSettingStatus.ERROR);
        LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
        expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
        expectedDowngradedVideoQualityDevice.setName("cameraName");
        expectedDowngradedVideoQualityDevice.setUser(user);
        expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
        expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
        expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
        expectedDowngradedVideoQualityDevice.setProductDate(currentDate);
        Capture<LanDeviceEntity> downgradedVideoQualityDevice = new Capture<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.updateLanDevice(EasyMock.capture(downgradedVideoQualityDevice))).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
        Assert.assertTrue(Utils.verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice.getValue()));
	}

	@Test
	public void testManageDevicesProductWithDowngradeFailureUpdateDatabase() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setUser(new UserEntity(1));
        device.setValidTo(exceededValidTo);
        ProductBuilder productBuilder = new ProductBuilder();
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
        ProductEntity basicProduct = new ProductEntity(2);
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct);
        LanDeviceEntity updatedDevice = new LanDeviceEntity();
        updatedDevice.setLanDeviceId(1);
        updatedDevice.setUser(new UserEntity(1));
        updatedDevice.setProduct(basicProduct);
        updatedDevice.setValidTo(exceededValidTo);
        updatedDevice.setProductDate(currentDate);
        EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeFailureFindBasicProduct() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setUser(new UserEntity(1));
        ProductBuilder productBuilder = new ProductBuilder();
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
	}
}
