package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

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
}
