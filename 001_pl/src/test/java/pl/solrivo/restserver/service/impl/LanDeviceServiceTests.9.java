package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.getCurrentArguments;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	private ParameterService parameterService;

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
    
}
