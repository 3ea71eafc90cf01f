package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.easymock.Capture;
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
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testCheckDeviceTrialFailureFindDeviceValidityProductFeature() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(
				trialProduct);
		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY))
				.andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(
				CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoingFailureFindTrialProduct() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(
				CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDefaultNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		LanDeviceEntity deviceBasic = new LanDeviceEntity();
		deviceBasic.setLanDeviceId(2);
		deviceBasic.setUser(user);
		deviceBasic.setValidTo(exceededValidTo);
		deviceBasic.setName("cameraName");
		ProductBuilder productBuilderBasic = new ProductBuilder();
		productBuilderBasic.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		deviceBasic.setProduct(productBuilderBasic.getProduct());
		devices.add(deviceBasic);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(),
				EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDedicatedNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeAndSendDefaultNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(
				emailNotificationService.sendEmail(user.toDTO(),
						EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(
				true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeAndSendDedicatedNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithSuccesffulUpdateOnCamera()
			throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(
				UpdateSettingStatus.SUCCESS);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithFailureUpdateOnCamera()
			throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(
				basicProduct.getProduct());
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 2);
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(
				UpdateSettingStatus.ERROR);
		LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
		expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
		expectedDowngradedVideoQualityDevice.setName("cameraName");
		expectedDowngradedVideoQualityDevice.setUser(user);
		expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
		expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
		expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
		expectedDowngradedVideoQualityDevice.setProductDate(currentDate);
		Capture<LanDeviceEntity> downgradedVideoQualityDevice = new Capture<>();
		EasyMock.expect(
				lanDeviceDAO.updateLanDevice(EasyMock.capture(downgradedVideoQualityDevice))).andReturn(
				expectedDowngradedVideoQualityDevice);
		PowerMock.replayAll();
		lanDeviceService.manageDevicesProduct();
		PowerMock.verifyAll();
		Assert.assertTrue(Utils.verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice
				.getValue()));
	}

}
