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
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	private ParameterService parameterService;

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
}
