package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal{

    @Test
    public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialProduct() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductToPremiumProductWithUsedAndPassedTrialSuccessfully() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	Date trialProductDate = Utils.constructDate(2011, 3, 6, 10, 21,
		11);
	device.setTrialProductDate(trialProductDate);
	device.setValidTo(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);

	ProductEntity premiumProduct = new ProductEntity(4);
	expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);
	expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");

	Date validTo = Utils.constructDate(2013, 3, 6, 10, 21, 11);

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

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
	expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
	expectedResponse.setProductType(DeviceProductType.PREMIUM);
	expectedResponse.setProductName("productName");
	expectedResponse.setValidTo(validTo);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductToTrialProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	ProductEntity product = new ProductEntity();
	product.setProductId(1);
	product.setName("productName");

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);

	Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
	expect(systemSupport.getCurrentDate()).andReturn(currentDate);
	expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
	expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductFailureGetProduct() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	LanDeviceEntity device = new LanDeviceEntity();
	device.setLanDeviceId(1);
	device.setDeleted(false);
	device.setTrialProductDate(null);
	device.setUser(new UserEntity(1));
	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

	expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductFailureGetDevice() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testUpdateDeviceProductInvalidProductType() throws InvalidSessionException {
	authUtils.ensureLoggedIn();
	expect(authUtils.getCurrentUserId()).andReturn(1);

	expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(new LanDeviceEntity());

	PowerMock.replayAll();

	UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, null);

	UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);

	assertEquals(expectedResponse, response);

	PowerMock.verifyAll();
    }

    @Test
    public void testCheckLanDeviceConfigurationCorrect() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.CORRECT);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.CORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationIncorrect() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.INCORRECT);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.INCORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationNoAccess() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.FAILED_NOACCESS);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_NOACCESS, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationNoAnswer() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.FAILED_NOANSWER);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_NOANSWER, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationError() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.checkConfiguration(device)).andReturn(CheckConfigurationStatus.ERROR);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.ERROR, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDeviceNotConnected() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(false);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDriverNotFound() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	expect(deviceDriverFactory.getDriver(device)).andReturn(null);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testCheckLanDeviceConfigurationDeviceNotFound() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      null);

	PowerMock.replayAll();

	assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testReconfigureLanDeviceSuccess() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.reconfigure(device)).andReturn(ConfigurationStatus.OK);
	expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);
	
	PowerMock.replayAll();

	assertEquals(ReconfigurationDeviceStatus.SUCCESS, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

	PowerMock.verifyAll();
    }
    
    @Test
    public void testReconfigureLanDeviceManual() throws InvalidSessionException {
	authUtils.ensureHasRole(Role.ADMIN);
	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,
		true, false);
	expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(
	      device);

	GenericLanDevice driver = PowerMock
		      .createMock(GenericLanDevice.class);
	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
	
	expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5"))
	      .andReturn(true);
	
	expect(driver.reconfigure(device)).andReturn(ConfigurationStatus.MANUAL);
	
	PowerMock.replayAll();

	assertEquals(ReconfigurationDeviceStatus.MANUAL, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

	PowerMock.verifyAll();
    }
}
