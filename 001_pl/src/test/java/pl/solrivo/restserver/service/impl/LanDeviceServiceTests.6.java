package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	private ParameterService parameterService;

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

}
