package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode.LANDEVICE_VALIDITY;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.BASIC;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.PREMIUM;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.TRIAL;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testUpdateDeviceProductToTrialProductWithSendEmailNoificationSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("cameraName");
		device.setDeleted(false);
		device.setUser(user);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		expect(productManagementService.getFeatureValue(1, LANDEVICE_VALIDITY)).andReturn("1m");
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(user);
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		expect(productManagementService.getDeviceFeatureValue(1, PRODUCT_WELCOME_EMAIL_TEMPLATE)).andReturn("code");	
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-04-06");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		
		replayAll();
		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, TRIAL);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(TRIAL);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToTrialProductWithoutSendEmailNoificationSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		expect(productManagementService.getFeatureValue(1, LANDEVICE_VALIDITY)).andReturn("1m");
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		expect(productManagementService.getDeviceFeatureValue(1, PRODUCT_WELCOME_EMAIL_TEMPLATE)).andReturn(null);
		
		replayAll();
		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, TRIAL);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(TRIAL);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(PREMIUM);
		expectedResponse.setPrevoiusProductType(BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithTrialOngoingSuccessfully() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2012, 3, 1, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		Date trialValidTo = Utils.constructDate(2012, 4, 1, 10, 21, 11);
		device.setValidTo(trialValidTo);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(TRIAL);
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 4, 1, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
	
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(PREMIUM);
		expectedResponse.setPrevoiusProductType(TRIAL);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumPeriod() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(premiumProduct);	
		expect(productManagementService.getFeatureValue(4, LANDEVICE_VALIDITY)).andReturn(null);
		
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumProduct() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn("1m");
		
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(null);	
		
		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
		
		//Given
		authUtils.ensureLoggedIn();
		
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null); 
		device.setUser(new UserEntity(1));;
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, TRIAL)).andReturn(trialProduct);
		
		expect(productManagementService.getFeatureValue(3, LANDEVICE_VALIDITY)).andReturn(null);	

		replayAll();		
		//when
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, PREMIUM);
		
		//then
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
}
