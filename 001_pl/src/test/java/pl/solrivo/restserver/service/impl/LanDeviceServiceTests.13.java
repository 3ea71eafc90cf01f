package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.getCurrentArguments;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.easymock.IAnswer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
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
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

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

}
