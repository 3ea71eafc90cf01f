/*
 * Unit tests for GatewayClientServiceImpl built on EasyMock's record, replay and verify cycle
 * under PowerMockRunner. Each test first records the calls it expects on the collaborators
 * inherited from GatewayClientServiceInternal (authUtils, gatewayClientDAO,
 * gatewayDeviceConnection, activationCodeHandler and eventlogService), together with their canned
 * results. It then calls PowerMock.replayAll, invokes one service method, and compares the result
 * with a hand-built expected object. PowerMock.verifyAll checks that every recorded call happened
 * the recorded number of times. The PrepareForTest list lets PowerMock intercept constructors such
 * as new Date() inside the service, so results that hold timestamps become predictable.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

// Tests for finding, activating, checking the status of and removing gateway clients,
// along with small comparison and builder helpers.
@RunWith(PowerMockRunner.class)
@PrepareForTest({ GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class,
		GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class,
		GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class })
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

	// Builds three MAC-keyed entities owned by user 1, where the device lookup finds the first and
	// third but not the second. The service is expected to merge each entity with its live device.
	// A found device yields CONNECTED plus that device's public IP, and a null lookup yields
	// DISCONNECTED with no IP.
	@Test
	public void testFindAllGatewayClients() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		List<GatewayClientEntity> foundClientEntities = new ArrayList<GatewayClientEntity>();
		
		Date activationDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 3, 25, 8, 44, 0);
		GatewayClientEntity clientEntity1 = TestDataUtils.prepareGatewaClientEntity(1, "01:00:00:00:04:05", "01:00:00:00:04:05", "01:00:00:00:04:05", activationDate, false);
		foundClientEntities.add(clientEntity1);
		Date connectedDate1 = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 11, 58, 20);
		GatewayDevice gatewayDevice1 = buildGatewayDevice("01:00:00:00:04:05", "192.168.21.101", connectedDate1);
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:05")).andReturn(gatewayDevice1);
		
		GatewayClientEntity clientEntity2 = TestDataUtils.prepareGatewaClientEntity(2, "01:00:00:00:04:06", "01:00:00:00:04:06", "01:00:00:00:04:06", activationDate, false);
		// A null result from findById is the case that must produce DISCONNECTED for client 2.
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:06")).andReturn(null);
		foundClientEntities.add(clientEntity2);

		GatewayClientEntity clientEntity3 = TestDataUtils.prepareGatewaClientEntity(3, "01:00:00:00:04:07", "01:00:00:00:04:07", "01:00:00:00:04:07", activationDate, false);
		Date connectedDate3 = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 1, 19);
		GatewayDevice gatewayDevice3 = buildGatewayDevice("01:00:00:00:04:07", "192.168.21.103", connectedDate3);
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:07")).andReturn(gatewayDevice3);
		foundClientEntities.add(clientEntity3);
	
		// The DAO returns the three entities in the order 1, 2, 3, and the expected list is built
		// in that same order.
		EasyMock.expect(gatewayClientDAO.findGatewayClientsWithCorrectDevicesByUserId(1)).andReturn(foundClientEntities);
		List<GatewayClient> expectedClients = new ArrayList<GatewayClient>();
		// expected 1
		GatewayClient client = TestDataUtils.prepareGatewaClient(1, "01:00:00:00:04:05", "01:00:00:00:04:05", "01:00:00:00:04:05", activationDate, false);
		client.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		client.setPublicIpAddress("192.168.21.101");
		expectedClients.add(client);
		
		
		// expected 2
		client = TestDataUtils.prepareGatewaClient(2, "01:00:00:00:04:06", "01:00:00:00:04:06", "01:00:00:00:04:06", activationDate, false);
		client.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		expectedClients.add(client);

		// expected 3
		client = TestDataUtils.prepareGatewaClient(3, "01:00:00:00:04:07", "01:00:00:00:04:07", "01:00:00:00:04:07", activationDate, false);
		client.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		client.setPublicIpAddress("192.168.21.103");
		expectedClients.add(client);
		
		PowerMock.replayAll();
		List<GatewayClient> response = gatewayClientService.getGatewayClients();
		// List equality is order-sensitive, so the service must keep the DAO's order and rely on
		// GatewayClient.equals for each element.
		Assert.assertEquals(expectedClients, response);
		PowerMock.verifyAll();
	}
	
	// Creates a connected-device stub with device type 0 and a fixed local IP. Only the MAC,
	// public IP and connected date vary between tests.
	private GatewayDevice buildGatewayDevice(String mac, String publicIpAddress, Date connectedDate) {
		GatewayDevice gd = new GatewayDevice(mac, publicIpAddress, "localIpAddress");
		gd.setDeviceType(0);
		gd.setConnectedDate(connectedDate);
		return gd;
	}

	// Sends two unknown codes in sequence to check that failed attempts are counted in stored
	// session data and that each attempt returns INCORRECTCODE.
	@Test
	public void testActivateGCInvalidCode() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		// ensureLoggedIn is recorded twice, once for each activation attempt.
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(activationCodeHandler.getMacAddress("123")).andReturn(null);
		// The counter reads are recorded as null for the first attempt and as 1 for the second.
		// The service is therefore expected to store 1 after "123" and 2 after "1234",
		// incrementing a missing counter as if it started from 0.
		EasyMock.expect(authUtils.getStoredData("unsuccessful_attempt_count")).andReturn(null);
		EasyMock.expectLastCall().times(2);
		authUtils.storeData("unsuccessful_attempt_count", 1);
		EasyMock.expect(activationCodeHandler.getMacAddress("1234")).andReturn(null);
		EasyMock.expect(authUtils.getStoredData("unsuccessful_attempt_count")).andReturn(1);
		EasyMock.expectLastCall().times(2);

		authUtils.storeData("unsuccessful_attempt_count", 2);
		// Recorded twice with a null MAC and IP, because no MAC could be resolved from either
		// code.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, null, null, "INCORRECTCODE",null);
		EasyMock.expectLastCall().times(2);
		PowerMock.replayAll();
		ActivateGcResponse response1 = gatewayClientService.activeteGatewaClient("123");
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.INCORRECTCODE);
		Assert.assertEquals(expectedResponse, response1);
		ActivateGcResponse response2 = gatewayClientService.activeteGatewaClient("1234");
		Assert.assertEquals(expectedResponse, response2);

		PowerMock.verifyAll();
	}

	@Test
	public void testActiveteGcAlreadyActivated() throws InvalidSessionException {
		Date connectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 15, 4);
		Date disconnectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 18, 4);
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("bef7-s6gr-xnew")).andReturn("00:1A:B6:00:0B:B5");
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		foundGatewayClient.setConnectedDate(connectedDate);
		foundGatewayClient.setDisconnectedDate(disconnectedDate);
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		clients.add(foundGatewayClient);
		EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:1A:B6:00:0B:B5")).andReturn(clients);
		// The event log entry carries the MAC but a null IP for this outcome.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:1A:B6:00:0B:B5", null, "ALREADYACTIVATED", null);
		GatewayDevice gatewayDevice = buildGatewayDevice("00:1A:B6:00:0B:B5", "192.168.21.121", connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(gatewayDevice);
		PowerMock.replayAll();
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("bef7-s6gr-xnew");
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		gatewayClient.setPublicIpAddress("192.168.21.121");
		gatewayClient.setConnectedDate(connectedDate);
		gatewayClient.setDisconnectedDate(disconnectedDate);
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ALREADYACTIVATED, gatewayClient);
		// Verification runs before the equality assert here, so a missing or extra mock call is
		// reported first.
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testActiveteGcNotConnected() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("aabs-d8tH-Akex")).andReturn("00:02:D1:F9:D9:A2");
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:02:D1:F9:D9:A2")).andReturn(clients);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:F9:D9:A2")).andReturn(null);
		
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:02:D1:F9:D9:A2",null, "NOTCONNECTED",null);
		PowerMock.replayAll();
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("aabs-d8tH-Akex");
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.NOTCONNECTED, null);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);

	}

	@Test
	public void testGetGatewayClientStatusSuccessful() throws InvalidSessionException {
		Date connectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 15, 4);
		Date disconnectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 18, 4);
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		foundGatewayClient.setConnectedDate(connectedDate);
		foundGatewayClient.setDisconnectedDate(disconnectedDate);
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		// The lookup is recorded with the flag false, whereas the removal test records it with
		// true.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(foundGatewayClient);
		GatewayDevice gatewayDevice = buildGatewayDevice("00:1A:B6:00:0B:B5", "192.168.21.121", connectedDate);
		// times(2) means getGatewayClientStatus must call findById for this MAC exactly twice, and
		// verifyAll fails on any other count.
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(gatewayDevice).times(2);
		PowerMock.replayAll();
		GCStatusResponse response = gatewayClientService.getGatewayClientStatus(1);
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		gatewayClient.setPublicIpAddress("192.168.21.121");
		gatewayClient.setConnectedDate(connectedDate);
		gatewayClient.setDisconnectedDate(disconnectedDate);
		GCStatusResponse expectedResponse = new GCStatusResponse(GCStatusResponse.GCStatus.OK, gatewayClient);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testGetGatewayClientStatusFailed() throws InvalidSessionException {
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(foundGatewayClient);
		// Both device lookups return null, so the expected result is NOTCONNECTED wrapping a
		// DISCONNECTED client with no IP or dates set.
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		PowerMock.replayAll();
		GCStatusResponse response = gatewayClientService.getGatewayClientStatus(1);
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		GCStatusResponse expectedResponse = new GCStatusResponse(GCStatusResponse.GCStatus.NOTCONNECTED, gatewayClient);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testActiveGcSuccess() throws Exception {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("aabs-d8tH-Akex")).andReturn("00:02:D1:F9:D9:A2");
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress("00:02:D1:F9:D9:A2")).andReturn(clients);
		Date connectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 26, 12, 25, 51);
		// The trailing 16 matches the device type 16 expected on the entity passed to
		// saveGatewayClient.
		GatewayDevice gatewayDevice = new GatewayDevice("00:02:D1:F9:D9:A2", "ipAddress", "localIpAddress", 0, 0, 0, 16);
		gatewayDevice.setConnectedDate(connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:F9:D9:A2")).andReturn(gatewayDevice).times(2);
	
		Date acitvationDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 26, 10, 11, 23);
		GatewayClientEntity newGatewayClient = new GatewayClientEntity();
		// The id is null because the entity has not been saved yet. The DAO's returned copy
		// carries id 1.
		newGatewayClient.setGatewayClientId(null);
		newGatewayClient.setSerialNumber("00:02:D1:F9:D9:A2");
		newGatewayClient.setMac("00:02:D1:F9:D9:A2");
		newGatewayClient.setName("00:02:D1:F9:D9:A2");
		newGatewayClient.setDeleted(false);
		newGatewayClient.setActivationDate(acitvationDate);
		// The user must equal the one returned by getCurrentUser, because the save call is matched
		// by equals on the whole entity.
		newGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		newGatewayClient.setDeviceType(16);
		
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
		
		GatewayClientEntity savedGatewayClient = new GatewayClientEntity();

		savedGatewayClient.setGatewayClientId(1);
		savedGatewayClient.setSerialNumber("00:02:D1:F9:D9:A2");
		savedGatewayClient.setMac("00:02:D1:F9:D9:A2");
		savedGatewayClient.setName("00:02:D1:F9:D9:A2");
		savedGatewayClient.setDeleted(false);
		savedGatewayClient.setActivationDate(new Date());
		savedGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		savedGatewayClient.setDeviceType(16);
		// Makes the service's new Date() return the fixed activationDate, so the entity built
		// inside the service equals newGatewayClient at the save call.
		PowerMock.expectNew(Date.class).andReturn(acitvationDate);
		EasyMock.expect(gatewayClientDAO.saveGatewayClient(newGatewayClient)).andReturn(savedGatewayClient);

		// The IP logged is the device's public IP, "ipAddress", taken from the device stub above.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:02:D1:F9:D9:A2", "ipAddress", "SUCCESS",null);
		PowerMock.replayAll();
	
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("aabs-d8tH-Akex");
		GatewayClient client = new GatewayClient();
		client.setGatewayClientId(1);
		client.setMac("00:02:D1:F9:D9:A2");
		client.setName("00:02:D1:F9:D9:A2");
		client.setSerialNumber("00:02:D1:F9:D9:A2");
		client.setActivationDate(acitvationDate);
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.SUCCESS, client);
		PowerMock.verifyAll();
		// Only status, name and serial number are compared, not the whole response.
		Assert.assertTrue(equalsActivateGcResponse(expectedResponse,response));
	}
	
	// Null-safe comparison of two activation responses. Identical references match, a single null
	// fails, the statuses must be equal or both null, and the clients are then compared with
	// equalsGcResponse. For example, two SUCCESS responses whose clients differ only in activation
	// date or id still match.
	private boolean equalsActivateGcResponse(ActivateGcResponse resp1, ActivateGcResponse resp2) {
		if (resp1==resp2 )
			return true;
		if (resp1== null || resp2== null)
			return false;
		if (resp1.status == null) {
			if (resp2.status != null)
				return false;
		} else if (!resp1.status.equals(resp2.status))
			return false;
		if (!equalsGcResponse(resp1.gatewayClient,resp2.gatewayClient)) {
			return false;
		}
		return true;
	}
	
	// Treats two clients as equal when their names and serial numbers match, with null-safe
	// handling of each. MAC, id, status, IP and dates are ignored.
	private boolean equalsGcResponse (GatewayClient client1, GatewayClient client2) {
		if (client1==client2)
			return true;
		if (client1== null || client2== null)
			return false;
		if (client1.getName() == null) {
			if (client2.getName() != null)
				return false;
		} else if (!client1.getName().equals(client2.getName()))
			return false;
		if (client1.getSerialNumber() == null) {
			if (client2.getSerialNumber() != null)
				return false;
		} else if (!client1.getSerialNumber().equals(client2.getSerialNumber()))
			return false;

		return true;
	}


	@Test
	public void testRemoveGatewayClient() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		Set<LanDeviceEntity> lanDevices = new HashSet<LanDeviceEntity>();
		lanDevices.add(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		foundGatewayClient.setLanDevices(lanDevices);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, true)).andReturn(foundGatewayClient);
		GatewayClientEntity deletedGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		Set<LanDeviceEntity> deletedLanDevices = new HashSet<LanDeviceEntity>();
		lanDevices.add(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		deletedGatewayClient.setLanDevices(deletedLanDevices);
		deletedGatewayClient.setDeleted(true);
		// Every LAN device of the expected entity is flagged deleted, mirroring what the service
		// must do before calling the update.
		for (LanDeviceEntity device : deletedGatewayClient.getLanDevices()) {
			device.setDeleted(true);
		}
		// The update call is matched by equals, so the entity the service builds must match this
		// deleted copy.
		EasyMock.expect(gatewayClientDAO.updateGatewayClient(deletedGatewayClient)).andReturn(deletedGatewayClient);
		PowerMock.replayAll();
		RemoveResponse response = gatewayClientService.removeGatewayClient(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testGetGCCount() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		// The DAO returns the long 3L, but the assert compares against Integer 3. The service must
		// therefore return the count as an Integer, because a Long never equals an Integer.
		EasyMock.expect(gatewayClientDAO.countGatewayClientsForUserId(1)).andReturn(3L);
		PowerMock.replayAll();
		Assert.assertEquals(Integer.valueOf(3), gatewayClientService.getGCCount());
		PowerMock.verifyAll();
	}

	@Test
	public void testGetGatewayClientBasicInfoFailureInvalidMac() throws InvalidSessionException {
		// The ADMIN role check is recorded three times, once per call. No other collaborator call
		// is recorded for these inputs.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expectLastCall().times(3);
		PowerMock.replayAll();
		// A null MAC, a MAC with a trailing colon, and a MAC whose last group has one digit must
		// each return null with no lookup.
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo(null));
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00:"));
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:0"));
		PowerMock.verifyAll();
	}
}
