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
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
    private ParameterService parameterService;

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

}
