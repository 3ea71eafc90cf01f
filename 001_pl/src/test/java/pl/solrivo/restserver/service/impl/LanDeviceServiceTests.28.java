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
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testManageDevicesProductWithDowngradeProductAndFailureDowngradeVideoQualityOnCameraAndInDatabse() throws InvalidSessionException {
        Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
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
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());
        LanDeviceEntity updatedDevice = new LanDeviceEntity();
        updatedDevice.setLanDeviceId(1);
        updatedDevice.setName("cameraName");
        updatedDevice.setUser(user);
        updatedDevice.setProduct(basicProduct.getProduct());
        updatedDevice.setValidTo(exceededValidTo);
        updatedDevice.setProductDate(currentDate);
        EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
        productManagementService.logDeviceproduct(1, 2);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "cameraName");
        placeholders.put("%EXPIRYDATE%", "2012-02-29");
        EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        Set<String> supportedParams = new HashSet<String>();
        supportedParams.add("video_quality");
        EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
        EasyMock.expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(UpdateSettingStatus.ERROR);
        LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
        expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
        expectedDowngradedVideoQualityDevice.setName("cameraName");
        expectedDowngradedVideoQualityDevice.setUser(user);
        expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
        expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
        expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
        expectedDowngradedVideoQualityDevice.setProductDate(currentDate);
        Capture<LanDeviceEntity> downgradedVideoQualityDevice = new Capture<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.updateLanDevice(EasyMock.capture(downgradedVideoQualityDevice))).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
        Assert.assertTrue(Utils.verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice.getValue()));
	}

	@Test
	public void testManageDevicesProductWithDowngradeFailureUpdateDatabase() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setUser(new UserEntity(1));
        device.setValidTo(exceededValidTo);
        ProductBuilder productBuilder = new ProductBuilder();
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
        ProductEntity basicProduct = new ProductEntity(2);
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct);
        LanDeviceEntity updatedDevice = new LanDeviceEntity();
        updatedDevice.setLanDeviceId(1);
        updatedDevice.setUser(new UserEntity(1));
        updatedDevice.setProduct(basicProduct);
        updatedDevice.setValidTo(exceededValidTo);
        updatedDevice.setProductDate(currentDate);
        EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeFailureFindBasicProduct() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(1);
        device.setUser(new UserEntity(1));
        ProductBuilder productBuilder = new ProductBuilder();
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        devices.add(device);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
        EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(null);
        PowerMock.replayAll();
        lanDeviceService.manageDevicesProduct();
        PowerMock.verifyAll();
	}
	
}
