/*
 * Tests LanDeviceServiceImpl.removeLanDevice with mocks and cover nine cases: a full removal that
 * also removes a matching web interface and then the gateway client, a failed database save, a
 * client that keeps other devices, client types other than 16, an admin caller, a caller who does
 * not own the device, a device that is already deleted, a device that is not found, and a null id.
 * Each test records the calls it expects on the inherited mocks and on entity mocks it creates
 * itself. It then calls replayAll, runs the service once, compares the returned RemoveResponse by
 * equals and calls verifyAll. Any unrecorded call fails the test, and so does any recorded call
 * that never happens.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.response.SetRegisteredResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse.RemoveStatus;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * PowerMockRunner runs these tests, and PrepareForTest lets PowerMock modify LanDeviceServiceImpl.
 * replayAll and verifyAll then act on the mocks made with PowerMock's createMock, such as the
 * entity mocks built in each test.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ LanDeviceServiceImpl.class })
public class LanDeviceServiceImplRemoveLanDeviceTests extends LanDeviceServiceInternal {
	
	// Covers the full cascade: the device is removed, then its matching web interface on the same
	// gateway client, then the client itself once none of the user's non-deleted devices remain on
	// it.
	@Test
	public void testRemoveLanDeviceSuccessfully() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final String deviceMac = "testDeviceMac";
		// The same id 2 is used for the device owner and for the current user, so the ownership
		// check passes.
		final Integer userId = 2;
	
		// Calling a void method on a mock before replayAll records an expectation of exactly one
		// call, so verifyAll fails if the service skips the session check.
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			// false means the device is still live, so the removal goes ahead; the AlreadyDeleted
			// test covers true.
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(false);
				UserEntity user = createMock(UserEntity.class);
				expect(device.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(authUtils.getCurrentUserId()).andReturn(userId);
				
				// END CHECK RIGHTS
			device.setDeleted(true);
			Date now = new Date();
				// The same Date instance is returned for every getCurrentDate call, so the
				// setDeletedDate(now) expectations match by equality for both the device and
				// webDevice3.
				expect(systemSupport.getCurrentDate()).andReturn(now);
			device.setDeletedDate(now);
			Set<EventEntity> deviceEvents = new HashSet<>();
			EventEntity deviceEvent1 = createMock(EventEntity.class);
			deviceEvents.add(deviceEvent1);
			EventEntity deviceEvent2 = createMock(EventEntity.class);
			deviceEvents.add(deviceEvent2);
			// Both events of the removed device must be flagged deleted; each void setter recorded
			// here is an expectation that verifyAll checks.
			expect(device.getEvents()).andReturn(deviceEvents);
			deviceEvent1.setDeleted(true);
			deviceEvent2.setDeleted(true);
			GatewayClientEntity client = createMock(GatewayClientEntity.class);
			expect(device.getGatewayClient()).andReturn(client);
			Integer clientId = 3;
			// Client id 3 is used to look up other devices on the same gateway client. Repeated
			// expectations add up, so getGatewayClientId is expected four times in this test.
			expect(client.getGatewayClientId()).andReturn(clientId);
			
			List<LanDeviceEntity> webDevices = new ArrayList<>();
			LanDeviceEntity webDevice1 = createMock(LanDeviceEntity.class);
			webDevices.add(webDevice1);
			LanDeviceEntity webDevice2 = createMock(LanDeviceEntity.class);
			webDevices.add(webDevice2);
			LanDeviceEntity webDevice3 = createMock(LanDeviceEntity.class);
			webDevices.add(webDevice3);
			LanDeviceEntity webDevice4 = createMock(LanDeviceEntity.class);
			// webDevice4 has no expectations, so any call on it fails the test; the scan must stop
			// once webDevice3 has been handled.
			webDevices.add(webDevice4);
			
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices);
			expect(device.getMac()).andReturn(deviceMac);
			// webDevice1's MAC differs from deviceMac, so it is passed over without its
			// description being read.
			expect(webDevice1.getMac()).andReturn("webDevice1Mac");
			
			// Each comparison reads device.getMac() again. EasyMock adds repeated expectations
			// together, so device.getMac() is expected four times in all, counting the read for
			// the final event log entry.
			expect(device.getMac()).andReturn(deviceMac);
			expect(webDevice2.getMac()).andReturn(deviceMac);
			DeviceDescEntity webDeviceDesc2 = createMock(DeviceDescEntity.class);
			expect(webDevice2.getDeviceDesc()).andReturn(webDeviceDesc2);
			// The MAC matches but the class is "camera", so webDevice2 is not removed.
			expect(webDeviceDesc2.getClassDevice()).andReturn("camera");
			
			expect(device.getMac()).andReturn(deviceMac);
			expect(webDevice3.getMac()).andReturn(deviceMac);
			DeviceDescEntity webDeviceDesc3 = createMock(DeviceDescEntity.class);
			expect(webDevice3.getDeviceDesc()).andReturn(webDeviceDesc3);
			// A matching MAC together with class "webinterface" is the only combination that sends
			// webDevice3 through the same removal steps as the device.
			expect(webDeviceDesc3.getClassDevice()).andReturn("webinterface");
			
			// webDevice3 is removed the same way as the device: it is flagged deleted, its deleted
			// date is set from the current date and both of its events are flagged deleted.
			webDevice3.setDeleted(true);
				expect(systemSupport.getCurrentDate()).andReturn(now);
			webDevice3.setDeletedDate(now);
			Set<EventEntity> webEvents = new HashSet<>();
			EventEntity webEvent1 = createMock(EventEntity.class);
			webEvents.add(webEvent1);
			EventEntity webEvent2 = createMock(EventEntity.class);
			webEvents.add(webEvent2);
			expect(webDevice3.getEvents()).andReturn(webEvents);
			webEvent1.setDeleted(true);
			webEvent2.setDeleted(true);
			
			expect(webDevice3.getGatewayClient()).andReturn(client);
			expect(client.getGatewayClientId()).andReturn(clientId);
			List<LanDeviceEntity> webDevices2 = new ArrayList<>();
			// The lookup for webDevice3's own client returns an empty list, so the cascade goes no
			// deeper.
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices2);
			// Device type 16 makes the service count the user's non-deleted devices on the client
			// before deciding whether to remove the client.
			expect(client.getDeviceType()).andReturn(16);
				expect(client.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(client.getGatewayClientId()).andReturn(clientId);
				// A count of 1 here keeps the client, so removing webDevice3 triggers no client
				// update and no setRegistered call.
				expect(lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, clientId)).andReturn(1L);
				expect(lanDeviceDAO.updateLanDevice(webDevice3)).andReturn(webDevice3);
			String webDevice3Mac = "testWebDevice3Mac";
			expect(webDevice3.getMac()).andReturn(webDevice3Mac);
			String webDevice3IpAddress = "testWebDevice3IpAddress";
			expect(webDevice3.getIpAddress()).andReturn(webDevice3IpAddress);
			
				// The web interface removal writes its own OK entry with its own MAC and IP,
				// separate from the outer device's entry.
				eventlogService.registerEventlog(LDEventType.DELETE, webDevice3Mac, webDevice3IpAddress, RemoveStatus.OK.name(), null);
			
			
			expect(client.getDeviceType()).andReturn(16);
				expect(client.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(client.getGatewayClientId()).andReturn(clientId);
				// For the outer device the count is 0, so no non-deleted device of user 2 is left
				// on client 3 and the client is removed.
				expect(lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, clientId)).andReturn(0L);
			// The client is flagged deleted, saved through the transactional update and then
			// reported unregistered through connector.setRegistered(clientMac, false).
			client.setDeleted(true);			
				expect(gatewayClientDAO.updateGatewayClientWithTransaction(client)).andReturn(client);
				
				String clientMac = "testClientMac";
				expect(client.getMac()).andReturn(clientMac);
				SetRegisteredResponse response = createMock(SetRegisteredResponse.class);
					expect(connector.setRegistered(clientMac, false)).andReturn(response);
				
				// Returning the same device from updateLanDevice marks a successful save, which
				// leads to status OK.
				expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);
			expect(device.getMac()).andReturn(deviceMac);
			String deviceIpAddress = "testDeviceIpAddress";
			expect(device.getIpAddress()).andReturn(deviceIpAddress);
			
				// A successful removal is logged with status OK and a null message.
				eventlogService.registerEventlog(LDEventType.DELETE, deviceMac, deviceIpAddress, RemoveStatus.OK.name(), null);
				
			
		
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.OK);
		// RemoveResponse is compared by equals, and only the status differs between the expected
		// values in these tests.
		assertEquals(expected, actual);

		// Fails if any recorded call did not happen the recorded number of times.
		verifyAll();
	}
	
	// The device save returns null, so the removal ends with ERROR even though the earlier steps
	// succeed.
	@Test
	public void testRemoveLanDeviceFailureUpdateDevice() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final String deviceMac = "testDeviceMac";
		final Integer userId = 2;
	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(false);
				UserEntity user = createMock(UserEntity.class);
				expect(device.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(authUtils.getCurrentUserId()).andReturn(userId);
				
				// END CHECK RIGHTS
			device.setDeleted(true);
			Date now = new Date();
				expect(systemSupport.getCurrentDate()).andReturn(now);
			device.setDeletedDate(now);
			Set<EventEntity> events = new HashSet<>();
			EventEntity event1 = createMock(EventEntity.class);
			events.add(event1);
			EventEntity event2 = createMock(EventEntity.class);
			events.add(event2);
			expect(device.getEvents()).andReturn(events);
			event1.setDeleted(true);
			event2.setDeleted(true);
			GatewayClientEntity client = createMock(GatewayClientEntity.class);
			expect(device.getGatewayClient()).andReturn(client);
			Integer clientId = 3;
			expect(client.getGatewayClientId()).andReturn(clientId);
			
			List<LanDeviceEntity> webDevices = new ArrayList<>();
			// An empty list leaves no web interface candidates, so nothing besides the device
			// itself is removed.
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices);
			
			expect(client.getDeviceType()).andReturn(16);
				expect(client.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(client.getGatewayClientId()).andReturn(clientId);
				expect(lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, clientId)).andReturn(0L);
			// The client is still flagged deleted, saved and unregistered before the device save
			// fails, and the test requires these steps even though the result is ERROR.
			client.setDeleted(true);
				expect(gatewayClientDAO.updateGatewayClientWithTransaction(client)).andReturn(client);
				
				String clientMac = "testClientMac";
				expect(client.getMac()).andReturn(clientMac);
				SetRegisteredResponse response = createMock(SetRegisteredResponse.class);
					expect(connector.setRegistered(clientMac, false)).andReturn(response);
				
				// fail update device:
				expect(lanDeviceDAO.updateLanDevice(device)).andReturn(null);
			// After updateLanDevice returns null, the MAC and IP are still read for the event log
			// entry.
			expect(device.getMac()).andReturn(deviceMac);
			String deviceIpAddress = "testDeviceIpAddress";
			expect(device.getIpAddress()).andReturn(deviceIpAddress);
			
				// The ERROR entry carries a fixed message about the failed database update.
				eventlogService.registerEventlog(LDEventType.DELETE, deviceMac, deviceIpAddress, RemoveStatus.ERROR.name(), "Lan device has not been updated in database.");
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.ERROR);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// Another non-deleted device remains on the client, so the client must be kept.
	@Test
	public void testRemoveLanDeviceThereAreAnotherDeviceAssignedToClient() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final String deviceMac = "testDeviceMac";
		final Integer userId = 2;
	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(false);
				UserEntity user = createMock(UserEntity.class);
				expect(device.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(authUtils.getCurrentUserId()).andReturn(userId);
				
				// END CHECK RIGHTS
			device.setDeleted(true);
			Date now = new Date();
				expect(systemSupport.getCurrentDate()).andReturn(now);
			device.setDeletedDate(now);
			Set<EventEntity> events = new HashSet<>();
			EventEntity event1 = createMock(EventEntity.class);
			events.add(event1);
			EventEntity event2 = createMock(EventEntity.class);
			events.add(event2);
			expect(device.getEvents()).andReturn(events);
			event1.setDeleted(true);
			event2.setDeleted(true);
			GatewayClientEntity client = createMock(GatewayClientEntity.class);
			expect(device.getGatewayClient()).andReturn(client);
			Integer clientId = 3;
			expect(client.getGatewayClientId()).andReturn(clientId);
			
			List<LanDeviceEntity> webDevices = new ArrayList<>();
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices);
			
			expect(client.getDeviceType()).andReturn(16);
				expect(client.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(client.getGatewayClientId()).andReturn(clientId);
				// there are other devices assigned to client:
				expect(lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, clientId)).andReturn(1L);
			
				// Only the device is saved. No gatewayClientDAO or connector call is recorded, so
				// removing the client here would fail the test.
				expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);	
				expect(device.getMac()).andReturn(deviceMac);
				String deviceIpAddress = "testDeviceIpAddress";
			expect(device.getIpAddress()).andReturn(deviceIpAddress);
			
				eventlogService.registerEventlog(LDEventType.DELETE, deviceMac, deviceIpAddress, RemoveStatus.OK.name(), null);
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.OK);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// A client type of 0 skips the client check entirely.
	@Test
	public void testRemoveLanDeviceClientTypeNot16() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final String deviceMac = "testDeviceMac";
		final Integer userId = 2;
	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(false);
				UserEntity user = createMock(UserEntity.class);
				expect(device.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				expect(authUtils.getCurrentUserId()).andReturn(userId);
				
				// END CHECK RIGHTS
			device.setDeleted(true);
			Date now = new Date();
				expect(systemSupport.getCurrentDate()).andReturn(now);
			device.setDeletedDate(now);
			Set<EventEntity> events = new HashSet<>();
			EventEntity event1 = createMock(EventEntity.class);
			events.add(event1);
			EventEntity event2 = createMock(EventEntity.class);
			events.add(event2);
			expect(device.getEvents()).andReturn(events);
			event1.setDeleted(true);
			event2.setDeleted(true);
			GatewayClientEntity client = createMock(GatewayClientEntity.class);
			expect(device.getGatewayClient()).andReturn(client);
			Integer clientId = 3;
			expect(client.getGatewayClientId()).andReturn(clientId);
			
			List<LanDeviceEntity> webDevices = new ArrayList<>();
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices);
			
			// With type 0 the service must not read the client's user or count devices; only the
			// device save and the log entry follow.
			expect(client.getDeviceType()).andReturn(0);
			
			// ONLY DELETE DEVICE:
				expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);	
				expect(device.getMac()).andReturn(deviceMac);
				String deviceIpAddress = "testDeviceIpAddress";
			expect(device.getIpAddress()).andReturn(deviceIpAddress);
			
				eventlogService.registerEventlog(LDEventType.DELETE, deviceMac, deviceIpAddress, RemoveStatus.OK.name(), null);
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.OK);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// An admin caller may remove the device without any ownership check.
	@Test
	public void testRemoveLanDeviceAsAdmin() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final String deviceMac = "testDeviceMac";
	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(true);
				// END CHECK RIGHTS
			device.setDeleted(true);
			// Because hasRole(ADMIN) returned true, neither device.getUser() nor getCurrentUserId
			// is recorded, and any such read fails the test.
			Date now = new Date();
				expect(systemSupport.getCurrentDate()).andReturn(now);
			device.setDeletedDate(now);
			Set<EventEntity> events = new HashSet<>();
			EventEntity event1 = createMock(EventEntity.class);
			events.add(event1);
			EventEntity event2 = createMock(EventEntity.class);
			events.add(event2);
			expect(device.getEvents()).andReturn(events);
			event1.setDeleted(true);
			event2.setDeleted(true);
			GatewayClientEntity client = createMock(GatewayClientEntity.class);
			expect(device.getGatewayClient()).andReturn(client);
			Integer clientId = 3;
			expect(client.getGatewayClientId()).andReturn(clientId);
			
			List<LanDeviceEntity> webDevices = new ArrayList<>();
			expect(lanDeviceDAO.findLanDevicesByGatewacClientId(clientId, false)).andReturn(webDevices);
			
			// Type 1 also differs from 16, so the client is left alone as in the type 0 test.
			expect(client.getDeviceType()).andReturn(1);
			
			// ONLY DELETE DEVICE:
				expect(lanDeviceDAO.updateLanDevice(device)).andReturn(device);	
				expect(device.getMac()).andReturn(deviceMac);
				String deviceIpAddress = "testDeviceIpAddress";
			expect(device.getIpAddress()).andReturn(deviceIpAddress);
			
				eventlogService.registerEventlog(LDEventType.DELETE, deviceMac, deviceIpAddress, RemoveStatus.OK.name(), null);
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.OK);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// A non-admin caller who does not own the device gets FAILED.
	@Test
	public void testRemoveLanDeviceUserHasNoRightToRemove() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;
		final Integer userId = 2;
	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			expect(device.getDeleted()).andReturn(false);
				// CHECK CALLER RIGHTS
				expect(authUtils.hasRole(AuthenticationUtils.Role.ADMIN)).andReturn(false);
				UserEntity user = createMock(UserEntity.class);
				expect(device.getUser()).andReturn(user);
				expect(user.getId()).andReturn(userId);
				// The current user 123 differs from the owner 2. times(2) is needed because the id
				// is read once for the comparison and once more for the message, which ends with
				// userId=123.
				expect(authUtils.getCurrentUserId()).andReturn(123).times(2);
				// END CHECK RIGHTS
				
				eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveStatus.FAILED.name(), "Device with lanDeviceId=1 does not belong to user with userId=123.");

		// No setDeleted, date or DAO update is recorded, so any change to the device after the
		// failed rights check would fail the test.
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.FAILED);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// A device that is already deleted is treated like a missing one.
	@Test
	public void testRemoveLanDeviceAlreadyDeleted() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;

	
		authUtils.ensureLoggedIn();
			LanDeviceEntity device = createMock(LanDeviceEntity.class);
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(device);
			// true stops the removal before the rights check, and the log message is the same one
			// used when no device is found.
			expect(device.getDeleted()).andReturn(true);
			
				eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveStatus.FAILED.name(), "Not found device with lanDeviceId=1 or device is deleted.");
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.FAILED);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	@Test
	public void testRemoveLanDeviceNotFound() throws InvalidSessionException {
		// given:
		final Integer deviceId = 1;

	
		authUtils.ensureLoggedIn();
			// A null lookup result ends the removal before getDeleted is read, with the same
			// FAILED message as for a deleted device.
			expect(lanDeviceDAO.findLanDeviceById(deviceId)).andReturn(null);
				eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveStatus.FAILED.name(), "Not found device with lanDeviceId=1 or device is deleted.");
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.FAILED);
		assertEquals(expected, actual);

		verifyAll();
	}
	
	// A null id must give FAILED.
	@Test
	public void testRemoveLanDeviceNoDeviceId() throws InvalidSessionException {
		// given:
		final Integer deviceId = null;
	
		// Only the session check is recorded, so a null id must give FAILED without a DAO lookup
		// or an event log entry; any such call on the mocks fails the test.
		authUtils.ensureLoggedIn();
		replayAll();
		
		// when:
		RemoveResponse actual = lanDeviceService.removeLanDevice(deviceId);
		
		// then:
		RemoveResponse expected = new RemoveResponse(RemoveStatus.FAILED);
		assertEquals(expected, actual);

		verifyAll();
	}
}
