package pl.solrivo.restserver.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	private ParameterService parameterService;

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

}
