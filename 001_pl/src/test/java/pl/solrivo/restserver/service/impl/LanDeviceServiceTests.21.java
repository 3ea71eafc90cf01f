package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

    private ParameterService parameterService;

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
}
