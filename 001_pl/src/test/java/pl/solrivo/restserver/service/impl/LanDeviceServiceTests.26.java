package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(value = PowerMockRunner.class)
@PrepareForTest(value = { LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
	@Test
	public void testUpgradeFirmwareSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(true);
		LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
		Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 05);
		expect(systemSupport.getCurrentDate())
			.andReturn(firmwareUpgradeDate);
		firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice))
			.andReturn(firmwareUpgradeInProgresDevice);
		expect(driver.upgradeFirmware(device))
			.andReturn(true);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.SUCCESS.name(), null);
		LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
		firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice))
			.andReturn(firmwareUpgradedDevice);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.SUCCESS, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(true);
		LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
		Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 05);
		expect(systemSupport.getCurrentDate())
			.andReturn(firmwareUpgradeDate);
		firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice))
			.andReturn(firmwareUpgradeInProgresDevice);
		expect(driver.upgradeFirmware(device))
			.andReturn(false);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.ERROR.name(), null);
		LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
		firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice))
			.andReturn(firmwareUpgradedDevice);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.ERROR, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDeviceDisconected() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(false);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
			.andReturn(false);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeUpToDateFirmware() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		GenericLanDevice driver = createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(driver);
		expect(driver.isFirmwareUpToDate(device))
			.andReturn(true);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDriverNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(device);
		expect(deviceDriverFactory.getDriver(device))
			.andReturn(null);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND.name(), null);
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1))
			.andReturn(null);
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND.name(), "Attempt to make upgrade for device with lanDeiceId=1.");
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		assertEquals(UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND, response);
		verifyAll();
	}
	
	@Test
	public void testUpgradeFirmwareInvelidDeviceId() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID.name(), "Attempt to make upgrade for device with lanDeiceId=null.");
		replayAll();
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(null);
		assertEquals(UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID, response);
		verifyAll();
	}
	
	@Test(expected = InvalidSessionException.class)
	public void testUpgradeFirmwareUserNotLoggedIn() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expectLastCall().andThrow(new InvalidSessionException());
		replayAll();
		@SuppressWarnings("unused")
		UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductWithIncorrectActivationCode() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn(null);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCamera() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOn() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOff() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("OFF");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureNull() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(null);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn(null);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialNotUsed() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setTrialProductDate(null);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoing() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(authUtils.getCurrentUserId())
			.andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL))
			.andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn("1m");
		expect(productManagementService.getDeviceProductType(1))
			.andReturn(DeviceProduct.DeviceProductType.TRIAL);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(false);
		expectedResponse.setAutomaticTrial(true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForCameraTrialPassed() throws InvalidSessionException {
		expect(activationCodeHandler.getMacAddress("activationCode"))
			.andReturn("deviceMacAddress");
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL))
			.andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress"))
			.andReturn(device);
		expect(authUtils.getCurrentUserId())
			.andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL))
			.andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
			.andReturn("1m");
		expect(productManagementService.getDeviceProductType(1))
			.andReturn(DeviceProduct.DeviceProductType.PREMIUM);
		replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(true);
		expectedResponse.setAutomaticTrial(true);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
}
