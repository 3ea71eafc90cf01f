/*
 * Unit tests drive LanDeviceServiceImpl's share, unshare and shared-with queries against EasyMock
 * mocks registered through PowerMock. Each test is a script of the exact calls the service must
 * make and the status it must return. Every test runs in the same order: record expectations on
 * the mocks (including the void ensureLoggedIn call), switch all mocks to replay with replayAll,
 * call the service once, assert the status, then verifyAll, which fails if any recorded call was
 * not made. Because these are default mocks rather than nice mocks, any call the script does not
 * record throws, so leaving an expectation out asserts that a path stops early, for example no
 * email after a failed save. Arguments are matched with equals, so the placeholder maps built here
 * must equal the ones the service builds.
 */
package pl.solrivo.restserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse.DeviceSharedWithStatus;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse.ShareDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse.UnshareDeviceStatus;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EmailNotificationService.EmailCode;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * Test cases of sharing devices from LanDeviceService Methods:
 * - shareLanDevice
 * - unshareLanDevice
 * - getDeviceSharedWith
 * 
 */

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceShareTests extends LanDeviceServiceInternal {
	/**
	 * Declared here, while the other collaborators assigned in setUp are inherited. Share and
	 * owner unshare resolve the recipient address to an account through this mock, and a null
	 * result selects the branch for an address that has no account.
	 */
	private UserDAO userDAO;

	/**
	 * Runs before each test and builds a new service with a new mock for every collaborator,
	 * injected through setters, so recorded expectations never carry over between tests.
	 * PowerMock.createMock registers each mock with PowerMock, which is what lets replayAll and
	 * verifyAll switch and check all of them at once, including mocks created later inside a test
	 * body.
	 */
	@Override
	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		lanDeviceService = new LanDeviceServiceImpl();
		gatewayClientDAO = createMock(GatewayClientDAO.class);
		lanDeviceService.setGatewayClientDAO(gatewayClientDAO);
		lanDeviceDAO = createMock(LanDeviceDAO.class);
		lanDeviceService.setLanDeviceDAO(lanDeviceDAO);
		deviceDescDAO = createMock(DeviceDescDAO.class);
		lanDeviceService.setDeviceDescDAO(deviceDescDAO);
		authUtils = createMock(AuthenticationUtils.class);
		lanDeviceService.setAuthUtils(authUtils);
		deviceDriverFactory = createMock(DeviceDriverFactory.class);
		lanDeviceService.setDeviceDriverFactory(deviceDriverFactory);
		containerserverServiceFactory = createMock(ContainerserverServiceFactory.class);
		lanDeviceService.setContainerserverServiceFactory(containerserverServiceFactory);
		passwordGenerator = createMock(PasswordGenerator.class);
		lanDeviceService.setPasswordGenerator(passwordGenerator);
		ipAddressDiscoveryService = createMock(VivotekCameraIpAddressDiscoveryService.class);
		eventlogService = createMock(EventlogService.class);
		lanDeviceService.setEventlogService(eventlogService);
		gatewayClientService = createMock(GatewayClientService.class);
		lanDeviceService.setGatewayClientService(gatewayClientService);
		activationCodeHandler = createMock(ActivationCodeHandler.class);
		lanDeviceService.setActivationCodeHandler(activationCodeHandler);
		gatewayDeviceConnection = createMock(GatewayDeviceConnectionService.class);
		lanDeviceService.setGatewayDeviceConnection(gatewayDeviceConnection);
		productManagementService = createMock(ProductManagementService.class);
		lanDeviceService.setProductManagementService(productManagementService);
		systemSupport = createMock(SystemSupport.class);
		lanDeviceService.setSystemSupport(systemSupport);
		emailNotificationService = createMock(EmailNotificationService.class);
		lanDeviceService.setEmailNotificationService(emailNotificationService);
		videoStreamService = createMock(VideoStreamService.class);
		lanDeviceService.setVideoStreamService(videoStreamService);
		eventDAO = createMock(EventDAO.class);
		lanDeviceService.setEventDAO(eventDAO);
		parameterService = createMock(ParameterService.class);
		lanDeviceService.setParameterService(parameterService);
		// Share and owner unshare both call findUserByEmailAddress, so the recipient lookups
		// recorded in the tests are met only through this injected mock.
		userDAO = createMock(UserDAO.class);
		lanDeviceService.setUserDAO(userDAO);
	}

	/**
	 * Happy path for sharing a camera with an address that already has an account. The device is
	 * looked up with the current user's id, the existing shares are scanned, the recipient entity
	 * is added, the device is saved, and a camera share email goes to the recipient entity. Each
	 * expectation below without times() must happen exactly once.
	 */
	@Test
	public void testShareLanDeviceForExistingAccountSuccessfullyForCamera() throws InvalidSessionException {
		int deviceId = 1;
		// Calling a void method on a mock in record phase records one expected call rather than
		// running a check. Every test records it, so the service must call it even on paths where
		// argument validation fails straight away.
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		// The donor's id, 1 here, is passed as the second argument of findLanDevice below, so the
		// lookup is keyed by the current user's id as well as the device id.
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = createUserMock(11);
		// A non-null entity selects the existing-account branch, which adds the share by entity
		// and emails the entity rather than the address.
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		// Two existing shares, neither of them the recipient: one bound to a user with id 12,
		// which differs from the recipient's 11, and one with no user at all. The scan must cope
		// with a null user without throwing, and neither entry may count as a match.
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createUserMock(12)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		// getShares is expected once, so the service reads the share set a single time on this
		// path.
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// On this branch the share is added by entity; the String overload appears only in the
		// tests where the address has no account.
		EasyMock.expect(deviceEntity.addShare(recipientUser)).andReturn(true);
		// Returning the same entity marks a successful save; the update-failure tests return null
		// here to reach ERROR.
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		// The device class chooses the email code, and camera maps to SHARE_DEVICE_CAMERA. The
		// class is read once on this path, whereas the NAS tests expect two reads.
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		// First and last name are joined with a single space to form the user-name placeholder.
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		// The device's name fills the device-name placeholder.
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");
		// The recipient's username, not the address passed to shareLanDevice, supplies the
		// share-email placeholder on this branch.
		EasyMock.expect(recipientUser.getUsername()).andReturn("recipient@test.com");

		// Expected placeholder map, matched by equals against the map the service passes, so key
		// spelling and values must agree exactly; an extra or missing key makes the sendEmail call
		// unexpected and the test fails.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// Existing-account emails go through the UserEntity overload with no language argument and
		// null as the last argument; true from the email service gives SUCCESS.
		EasyMock.expect(emailNotificationService.sendEmail(recipientUser, EmailCode.SHARE_DEVICE_CAMERA, parameters, null)).andReturn(true);

		// From here on, any unrecorded call on any registered mock throws.
		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		// Fails if any recorded call, such as the save or the email, never happened.
		PowerMock.verifyAll();
	}

	/**
	 * Same flow as the camera case, except the device class is NAS, which must select
	 * SHARE_DEVICE_NAS for the email.
	 */
	@Test
	public void testShareLanDeviceForExistingAccountSuccessfullyForNAS() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = createUserMock(13);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createUserMock(14)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare(recipientUser)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		// times(2) on both reads: on the NAS path the service reads the device description and its
		// class twice, against once for camera. Changing how many times the class is consulted
		// breaks these counts.
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock).times(2);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("NAS").times(2);

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");
		EasyMock.expect(recipientUser.getUsername()).andReturn("recipient@test.com");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// SHARE_DEVICE_NAS through the entity overload, with the same four placeholders as the
		// camera email.
		EasyMock.expect(emailNotificationService.sendEmail(recipientUser, EmailCode.SHARE_DEVICE_NAS, parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Same flow as the camera success case, but the email service reports failure. The add and the
	 * save are still expected and no removeShare is recorded, so FAILED_EMAILPROBLEM is returned
	 * while the stored share stays in place.
	 */
	@Test
	public void testShareLanDeviceForExistingAccountEmailFailed() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = createUserMock(15);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createUserMock(16)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare(recipientUser)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");
		EasyMock.expect(recipientUser.getUsername()).andReturn("recipient@test.com");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// false from sendEmail is the only difference from the success test, and it maps to
		// FAILED_EMAILPROBLEM.
		EasyMock.expect(emailNotificationService.sendEmail(recipientUser, EmailCode.SHARE_DEVICE_CAMERA, parameters, null)).andReturn(false);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_EMAILPROBLEM, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The save returns null, which must give ERROR. No device-class or email expectations are
	 * recorded, so the service must stop after the failed update; reading the class or sending
	 * mail would throw on the unrecorded call.
	 */
	@Test
	public void testShareLanDeviceForExistingAccountUpdateFailed() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = createUserMock(17);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createUserMock(18)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare(recipientUser)).andReturn(true);
		// null from updateLanDevice signals the failed save.
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(null);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.ERROR, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The recipient already has a share on this device, matched through its user entity, so the
	 * service must answer FAILED_DEVICESHAREDALREADY without adding a share, saving or emailing,
	 * none of which is recorded.
	 */
	@Test
	public void testShareLanDeviceForExistingAccountSharedAlready() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		// The device lookup still uses the donor's id even though this call ends early.
		EasyMock.expect(donorUser.getId()).andReturn(1);
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = createUserMock(19);
		// The recipient lookup is recorded and verified here too, so the service resolves the
		// address before it detects the duplicate.
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		// The share's user is the very mock returned for the recipient, so both sides report id 19
		// and the scan finds the duplicate.
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, recipientUser));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_DEVICESHAREDALREADY, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The address has no account, so the share is stored by address and an invitation goes to the
	 * address instead of an entity. The language argument of that email comes from the donor
	 * through getLanguage.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSuccessfullyForCamera() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: SUCCESS
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		// A null lookup result selects the no-account branch.
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		// This share user is a plain mock with nothing recorded on it, so the scan must not call
		// any of its methods when the recipient has no account; a getId call here would throw.
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// On this branch the share is added by the address string.
		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		// No getUsername is recorded in the no-account tests: the share-email placeholder is the
		// address argument itself.
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// The invitation language is the donor's, en in this script.
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");
		// The String overload takes the address, the invitation code, the language, the map and
		// null. SHARE_DEVICE_INVITATION_CAMERA is distinct from the existing-account
		// SHARE_DEVICE_CAMERA.
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * No-account invitation for a NAS device: SHARE_DEVICE_INVITATION_NAS, with the same two reads
	 * of the device class as the existing-account NAS test.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSuccessfullyForNAS() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: SUCCESS
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		// Two reads again, as on the existing-account NAS path.
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock).times(2);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("NAS").times(2);

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");

		// The NAS invitation code with the donor's language and the same four placeholders.
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_NAS, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The recorded calls and the result match the camera invitation test. No ParameterService call
	 * is recorded, so the service must build this invitation without calling parameterService,
	 * whose mock would throw.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSuccessfullyWithRegistartionLinkWithSlash() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: SUCCESS
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Same script again: camera invitation, successful save, successful email, SUCCESS expected,
	 * with no parameterService calls allowed.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSuccessfullyWithRegistartionLinkWithoutSlash() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: SUCCESS
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");

		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The camera invitation script once more with SUCCESS; nothing recorded here involves a server
	 * address or protocol, and parameterService has no expectations.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSuccessfullyWithServerUrlWithoutProtocol() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: SUCCESS
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");

		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The address has no account and the invitation email fails. The add and the save are still
	 * expected, so FAILED_EMAILPROBLEM is returned after the share was stored.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountEmailFailure() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * - mail sending error
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - invitation email is send to recipient address
		 * - result: FAILED_EMAILPROBLEM
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");

		// false maps to FAILED_EMAILPROBLEM on the invitation path, as on the existing-account
		// path.
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(false);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_EMAILPROBLEM, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Same recorded calls as the invitation email-failure test above, with sendEmail returning
	 * false, so it also expects FAILED_EMAILPROBLEM.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountNotFoundRegistationLink() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");

		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.SHARE_DEVICE_INVITATION_CAMERA, "en", parameters, null)).andReturn(false);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_EMAILPROBLEM, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * No-account counterpart of the update-failure test: add by address, null from the save,
	 * ERROR. No description, language or email calls are recorded, so none may follow the failed
	 * update.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountUpdateFailure() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * - update fails
		 * 
		 * TEST EXPECTATION
		 * - DAO update is executed
		 * - no email is send
		 * - result: ERROR
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "share1@test.com", deviceEntity, createMock(UserEntity.class)));
		shares.add(new ShareEntity(2, "share2@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.addShare("recipient@test.com")).andReturn(true);
		// null from the save is what turns this path into ERROR.
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(null);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		assertEquals(ShareDeviceStatus.ERROR, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * On the no-account branch the duplicate is found by address, since the matching share has no
	 * user attached.
	 */
	@Test
	public void testShareLanDeviceForNoneExistingAccountSharedAlready() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		/* TEST CASE
		 * - the recipient email has not registered at Cloud Services yet
		 * - shared email has been registered for the device
		 * 
		 * TEST EXPECTATION
		 * - no email is sent
		 * - result: FAILED_DEVICESHAREDALREADY
		 */

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(deviceEntity);

		// mock user
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		// Matching address and null user: the only entry, and the one the scan must flag.
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_DEVICESHAREDALREADY, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The device lookup returns null, so the service must return FAILED_DEVICENOTFOUND before
	 * looking up the recipient or reading shares, neither of which is recorded.
	 */
	@Test
	public void testShareLanDeviceDeviceNotFound() throws InvalidSessionException {
		int deviceId = 1;
		authUtils.ensureLoggedIn();

		// mock device
		UserEntity donorUser = createMock(UserEntity.class);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);
		EasyMock.expect(donorUser.getId()).andReturn(1);

		// Still keyed by the donor's id 1, read just above.
		EasyMock.expect(lanDeviceDAO.findLanDevice(deviceId, 1)).andReturn(null);

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(deviceId, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_DEVICENOTFOUND, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Only the session check is recorded, so a null address must give FAILED_EMAILUNDEFINED before
	 * the current user or the device is fetched.
	 */
	@Test
	public void testShareLanDeviceEmailNull() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(1, null);
		Assert.assertEquals(ShareDeviceStatus.FAILED_EMAILUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * An empty address is rejected the same way as null, again before any lookup.
	 */
	@Test
	public void testShareLanDeviceEmailEmpty() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(1, "");
		Assert.assertEquals(ShareDeviceStatus.FAILED_EMAILUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The id parameter accepts null, so it is a reference type. A null id gives
	 * FAILED_DEVICEIDUNDEFINED with no lookups.
	 */
	@Test
	public void testShareLanDeviceDeviceIdUndefined() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		PowerMock.replayAll();

		ShareDeviceResponse response = lanDeviceService.shareLanDevice(null, "recipient@test.com");
		Assert.assertEquals(ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The owner removes a share held by an existing account. Unlike share, the device is fetched
	 * by id alone, and the device's owner is read through getUser next to the current user. The
	 * owner path then resolves the address, finds the share, removes it by entity, saves and sends
	 * a camera unshare email.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerSuccessfullyForCamera() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceMock = createMock(LanDeviceEntity.class);
		// findLanDeviceById takes no user id; ownership is read afterwards through getUser.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceMock);

		// mock current user
		UserEntity userMock = createUserMock(20);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(userMock);

		// mock shareholder
		UserEntity recipientMock = createUserMock(21);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientMock);

		// The owner is the same mock as the current user, id 20 on both sides, which selects the
		// owner branch.
		EasyMock.expect(deviceMock.getUser()).andReturn(userMock);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "recipient@test.com", deviceMock, recipientMock));
		EasyMock.expect(deviceMock.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceMock.removeShare(recipientMock)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceMock)).andReturn(deviceMock);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceMock.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(userMock.getFirstname()).andReturn("John");
		EasyMock.expect(userMock.getLastname()).andReturn("Smith");
		EasyMock.expect(userMock.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceMock.getName()).andReturn("Device1");
		EasyMock.expect(recipientMock.getUsername()).andReturn("recipient@test.com");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// UNSHARE_DEVICE_CAMERA through the entity overload; the map carries the same four keys as
		// the share emails.
		EasyMock.expect(emailNotificationService.sendEmail(recipientMock, EmailCode.UNSHARE_DEVICE_CAMERA, parameters, null)).andReturn(true);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		Assert.assertEquals(UnshareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * NAS variant of the owner unshare: UNSHARE_DEVICE_NAS, with the device class read twice as on
	 * the share side.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerSuccessfullyForNAS() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceMock = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceMock);

		// mock current user
		UserEntity userMock = createUserMock(22);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(userMock);

		// mock shareholder
		UserEntity recipientMock = createUserMock(23);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientMock);

		// device owner
		EasyMock.expect(deviceMock.getUser()).andReturn(userMock);

		// device shares
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "recipient@test.com", deviceMock, recipientMock));
		EasyMock.expect(deviceMock.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceMock.removeShare(recipientMock)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceMock)).andReturn(deviceMock);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		// Two reads of the description and class, as in the NAS share tests.
		EasyMock.expect(deviceMock.getDeviceDesc()).andReturn(deviceDescEntityMock).times(2);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("NAS").times(2);

		// mock email
		EasyMock.expect(userMock.getFirstname()).andReturn("John");
		EasyMock.expect(userMock.getLastname()).andReturn("Smith");
		EasyMock.expect(userMock.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceMock.getName()).andReturn("Device1");
		EasyMock.expect(recipientMock.getUsername()).andReturn("recipient@test.com");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(emailNotificationService.sendEmail(recipientMock, EmailCode.UNSHARE_DEVICE_NAS, parameters, null)).andReturn(true);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		Assert.assertEquals(UnshareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Owner unshare where the email fails: the removal and the save are still expected, and the
	 * status is FAILED_EMAILPROBLEM.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerSendEmailFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceMock = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceMock);

		// mock current user
		UserEntity userMock = createUserMock(24);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(userMock);

		// mock shareholder
		UserEntity recipientMock = createUserMock(25);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientMock);

		EasyMock.expect(deviceMock.getUser()).andReturn(userMock);

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "recipient@test.com", deviceMock, recipientMock));
		EasyMock.expect(deviceMock.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceMock.removeShare(recipientMock)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceMock)).andReturn(deviceMock);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceMock.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(userMock.getFirstname()).andReturn("John");
		EasyMock.expect(userMock.getLastname()).andReturn("Smith");
		EasyMock.expect(userMock.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(deviceMock.getName()).andReturn("Device1");
		EasyMock.expect(recipientMock.getUsername()).andReturn("recipient@test.com");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(emailNotificationService.sendEmail(recipientMock, EmailCode.UNSHARE_DEVICE_CAMERA, parameters, null)).andReturn(false);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		Assert.assertEquals(UnshareDeviceStatus.FAILED_EMAILPROBLEM, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The save after removal returns null, which gives ERROR, and no device-class or email call is
	 * recorded after it.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerUpdateFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		/** TEST CASE
		 *  - update of email share list failed
		 */

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(26);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = createUserMock(27);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, recipientUser));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceEntity.removeShare(recipientUser)).andReturn(true);
		// null from the save after removal.
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(null);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.ERROR, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The owner asks to remove an existing account that holds no share on this device. Neither
	 * entry matches the recipient's id 29 or its address, so the result is FAILED_DEVICENOTSHARED
	 * with no removal or save recorded.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountDeviceNotShared() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(28);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = createUserMock(29);
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		// A real entity rather than a mock, so any of its methods may be called without an
		// expectation; it is given a ProductEntity before it is placed in a share.
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(1, "recipient2@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(1, "recipient3@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.FAILED_DEVICENOTSHARED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The owner removes a share held by an address with no account: removal by address, then a
	 * camera unshare email to the address in the donor's language. The same UNSHARE_DEVICE_CAMERA
	 * code is used as for an existing account.
	 */
	@Test
	public void tesUnshareLanDeviceForNoneExistingAccountByOwnerSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(30);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		// Three shares, with the middle one matching the address and carrying no user; the other
		// two differ by address, so the match must come from the email of a user-less share.
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, null));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceEntity.removeShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		// The donor's language is read only on the no-account branch; the existing-account unshare
		// tests do not record it.
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		// The five-argument overload: address, code, donor language, map, null.
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.UNSHARE_DEVICE_CAMERA, "en", parameters, null)).andReturn(true);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * As the previous test, but the email fails, giving FAILED_EMAILPROBLEM after the removal was
	 * saved.
	 */
	@Test
	public void tesUnshareLanDeviceForNoneExistingAccountByOwnerSendEmailFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(31);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, null));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceEntity.removeShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		DeviceDescEntity deviceDescEntityMock = createMock(DeviceDescEntity.class);
		EasyMock.expect(deviceEntity.getDeviceDesc()).andReturn(deviceDescEntityMock);
		EasyMock.expect(deviceDescEntityMock.getClassDevice()).andReturn("camera");

		// mock email
		EasyMock.expect(donorUser.getFirstname()).andReturn("John");
		EasyMock.expect(donorUser.getLastname()).andReturn("Smith");
		EasyMock.expect(donorUser.getEmail()).andReturn("donor@test.com");
		EasyMock.expect(donorUser.getLanguage()).andReturn("en");
		EasyMock.expect(deviceEntity.getName()).andReturn("Device1");

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("%USER_NAME%", "John Smith");
		parameters.put("%USER_EMAIL%", "donor@test.com");
		parameters.put("%LANDEVICE_NAME%", "Device1");
		parameters.put("%SHARE_EMAIL%", "recipient@test.com");
		EasyMock.expect(emailNotificationService.sendEmail("recipient@test.com", EmailCode.UNSHARE_DEVICE_CAMERA, "en", parameters, null)).andReturn(false);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.FAILED_EMAILPROBLEM, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * No-account removal whose save returns null: ERROR, with no class, language or email calls
	 * recorded.
	 */
	@Test
	public void tesUnshareLanDeviceForNoneExistingAccountByOwnerUpdateFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		/** TEST CASE
		 *  - update of email share list failed
		 */

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(32);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, null));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate share removal
		EasyMock.expect(deviceEntity.removeShare("recipient@test.com")).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(null);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.ERROR, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * No entry carries the address, so the result is FAILED_DEVICENOTSHARED without a removal or
	 * save.
	 */
	@Test
	public void tesUnshareLanDeviceForNoneExistingAccountByOwnerDeviceNotShared() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(33);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// mock shareholder
		UserEntity recipientUser = null;
		EasyMock.expect(userDAO.findUserByEmailAddress("recipient@test.com")).andReturn(recipientUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.FAILED_DEVICENOTSHARED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * For the owner, a blank address fails only after the device, the current user and the owner
	 * have been read, so the address is checked inside the owner branch. A single space counts as
	 * undefined, not just null or empty, and no recipient lookup is recorded.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerEmailBlank() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(34);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		// The owner read is verified, so returning before it would fail verifyAll.
		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, " ");
		assertEquals(UnshareDeviceStatus.FAILED_EMAILUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * A null address from the owner gives the same FAILED_EMAILUNDEFINED at the same point as a
	 * blank one.
	 */
	@Test
	public void tesUnshareLanDeviceForExistingAccountByOwnerEmailNull() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock current user
		UserEntity donorUser = createUserMock(35);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(donorUser);

		EasyMock.expect(deviceEntity.getUser()).andReturn(donorUser);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, null);
		assertEquals(UnshareDeviceStatus.FAILED_EMAILUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * A shareholder who is not the owner removes their own share. The address argument is null and
	 * unused, no recipient lookup is recorded, the share is found through the current user,
	 * removed by entity and saved. No email is recorded, so none may be sent on this path.
	 */
	@Test
	/**
	 * Scenario:
	 * Shareholder removed the share for the device
	 */
	public void testUnshareLanDeviceForExistingAccountByShareholderSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock shareholder
		UserEntity recipientUser = createUserMock(36);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(recipientUser);

		// mock owner
		EasyMock.expect(deviceEntity.getUser()).andReturn(new UserEntity(2));

		// The owner returned above is a separate real entity, so the current user is not the owner
		// and the shareholder branch applies.
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		// Bound to the current user's mock, id 36, which is how the shareholder's own share is
		// found.
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, recipientUser));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate unshare 
		EasyMock.expect(deviceEntity.removeShare(recipientUser)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(deviceEntity);

		PowerMock.replayAll();

		// test
		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, null);
		// A null address is accepted on the shareholder branch, whereas on the owner branch it
		// gives FAILED_EMAILUNDEFINED.
		assertEquals(UnshareDeviceStatus.SUCCESS, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Shareholder removal whose save returns null: ERROR, again with no email recorded.
	 */
	@Test
	/**
	 * Scenario:
	 * Shareholder removed the share for the device
	 * Update fails
	 */
	public void testUnshareLanDeviceForExistingAccountByShareholderUpdateFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock shareholder
		UserEntity recipientUser = createUserMock(37);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(recipientUser);

		// mock owner
		EasyMock.expect(deviceEntity.getUser()).andReturn(new UserEntity(2));

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(1, "recipient@test.com", deviceEntity, recipientUser));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// simulate unshare 
		EasyMock.expect(deviceEntity.removeShare(recipientUser)).andReturn(true);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(deviceEntity)).andReturn(null);

		PowerMock.replayAll();

		// test
		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, null);
		assertEquals(UnshareDeviceStatus.ERROR, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * The current user holds none of the shares, so the result is FAILED_DEVICENOTSHARED with no
	 * removal or save.
	 */
	@Test
	/**
	 * Scenario:
	 * Shareholder tries to remove the share for the device which is not lent
	 */
	public void testUnshareLanDeviceForExistingAccountByShareholderDeviceNotShared() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(deviceEntity);

		// mock shareholder
		UserEntity recipientUser = createUserMock(38);
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(recipientUser);

		// mock owner
		EasyMock.expect(deviceEntity.getUser()).andReturn(new UserEntity(2));

		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		shares.add(new ShareEntity(0, "recipient0@test.com", deviceEntity, user1));
		shares.add(new ShareEntity(2, "recipient1@test.com", deviceEntity, null));
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		PowerMock.replayAll();

		// test
		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, null);
		assertEquals(UnshareDeviceStatus.FAILED_DEVICENOTSHARED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * findLanDeviceById returns null, which must give FAILED_DEVICENOTFOUND before the current
	 * user is fetched; getCurrentUser is not recorded.
	 */
	@Test
	public void testUnshareLanDeviceDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(1, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.FAILED_DEVICENOTFOUND, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * A null device id is rejected before any lookup, including the device fetch.
	 */
	@Test
	public void testUnshareLanDeviceUndeviceDeviceId() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		PowerMock.replayAll();

		UnshareDeviceResponse response = lanDeviceService.unshareLanDevice(null, "recipient@test.com");
		assertEquals(UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED, response.status);

		PowerMock.verifyAll();
	}

	/**
	 * Lists a device's shares. The device is found with the current user's numeric id, 3 for
	 * device 214, and each share becomes a DeviceShare of email, user id and name, in the order of
	 * the share set.
	 */
	@Test
	public void testGetDeviceSharedWithSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock current user
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(3);

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		// The owner argument comes from getCurrentUserId, not from the UserEntity that share and
		// unshare fetch.
		EasyMock.expect(lanDeviceDAO.findLanDevice(214, 3)).andReturn(deviceEntity);

		// mock device shares
		ShareEntity share1 = createMock(ShareEntity.class);
		ShareEntity share2 = createMock(ShareEntity.class);
		LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
		shares.add(share1);
		shares.add(share2);
		// getShares is recorded twice as two single expectations, so the service must call it
		// exactly twice on this path.
		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		EasyMock.expect(deviceEntity.getShares()).andReturn(shares);

		// mock 1st share
		EasyMock.expect(share1.getUser()).andReturn(null);
		EasyMock.expect(share1.getEmail()).andReturn("share1@test.com");
		// The DeviceShare name comes from the share entry, not from the device.
		EasyMock.expect(share1.getName()).andReturn("camera name");

		DeviceShare deviceShare1 = new DeviceShare("share1@test.com", null, "camera name");

		// mock 2nd share
		UserEntity user2 = createMock(UserEntity.class);
		// A share with a user takes email and id from the user entity; share2.getEmail is never
		// recorded, so reading it would throw.
		EasyMock.expect(share2.getUser()).andReturn(user2);
		EasyMock.expect(user2.getEmail()).andReturn("share2@test.com");
		EasyMock.expect(user2.getId()).andReturn(3);
		EasyMock.expect(share2.getName()).andReturn("camera name 2");

		// Expected entry: the user's address, id 3 and the share's name.
		DeviceShare deviceShare2 = new DeviceShare("share2@test.com", 3, "camera name 2");

		PowerMock.replayAll();

		DeviceSharedWithResponse response = lanDeviceService.getDeviceSharedWith(214);
		// The whole response is compared by equals, so the list order must follow the
		// LinkedHashSet order, share1 then share2.
		DeviceSharedWithResponse expectedResponse = new DeviceSharedWithResponse();
		expectedResponse.status = DeviceSharedWithStatus.SUCCESS;
		expectedResponse.users = new ArrayList<DeviceShare>();
		expectedResponse.users.add(deviceShare1);
		expectedResponse.users.add(deviceShare2);

		assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	/**
	 * getShares returns null, which must give ERROR; it is recorded once, so the service stops
	 * after the first read.
	 */
	@Test
	public void testGetDeviceSharedWithFailure() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock current user
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(3);

		// mock device
		LanDeviceEntity deviceEntity = createMock(LanDeviceEntity.class);
		EasyMock.expect(lanDeviceDAO.findLanDevice(214, 3)).andReturn(deviceEntity);

		// mock device shares
		EasyMock.expect(deviceEntity.getShares()).andReturn(null);

		PowerMock.replayAll();

		DeviceSharedWithResponse response = lanDeviceService.getDeviceSharedWith(214);
		// Only the status is set, so equality needs the service to leave users as a new response
		// has it.
		DeviceSharedWithResponse expectedResponse = new DeviceSharedWithResponse();
		expectedResponse.status = DeviceSharedWithStatus.ERROR;

		assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	/**
	 * The lookup by device id and owner id returns null, giving FAILED_DEVICENOTFOUND and no share
	 * reads.
	 */
	@Test
	public void testGetDeviceSharedWithDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// mock current user
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(3);

		// mock device
		EasyMock.expect(lanDeviceDAO.findLanDevice(214, 3)).andReturn(null);

		PowerMock.replayAll();

		DeviceSharedWithResponse response = lanDeviceService.getDeviceSharedWith(214);
		DeviceSharedWithResponse expectedResponse = new DeviceSharedWithResponse();
		expectedResponse.status = DeviceSharedWithStatus.FAILED_DEVICENOTFOUND;

		assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	/**
	 * A null id is rejected before getCurrentUserId, which is not recorded.
	 */
	@Test
	public void testGetDeviceSharedWithDeviceIdUndevined() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		PowerMock.replayAll();

		DeviceSharedWithResponse response = lanDeviceService.getDeviceSharedWith(null);
		DeviceSharedWithResponse expectedResponse = new DeviceSharedWithResponse();
		expectedResponse.status = DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED;

		assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// a UserEntity mock with its own id: the service compares users by id
	private UserEntity createUserMock(int id) {
		UserEntity user = createMock(UserEntity.class);
		// anyTimes lets the service read the id as often as it needs, including never, so these
		// mocks never fail verifyAll over id reads.
		EasyMock.expect(user.getId()).andReturn(id).anyTimes();
		return user;
	}
}
