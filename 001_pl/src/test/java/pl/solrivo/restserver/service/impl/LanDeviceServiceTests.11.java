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
@PrepareForTest( {LanDeviceServiceImpl.class} )
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
    private ParameterService parameterService;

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
}
