package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest( { LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	private ParameterService parameterService;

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

}
