/*
 * Unit tests for the device name generator. Each test gives the generator a mocked LanDeviceDAO
 * and records the exact DAO calls and return values for one case. It then switches the mock to
 * replay, calls generate, and checks the name. verifyAll then fails the test if an expected DAO
 * call never happened, while replay fails it on any call that was not expected.
 */
package pl.solrivo.restserver.service.impl;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;

/**
 * PowerMockRunner with DeviceNameGenerator prepared lets PowerMock's createMock, replayAll and
 * verifyAll manage the mock, so replayAll and verifyAll cover every mock created through
 * PowerMock.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(DeviceNameGenerator.class)
public class DeviceNameGeneratorTests {

	private DeviceNameGenerator deviceNameGenerator;
	private LanDeviceDAO lanDeviceDAO;

	/**
	 * A fresh generator and mock are built before every test, so expectations from one test never
	 * leak into another.
	 */
	@Before
	public void setUp() {
		deviceNameGenerator = new DeviceNameGenerator();

		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		deviceNameGenerator.setLanDeviceDAO(lanDeviceDAO);
	}

	@Test
	public void testGenerateNameForCameraWhenNullMaxIndexNot() {
		Integer userId = 1;
		String deviceType = "camera";
		String mac = "00:00:00:00:00:00";

		// The device type string doubles as the expected device class argument, matching the
		// literal that generate passes for cameras.
		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(null);

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("Camera #0", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForCameraWhenFoundMaxIndexNot0() {
		Integer userId = 1;
		String deviceType = "camera";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(2.0));

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("Camera #3", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForCameraWhenFoundMaxIndex0() {
		Integer userId = 1;
		String deviceType = "camera";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(0.0));
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceType)).andReturn(new Long(2));

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("Camera #3", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForCameraWhenFoundMaxIndex0AndNullCount() {
		Integer userId = 1;
		String deviceType = "camera";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(0.0));
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceType)).andReturn(null);

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("Camera #0", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForNasWhenNullMaxIndexNot() {
		Integer userId = 1;
		String deviceType = "nas";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(null);

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("NAS #0", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForNasWhenFoundMaxIndexNot0() {
		Integer userId = 1;
		String deviceType = "nas";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(2.0));

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("NAS #3", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForNasWhenFoundMaxIndex0() {
		Integer userId = 1;
		String deviceType = "nas";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(0.0));
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceType)).andReturn(new Long(2));

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("NAS #3", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForNasWhenFoundMaxIndex0AndNullCount() {
		Integer userId = 1;
		String deviceType = "nas";
		String mac = "00:00:00:00:00:00";

		EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(userId, deviceType)).andReturn(new Double(0.0));
		EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceType)).andReturn(null);

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("NAS #0", actual);

		PowerMock.verifyAll();

	}

	@Test
	public void testGenerateNameForWebInterface() {
		Integer userId = 1;
		String deviceType = "webinterface";
		String mac = "00:00:00:00:00:00";

		PowerMock.replayAll();

		String actual = deviceNameGenerator.generate(userId, deviceType, mac);

		Assert.assertEquals("Web Interface 00:00:00:00:00:00", actual);

		PowerMock.verifyAll();

	}

}
