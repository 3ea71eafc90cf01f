package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ LanDeviceServiceImpl.class })
public class LanDeviceServiceTests
    extends LanDeviceServiceInternal
{

    private ParameterService parameterService;

    @Test
    public void testUpdateLanDeviceParamNotFoundDevice() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DEVICENOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamDriverNotFound() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(null);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DRIVERNOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamNotFoundParam() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "test", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_PARAMNOTFOUND;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnCameraSuccessfuly() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        EasyMock.expect(driver.updateSingleSetting(foundDevice, "system_ledoff", "ON"))
            .andReturn(UpdateSettingStatus.SUCCESS);

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnDatabaseOnlySuccessfuly() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        new LanDeviceParamEntity("alarm_limit", "120", "120");

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDeviceParamOnDatabaseOnlyFailure() throws InvalidSessionException {

        // GIVEN
        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("system_ledoff");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        new LanDeviceParamEntity("alarm_limit", "120", "120");

        // WHEN
        PowerMock.replayAll();
        UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
        UpdateSettingStatus expectedResponse = UpdateSettingStatus.ERROR;

        // THEN
        Assert.assertEquals(expectedResponse, response);
        PowerMock.verifyAll();
    }

	@Test
    public void testGetLanDeviceMACById() throws InvalidSessionException {
        // GIVEN
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);

        // WHEN
        PowerMock.replayAll();
        String mac = lanDeviceService.getLanDeviceMACById(1);

        // THEN
        Assert.assertEquals(foundDevice.getMac(), mac);
        PowerMock.verifyAll();
    }

	@Test
    public void testGetLanDeviceIpAndPortById() throws InvalidSessionException {
        // GIVEN
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);

        // WHEN
        PowerMock.replayAll();
        String ipAndPort = lanDeviceService.getLanDeviceIpAndPortById(1);

        // THEN
        Assert.assertEquals(foundDevice.getIpAddress() + ":" + foundDevice.getPort(), ipAndPort);
        PowerMock.verifyAll();
    }

    @Test
    public void testActivateCameraWithNullFreePeriod()
            throws Exception {

        // GIVEN
        authUtils.ensureLoggedIn();

        // remove stored data
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // activation code is verified
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq"))
                .andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, "", ""));

        // the MAC is resolved from the activation code
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq"))
                .andReturn("00:02:D1:06:CD:80");

        // let's get gateway device
        GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:06:CD:80",
                "0.0.0.0.", "0.0.0.0", 0, 0, 0, 16);
        java.util.Date gatewayDeviceConnecedDate = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        gatewayDevice.setConnectedDate(gatewayDeviceConnecedDate);
        EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:06:CD:80"))
                .andReturn(gatewayDevice);

        // user feature is read
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION))
            .andReturn(null);

        // we try to determine if LD is already active by MAC
        EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // we try to determine latest devices validity date
        EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);

        // read whether root password generation is disabled
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION)).andReturn(false);

        EasyMock.expect(productManagementService.getFeatureValue(Integer.valueOf(1), DeviceFeatureCode.LANDEVICE_VALIDITY))
            .andReturn(null);

        java.util.Date validTo = Utils.constructDate(2011, 9, 16, 14, 11, 6);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(validTo);

        // read MAX_DEVICE_COUNT feature from product service
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT))
            .andReturn(null);

        // list all devices with this MAC - return empty list
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("00:02:D1:06:CD:80"))
            .andReturn(foundDevices);

        GatewayClient gatewayClient = new GatewayClient();
        gatewayClient.setSerialNumber("00:02:D1:06:CD:80");
        gatewayClient.setMac("00:02:D1:06:CD:80");
        gatewayClient.setName("00:02:D1:06:CD:80");
        gatewayClient.setDeleted(false);
        gatewayClient.setDeviceType(16);

        LanDevice device = new LanDevice();
        device.setGatewayClient(gatewayClient);

        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80"))
            .andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric"))
            .andReturn(TestDataUtils.prepareDeviceDescEntity());

        GenericLanDevice driver = (GenericLanDevice) PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false))
                .andReturn(driver);

        // let's fill out the data we want to save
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

		// get current user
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

		deviceEntity.setLanDeviceParams(new ArrayList<>());
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));

		EasyMock.expect(passwordGenerator.generate(10)).andReturn("vieverPass");
		deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));

        // create_alarm_user
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmUser");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("alarmPass");
        deviceEntity.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));

		deviceEntity.setUsername("root");

		// generate admin password
		EasyMock.expect(passwordGenerator.generate(10)).andReturn("rootPass");
		deviceEntity.setPass("rootPass");

		// driver init
		deviceEntity.setGatewayClient(gatewayClientEntity);
        DeviceDescEntity deviceDescEntity = TestDataUtils.prepareDeviceDescEntity();
        deviceEntity.setDeviceDesc(deviceDescEntity);
		EasyMock.expect(deviceDriverFactory.getDriverByMacPrefix("00:02:D1:06:CD:80", false)).andReturn(driver);
		EasyMock.expect(driver.init(deviceEntity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);

		// during activation process we take data about gateway device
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

		deviceEntityToSave.setLanDeviceParams(new ArrayList<>());
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_user", "0002D106CD80"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("viewer_pass", "vieverPass"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_user", "1_alarmUser"));
        deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity("alarm_pass", "alarmPass"));
		deviceEntityToSave.getLanDeviceParams().add(new LanDeviceParamEntity(
			"dateLastCheckAddress", "2011-07-15 07:58:11", "2011-07-15 07:58:11"));

		deviceEntityToSave.setGatewayClient(gatewayClientEntityToSave);
        deviceEntityToSave.setDeviceDesc(deviceDescEntity);
		deviceEntityToSave.setAddedDate(addedDate);
		deviceEntityToSave.setUser(user);
		deviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);

		double max = 0;
		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(max);
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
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

		deviceEntityToSaved.setLanDeviceParams(new ArrayList<>());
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

		EasyMock.expect(lanDeviceDAO.saveLanDeviceWithTransaction(deviceEntityToSave))
			.andReturn(deviceEntityToSaved);

		// we need to register the eventlog
		eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "127.0.0.1",
            "OK", null);

        // setting up port forwarding
        gatewayClientService.setUpUpnpForwarding("00:02:D1:06:CD:80", null);

        // in case the new device was seen correct it's stored in session
        List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
        correctDevices.add(deviceEntityToSaved);
        authUtils.storeData("correct_devices", correctDevices);

        // WHEN
        PowerMock.replayAll();
		ActivateCameraResponse expectedResponse
		= new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                ActivateCameraResponse.CameraActivationStatus.OK);
		ActivateCameraResponse response = lanDeviceService.activateCamera(
            "aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);

		// THEN
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

}
