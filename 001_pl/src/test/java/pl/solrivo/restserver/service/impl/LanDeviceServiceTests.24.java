package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@PrepareForTest({ LanDeviceServiceImpl.class })
@RunWith(PowerMockRunner.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testReconfigureLanDeviceFailed() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(driver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.FAILED);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(driver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.ERROR);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.ERROR, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(driver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();
		assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND,
				lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		PowerMock.verifyAll();
	}

	/*
	 * Verify LAN devices configuration tests
	 */

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithIncorrectConfiguration() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver.checkConfiguration(lanDeviceEntity)).andReturn(
				CheckConfigurationStatus.INCORRECT);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(reconfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(reconfigurationDriver.reconfigure(lanDeviceEntity)).andReturn(ConfigurationStatus.OK);
		expect(lanDeviceDAO.updateLanDevice(lanDeviceEntity)).andReturn(lanDeviceEntity);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithCorrectConfiguration() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver.checkConfiguration(lanDeviceEntity)).andReturn(
				CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForNoneRegistredGatewayClient() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForGatewaclientWithoutAnyDevices() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithEmptyDriver() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForNotConnectedDevice() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(checkConfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void verifyLanDevicesConfigurationForDeviceWithFirstDeviceCorrectAndSecondDeviceIncorrect() {
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		LanDeviceEntity lanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntity2.setLanDeviceId(2);
		lanDeviceEntities.add(lanDeviceEntity1);
		lanDeviceEntities.add(lanDeviceEntity2);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDeviceEntity1);
		GenericLanDevice checkConfigurationDriver1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity1)).andReturn(checkConfigurationDriver1);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver1.checkConfiguration(lanDeviceEntity1)).andReturn(
				CheckConfigurationStatus.CORRECT);
		expect(lanDeviceDAO.findLanDeviceById(2)).andReturn(lanDeviceEntity2);
		GenericLanDevice checkConfigurationDriver2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(checkConfigurationDriver2);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(checkConfigurationDriver2.checkConfiguration(lanDeviceEntity2)).andReturn(
				CheckConfigurationStatus.INCORRECT);
		expect(lanDeviceDAO.findLanDeviceById(2)).andReturn(lanDeviceEntity2);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(reconfigurationDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(reconfigurationDriver.reconfigure(lanDeviceEntity2)).andReturn(ConfigurationStatus.OK);
		expect(lanDeviceDAO.updateLanDevice(lanDeviceEntity2)).andReturn(lanDeviceEntity2);
		PowerMock.replayAll();
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	// unittests for updateLanDevicesVersion function

	@Test
	public void testUpdateLanDevicesVersionSuccessfully() {
		lanDeviceService.setUpdateVersionOnConnect(true);

		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		LanDeviceEntity lanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntity2.setLanDeviceId(2);
		lanDeviceEntities.add(lanDeviceEntity1);
		lanDeviceEntities.add(lanDeviceEntity2);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity1)).andReturn(getVersionDriver1);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver1.getVersion(lanDeviceEntity1)).andReturn("1.1");
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity1.setVersion("1.1");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity1)).andReturn(
				updatedLanDeviceEntity1);
		GenericLanDevice getVersionDriver2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity2)).andReturn(getVersionDriver2);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver2.getVersion(lanDeviceEntity2)).andReturn("1.2");
		LanDeviceEntity updatedLanDeviceEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity2.setLanDeviceId(2);
		updatedLanDeviceEntity2.setVersion("1.2");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity2)).andReturn(
				updatedLanDeviceEntity2);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateLanDevicesVersionFailureDatabaseUpdate() {
		lanDeviceService.setUpdateVersionOnConnect(true);
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(getVersionDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver.getVersion(lanDeviceEntity)).andReturn("1.1");
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		updatedLanDeviceEntity.setVersion("1.1");
		expect(lanDeviceDAO.updateLanDeviceWithTransaction(updatedLanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateLanDevicesVersionFailureGetVersion() {
		lanDeviceService.setUpdateVersionOnConnect(true);
		List<GatewayClientEntity> gatewayClientEntities = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		gatewayClientEntities.add(gatewayClientEntity);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5"))
				.andReturn(gatewayClientEntities);
		List<LanDeviceEntity> lanDeviceEntities = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDeviceEntities.add(lanDeviceEntity);
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDeviceEntities);
		GenericLanDevice getVersionDriver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(lanDeviceEntity)).andReturn(getVersionDriver);
		expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		expect(getVersionDriver.getVersion(lanDeviceEntity)).andReturn(null);
		PowerMock.replayAll();
		lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");
		PowerMock.verifyAll();
	}

}
