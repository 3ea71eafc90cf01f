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

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.ConfigureGCLogsService;
import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.UpnpForwardingService;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse.GatewayClientResponseStatus;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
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

	/*
	 * Unit tests for GatewayClientServiceImpl that drive its public methods against EasyMock and
	 * PowerMock mocks held in inherited fields. Each test follows the same order: record the calls the
	 * service is expected to make, call PowerMock.replayAll, invoke the service once, compare the
	 * result, then call PowerMock.verifyAll to fail on any recorded call that never happened. The send
	 * tests walk its early exits in order: blank MAC, then missing device, then a URL that cannot be
	 * built, then the mapping of each HTTPClientServiceResult.Result value to a response status.
	 * PowerMock stands in for constructors and static calls, so the service hands back the exact mock
	 * instances the tests create.
	 */

	/**
	 * PowerMock rewrites the listed classes so that static calls such as Utils.isBlank and the `new
	 * URL(...)` and `new GatewayClientResponse(...)` calls can be intercepted.
	 * GatewayClientServiceImpl must be listed because it is the class that runs those constructors.
	 */

	@Test
	public void testGetGatewayClientBasicInfoWhenDeviceDisconnected() throws InvalidSessionException
	{
		// Made before replayAll, so this records an expected ADMIN role check that verifyAll later
		// requires the service to have made.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// A null lookup result stands for a gateway that is not currently connected.
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00"))
		.andReturn(null);
		
		// Switches every mock from recording to replay, so an unrecorded call from here on fails
		// the test.
		PowerMock.replayAll();
		
		// Only the status is set, so through GatewayClient.equals the service must leave MAC, IP
		// and date unset for a disconnected device.
		GatewayClient expectedResponse = new GatewayClient();
		expectedResponse.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		
		GatewayClient response = gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00");
		
		Assert.assertEquals(expectedResponse, response);
		
		// Also fails if the service skipped the recorded role check or the findById lookup.
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetGatewayClientBasicInfoWhenDeviceConnected() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String publicIp = "0.0.0.0";
		Date connectedDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 6, 15, 7, 14, 15);
		
		// A real GatewayDevice, not a mock, so the service can read the values set below from its
		// getters without recording those calls.
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setPublicIpAddress(publicIp);
		gatewayDevice.setConnectedDate(connectedDate);
		
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00"))
		.andReturn(gatewayDevice);
		
		PowerMock.replayAll();
		
		// The expected object copies MAC, public IP and connect date from the device and adds
		// CONNECTED.
		GatewayClient expectedResponse = new GatewayClient();
		expectedResponse.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		expectedResponse.setConnectedDate(connectedDate);
		expectedResponse.setPublicIpAddress(publicIp);
		expectedResponse.setMac(mac);
		
		GatewayClient response = gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00");
		
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendSuccecfully() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		// Static call recorded as an expectation; false lets send get past the MAC check, the case
		// that testSendInvalidMac covers with true.
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		// Nothing is recorded on this mock, so any call on it fails the test; send may only check
		// the device for null.
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		// A void call recorded as an expectation. The mock is not strict, so only that the call
		// happens is checked, not its order relative to get.
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
		
		URL url = PowerMock.createMock(URL.class);
		// Intercepts `new URL(rawUrl)` inside the service and returns the mock, so the get
		// expectation below matches on that same instance.
		PowerMock.expectNew(URL.class, rawUrl)
		.andReturn(url);
		
		EasyMock.expect(httpClientService.get(mac, url))
		.andReturn(result);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		// Intercepts the no-argument constructor. EasyMock mocks compare by identity, so the final
		// assertEquals holds only if send returns this very instance.
		PowerMock.expectNew(GatewayClientResponse.class)
		.andReturn(response);
		
		// times(2) makes verifyAll fail if send reads the result fewer times, and replay fail on a
		// third read.
		EasyMock.expect(result.getResult())
		.andReturn(HTTPClientServiceResult.Result.OK)
		.times(2);
		
		// A plain field write on the mock, not a recorded call; it shows the status paired with
		// Result.OK but plays no part in the identity-based assertion.
		response.status = GatewayClientResponse.GatewayClientResponseStatus.OK;
		
		String body = "testBody";
		// Read once on the OK path to fill the response body.
		EasyMock.expect(result.getBodyAsText())
		.andReturn(body);
		
		response.body = body;
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendNoAnswer() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
		
		URL url = PowerMock.createMock(URL.class);
		PowerMock.expectNew(URL.class, rawUrl)
		.andReturn(url);
		
		EasyMock.expect(httpClientService.get(mac, url))
		.andReturn(result);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class)
		.andReturn(response);
		
		// NOANSWER is paired with FAILED_NOANSWER, and no body read is recorded, so send must not
		// call getBodyAsText here.
		EasyMock.expect(result.getResult())
		.andReturn(HTTPClientServiceResult.Result.NOANSWER)
		.times(2);
		
		response.status = GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendNoAccess() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
		
		URL url = PowerMock.createMock(URL.class);
		PowerMock.expectNew(URL.class, rawUrl)
		.andReturn(url);
		
		EasyMock.expect(httpClientService.get(mac, url))
		.andReturn(result);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class)
		.andReturn(response);
		
		// NOACCESS is paired with the same FAILED_NOANSWER status as NOANSWER.
		EasyMock.expect(result.getResult())
		.andReturn(HTTPClientServiceResult.Result.NOACCESS)
		.times(2);
		
		response.status = GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendError() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
		
		URL url = PowerMock.createMock(URL.class);
		PowerMock.expectNew(URL.class, rawUrl)
		.andReturn(url);
		
		EasyMock.expect(httpClientService.get(mac, url))
		.andReturn(result);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class)
		.andReturn(response);
		
		// ERROR keeps the same shape as the other failure results: two reads of the result and no
		// body.
		EasyMock.expect(result.getResult())
		.andReturn(HTTPClientServiceResult.Result.ERROR)
		.times(2);
		
		response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendNullResult() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
		
		URL url = PowerMock.createMock(URL.class);
		PowerMock.expectNew(URL.class, rawUrl)
		.andReturn(url);
		
		EasyMock.expect(httpClientService.get(mac, url))
		.andReturn(result);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class)
		.andReturn(response);
		
		// A null result must still produce a response rather than an exception, with the result
		// read twice as in the other cases.
		EasyMock.expect(result.getResult())
		.andReturn(null)
		.times(2);
		
		response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendMalformedUrl() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(gatewayDevice);
		
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		
		EasyMock.expect(containerserverServiceFactory.getHttpClientService())
		.andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		
		// The URL constructor throws. No get call is recorded, so send must stop before making any
		// request.
		PowerMock.expectNew(URL.class, rawUrl)
		.andThrow(new MalformedURLException());
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		// The failure path uses the one-argument constructor, matched here by its
		// FAILED_MALFORMEDURL argument.
		PowerMock.expectNew(GatewayClientResponse.class, GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL)
		.andReturn(response);
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendDeviceDisconnected() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(false);
		
		// With no device found, nothing is recorded on containerserverServiceFactory, so send must
		// return before asking for an HTTP client.
		EasyMock.expect(gatewayDeviceConnection.findById(mac))
		.andReturn(null);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class, GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED)
		.andReturn(response);
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendInvalidMac() throws Exception
	{
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		String mac = "00:00:00:00:00:00";
		String rawUrl = "http://192.168.1.2/test";
		
		// A blank MAC ends send at once. findById is not recorded, so a lookup here would fail the
		// test.
		EasyMock.expect(Utils.isBlank(mac))
		.andReturn(true);
		
		GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
		PowerMock.expectNew(GatewayClientResponse.class, GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS)
		.andReturn(response);
		
		PowerMock.replayAll();
		
		GatewayClientResponse actualResponse = gatewayClientService.send(mac, rawUrl);
		
		Assert.assertEquals(response, actualResponse);
		
		PowerMock.verifyAll();
	}
	
	// Unlike the tests above, no role check is recorded, so getGatewayClientMACById must run
	// without calling authUtils.
	@Test
	public void testGetGatewayClientMACByIdSuccessfully() throws InvalidSessionException
	{
		Integer clientId = 1;
		String clientMac = "testMac";
		
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		
		// The Integer clientId of 1 matches this expectation through equals. The second argument
		// must be false.
		EasyMock.expect(gatewayClientDAO.findGatewayClientById(1, false)).andReturn(client);
		
		EasyMock.expect(client.getMac())
		.andReturn(clientMac);
		
		PowerMock.replayAll();
		
		// The result comes straight from the entity's getMac, with no transformation.
		String mac = gatewayClientService.getGatewayClientMACById(clientId);
		
		Assert.assertEquals(clientMac, mac);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetGatewayClientMACByIdNotFouend() throws InvalidSessionException
	{
		Integer clientId = 1;

		// A missing client is reported as a null entity from the DAO.
		EasyMock.expect(gatewayClientDAO.findGatewayClientById(1, false)).andReturn(null);
		
		PowerMock.replayAll();
		
		// null flows through as the returned MAC, so the service must check the entity before
		// calling getMac.
		String mac = gatewayClientService.getGatewayClientMACById(clientId);
		
		Assert.assertEquals(null, mac);
		
		PowerMock.verifyAll();
	}

	/*
	 * Unit test for the debug-log intake path of GatewayClientServiceImpl, built from EasyMock
	 * expectations driven through PowerMock. For thirteen mocked Debuglog inputs it records every call
	 * the service must make: getter reads, static Utils calls, DebuglogEntity constructions, setter
	 * calls and DAO saves. It then replays all mocks, runs processLogs once and verifies that every
	 * recorded call happened. The thirteen cases differ only in log level, so together they fix the
	 * table from numeric level to level name, including the result for null and for a value that falls
	 * between table entries.
	 */

	/**
	 * PowerMockRunner loads the listed classes through its own class loader so that their constructors
	 * and static methods can be intercepted. GatewayClientServiceImpl must be listed because expectNew
	 * only catches a `new DebuglogEntity()` made inside a prepared class. Utils must be listed so that
	 * its static calls can be stubbed, and DebuglogEntity so that it can be mocked and its constructor
	 * replaced.
	 */

	/*
	 * Feeds a batch of debug log entries through the service and checks that each one
	 * is stored with its numeric log level mapped to the matching level name.
	 */
	@Test
	public void testReceivedLogsSuccessfly() throws Exception {
		// The MAC string is both the key used to look up the gateway client and the value every
		// stored entry is expected to receive through setMac.
		String mac = "00:00:5E:00:53:01";
		// Thirteen mocks go into this list in a fixed order. The order matters because the
		// constructed entities are handed out in the same sequence, as the expectNew calls below
		// show.
		List<Debuglog> debuglogs = new ArrayList<Debuglog>();
		// Every Debuglog mock returns these shared values, so the log level is the only input that
		// changes from case to case.
		final String loggerName  = "loggerName";
		final String ndc  = "ndc";
		final String message  = "message";
		final String thread  = "thread";
		// The test never converts seconds and microseconds itself. They only have to reach
		// Utils.buildDate as the pair (1, 2), and the Date stubbed for that call is then expected
		// on setTimestamp.
		final Integer timestampSec  = 1;
		final Integer timestampUSec  = 2;
		final String file  = "file";
		final Integer line  = 3;
		// PowerMock.createMock gives default mocks, not nice ones: any call that was not recorded
		// below fails at once, and replayAll and verifyAll later act on all of them together.
		Debuglog debuglog1 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog1);
		Debuglog debuglog2 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog2);
		Debuglog debuglog3 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog3);
		Debuglog debuglog4 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog4);
		Debuglog debuglog5 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog5);
		Debuglog debuglog6 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog6);
		Debuglog debuglog7 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog7);
		Debuglog debuglog8 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog8);
		Debuglog debuglog9 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog9);
		Debuglog debuglog10 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog10);
		Debuglog debuglog11 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog11);
		Debuglog debuglog12 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog12);
		Debuglog debuglog13 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog13);
		// Each of these static expectations is recorded only once, so the service must call
		// getSize on this list and isBlank on the MAC exactly one time each. The false result from
		// isBlank is what the rest of the recorded flow assumes.
		EasyMock.expect(Utils.getSize(debuglogs)).andReturn(2);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		// The lookup returns a one-element list. Its single client supplies the MAC, and through
		// its user the username, that is stored on every entry.
		List<GatewayClientEntity> clients  = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		UserEntity user = PowerMock.createMock(UserEntity.class);

		clients.add(client);
		EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		DebuglogEntity entity1 = PowerMock.createMock(DebuglogEntity.class);
		// Each expectNew queues one return value for the no-argument DebuglogEntity constructor,
		// and EasyMock hands them out in recording order. The first construction yields entity1,
		// the second entity2, and so on, so debuglogN has to be processed Nth for its getters and
		// the entity's setters to line up.
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity1);
		EasyMock.expect(debuglog1.getLoggerName()).andReturn(loggerName);
		// Level 0 is the first entry of the table; through setLogLevel below it must be stored as
		// FATAL.
		EasyMock.expect(debuglog1.getLogLevel()).andReturn(0);
		EasyMock.expect(debuglog1.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog1.getMessage()).andReturn(message);
		EasyMock.expect(debuglog1.getThread()).andReturn(thread);
		EasyMock.expect(debuglog1.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog1.getTimestampUSec()).andReturn(timestampUSec);
		// One Date instance is reused for all thirteen cases. setTimestamp is matched by equality,
		// so whatever buildDate returns has to be passed straight through to the entity.
		Date timestamp = new Date();
		// This expectation is recorded thirteen times in total, always with the arguments (1, 2),
		// so the service must call buildDate exactly once per log.
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog1.getFile()).andReturn(file);
		EasyMock.expect(debuglog1.getLine()).andReturn(line);
		// These three calls are recorded again for every log, and on unordered mocks the counts
		// add up. client.getMac, client.getUser and user.getUsername must therefore each be called
		// exactly thirteen times, once per entry; reading them once and reusing the values would
		// leave expectations unmet.
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		// Setter calls on a mock in record state are expectations, not actions. verifyAll fails if
		// the service skips any of them or passes a different value, for example a level name
		// other than FATAL for level 0.
		entity1.setLoggerName(loggerName);
		entity1.setLogLevel("FATAL");
		entity1.setNdc(ndc);
		entity1.setMessage(message);
		entity1.setThread(thread);
		entity1.setTimestamp(timestamp);
		entity1.setFile(file);
		entity1.setLine(line);
		entity1.setMac(mac);
		entity1.setUsername("username");
		// The DAO must receive the very entity the constructor returned. Mocks compare by
		// identity, so saving any other DebuglogEntity instance would not match this expectation.
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity1)).andReturn(entity1);
		
		DebuglogEntity entity2 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity2);
		EasyMock.expect(debuglog2.getLoggerName()).andReturn(loggerName);
		// Level 100 maps to the next name, ALERT. The table goes on in steps of 100: 200 CRIT, 300
		// ERROR, 400 WARN, 500 NOTICE, 600 INFO, 700 DEBUG, 800 TRACE.
		EasyMock.expect(debuglog2.getLogLevel()).andReturn(100);
		EasyMock.expect(debuglog2.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog2.getMessage()).andReturn(message);
		EasyMock.expect(debuglog2.getThread()).andReturn(thread);
		EasyMock.expect(debuglog2.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog2.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog2.getFile()).andReturn(file);
		EasyMock.expect(debuglog2.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity2.setLoggerName(loggerName);
		entity2.setLogLevel("ALERT");
		entity2.setNdc(ndc);
		entity2.setMessage(message);
		entity2.setThread(thread);
		entity2.setTimestamp(timestamp);
		entity2.setFile(file);
		entity2.setLine(line);
		entity2.setMac(mac);
		entity2.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity2)).andReturn(entity2);
		
		DebuglogEntity entity3 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity3);
		EasyMock.expect(debuglog3.getLoggerName()).andReturn(loggerName);
		// Level 200 is expected to be stored as CRIT.
		EasyMock.expect(debuglog3.getLogLevel()).andReturn(200);
		EasyMock.expect(debuglog3.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog3.getMessage()).andReturn(message);
		EasyMock.expect(debuglog3.getThread()).andReturn(thread);
		EasyMock.expect(debuglog3.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog3.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog3.getFile()).andReturn(file);
		EasyMock.expect(debuglog3.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity3.setLoggerName(loggerName);
		entity3.setLogLevel("CRIT");
		entity3.setNdc(ndc);
		entity3.setMessage(message);
		entity3.setThread(thread);
		entity3.setTimestamp(timestamp);
		entity3.setFile(file);
		entity3.setLine(line);
		entity3.setMac(mac);
		entity3.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity3)).andReturn(entity3);
		
		DebuglogEntity entity4 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity4);
		EasyMock.expect(debuglog4.getLoggerName()).andReturn(loggerName);
		// Level 300 is expected to be stored as ERROR.
		EasyMock.expect(debuglog4.getLogLevel()).andReturn(300);
		EasyMock.expect(debuglog4.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog4.getMessage()).andReturn(message);
		EasyMock.expect(debuglog4.getThread()).andReturn(thread);
		EasyMock.expect(debuglog4.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog4.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog4.getFile()).andReturn(file);
		EasyMock.expect(debuglog4.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity4.setLoggerName(loggerName);
		entity4.setLogLevel("ERROR");
		entity4.setNdc(ndc);
		entity4.setMessage(message);
		entity4.setThread(thread);
		entity4.setTimestamp(timestamp);
		entity4.setFile(file);
		entity4.setLine(line);
		entity4.setMac(mac);
		entity4.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity4)).andReturn(entity4);
		
		DebuglogEntity entity5 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity5);
		EasyMock.expect(debuglog5.getLoggerName()).andReturn(loggerName);
		// Level 400 is expected to be stored as WARN.
		EasyMock.expect(debuglog5.getLogLevel()).andReturn(400);
		EasyMock.expect(debuglog5.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog5.getMessage()).andReturn(message);
		EasyMock.expect(debuglog5.getThread()).andReturn(thread);
		EasyMock.expect(debuglog5.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog5.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog5.getFile()).andReturn(file);
		EasyMock.expect(debuglog5.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity5.setLoggerName(loggerName);
		entity5.setLogLevel("WARN");
		entity5.setNdc(ndc);
		entity5.setMessage(message);
		entity5.setThread(thread);
		entity5.setTimestamp(timestamp);
		entity5.setFile(file);
		entity5.setLine(line);
		entity5.setMac(mac);
		entity5.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity5)).andReturn(entity5);
		
		DebuglogEntity entity6 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity6);
		EasyMock.expect(debuglog6.getLoggerName()).andReturn(loggerName);
		// Level 500 is expected to be stored as NOTICE.
		EasyMock.expect(debuglog6.getLogLevel()).andReturn(500);
		EasyMock.expect(debuglog6.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog6.getMessage()).andReturn(message);
		EasyMock.expect(debuglog6.getThread()).andReturn(thread);
		EasyMock.expect(debuglog6.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog6.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog6.getFile()).andReturn(file);
		EasyMock.expect(debuglog6.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity6.setLoggerName(loggerName);
		entity6.setLogLevel("NOTICE");
		entity6.setNdc(ndc);
		entity6.setMessage(message);
		entity6.setThread(thread);
		entity6.setTimestamp(timestamp);
		entity6.setFile(file);
		entity6.setLine(line);
		entity6.setMac(mac);
		entity6.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity6)).andReturn(entity6);
		
		DebuglogEntity entity7 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity7);
		EasyMock.expect(debuglog7.getLoggerName()).andReturn(loggerName);
		// Level 600 is expected to be stored as INFO.
		EasyMock.expect(debuglog7.getLogLevel()).andReturn(600);
		EasyMock.expect(debuglog7.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog7.getMessage()).andReturn(message);
		EasyMock.expect(debuglog7.getThread()).andReturn(thread);
		EasyMock.expect(debuglog7.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog7.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog7.getFile()).andReturn(file);
		EasyMock.expect(debuglog7.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity7.setLoggerName(loggerName);
		entity7.setLogLevel("INFO");
		entity7.setNdc(ndc);
		entity7.setMessage(message);
		entity7.setThread(thread);
		entity7.setTimestamp(timestamp);
		entity7.setFile(file);
		entity7.setLine(line);
		entity7.setMac(mac);
		entity7.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity7)).andReturn(entity7);
		
		DebuglogEntity entity8 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity8);
		EasyMock.expect(debuglog8.getLoggerName()).andReturn(loggerName);
		// Level 700 is expected to be stored as DEBUG.
		EasyMock.expect(debuglog8.getLogLevel()).andReturn(700);
		EasyMock.expect(debuglog8.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog8.getMessage()).andReturn(message);
		EasyMock.expect(debuglog8.getThread()).andReturn(thread);
		EasyMock.expect(debuglog8.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog8.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog8.getFile()).andReturn(file);
		EasyMock.expect(debuglog8.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity8.setLoggerName(loggerName);
		entity8.setLogLevel("DEBUG");
		entity8.setNdc(ndc);
		entity8.setMessage(message);
		entity8.setThread(thread);
		entity8.setTimestamp(timestamp);
		entity8.setFile(file);
		entity8.setLine(line);
		entity8.setMac(mac);
		entity8.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity8)).andReturn(entity8);
		
		DebuglogEntity entity9 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity9);
		EasyMock.expect(debuglog9.getLoggerName()).andReturn(loggerName);
		// Level 800 is expected to be stored as TRACE.
		EasyMock.expect(debuglog9.getLogLevel()).andReturn(800);
		EasyMock.expect(debuglog9.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog9.getMessage()).andReturn(message);
		EasyMock.expect(debuglog9.getThread()).andReturn(thread);
		EasyMock.expect(debuglog9.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog9.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog9.getFile()).andReturn(file);
		EasyMock.expect(debuglog9.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity9.setLoggerName(loggerName);
		entity9.setLogLevel("TRACE");
		entity9.setNdc(ndc);
		entity9.setMessage(message);
		entity9.setThread(thread);
		entity9.setTimestamp(timestamp);
		entity9.setFile(file);
		entity9.setLine(line);
		entity9.setMac(mac);
		entity9.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity9)).andReturn(entity9);
		
		DebuglogEntity entity10 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity10);
		EasyMock.expect(debuglog10.getLoggerName()).andReturn(loggerName);
		// Level 900 is expected to be stored as NOTSET.
		EasyMock.expect(debuglog10.getLogLevel()).andReturn(900);
		EasyMock.expect(debuglog10.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog10.getMessage()).andReturn(message);
		EasyMock.expect(debuglog10.getThread()).andReturn(thread);
		EasyMock.expect(debuglog10.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog10.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog10.getFile()).andReturn(file);
		EasyMock.expect(debuglog10.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity10.setLoggerName(loggerName);
		entity10.setLogLevel("NOTSET");
		entity10.setNdc(ndc);
		entity10.setMessage(message);
		entity10.setThread(thread);
		entity10.setTimestamp(timestamp);
		entity10.setFile(file);
		entity10.setLine(line);
		entity10.setMac(mac);
		entity10.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity10)).andReturn(entity10);
		
		DebuglogEntity entity11 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity11);
		EasyMock.expect(debuglog11.getLoggerName()).andReturn(loggerName);
		// Level 1000, the last entry of the table, is expected to be stored as UNKNOWN.
		EasyMock.expect(debuglog11.getLogLevel()).andReturn(1000);
		EasyMock.expect(debuglog11.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog11.getMessage()).andReturn(message);
		EasyMock.expect(debuglog11.getThread()).andReturn(thread);
		EasyMock.expect(debuglog11.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog11.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog11.getFile()).andReturn(file);
		EasyMock.expect(debuglog11.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity11.setLoggerName(loggerName);
		entity11.setLogLevel("UNKNOWN");
		entity11.setNdc(ndc);
		entity11.setMessage(message);
		entity11.setThread(thread);
		entity11.setTimestamp(timestamp);
		entity11.setFile(file);
		entity11.setLine(line);
		entity11.setMac(mac);
		entity11.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity11)).andReturn(entity11);
		
		DebuglogEntity entity12 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity12);
		EasyMock.expect(debuglog12.getLoggerName()).andReturn(loggerName);
		// A null level must not stop processing. The entry is still built and saved with all its
		// other fields, and its stored level is expected to be null rather than any name.
		EasyMock.expect(debuglog12.getLogLevel()).andReturn(null);
		EasyMock.expect(debuglog12.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog12.getMessage()).andReturn(message);
		EasyMock.expect(debuglog12.getThread()).andReturn(thread);
		EasyMock.expect(debuglog12.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog12.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog12.getFile()).andReturn(file);
		EasyMock.expect(debuglog12.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity12.setLoggerName(loggerName);
		// Setting null is itself an expectation: the service has to call setLogLevel(null) and not
		// skip the setter, or verifyAll reports the call as missing.
		entity12.setLogLevel(null);
		entity12.setNdc(ndc);
		entity12.setMessage(message);
		entity12.setThread(thread);
		entity12.setTimestamp(timestamp);
		entity12.setFile(file);
		entity12.setLine(line);
		entity12.setMac(mac);
		entity12.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity12)).andReturn(entity12);
		
		DebuglogEntity entity13 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity13);
		EasyMock.expect(debuglog13.getLoggerName()).andReturn(loggerName);
		// Level 1 lies between the table entries 0 and 100. Because the stored level is expected
		// to be null, only the exact values listed above have names, and a level in between is not
		// rounded down to FATAL.
		EasyMock.expect(debuglog13.getLogLevel()).andReturn(1);
		EasyMock.expect(debuglog13.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog13.getMessage()).andReturn(message);
		EasyMock.expect(debuglog13.getThread()).andReturn(thread);
		EasyMock.expect(debuglog13.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog13.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog13.getFile()).andReturn(file);
		EasyMock.expect(debuglog13.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity13.setLoggerName(loggerName);
		// As with the null input, the setter must still be called, here with null, for this case
		// to pass.
		entity13.setLogLevel(null);
		entity13.setNdc(ndc);
		entity13.setMessage(message);
		entity13.setThread(thread);
		entity13.setTimestamp(timestamp);
		entity13.setFile(file);
		entity13.setLine(line);
		entity13.setMac(mac);
		entity13.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity13)).andReturn(entity13);
		
		// Switches every PowerMock-created mock, the queued constructor results and the static
		// Utils expectations from record state to replay state. Anything recorded after this point
		// would not be checked.
		PowerMock.replayAll(); 
		// The only call under test. It must read all thirteen logs in list order, build and save
		// thirteen entities, and make no call that was not recorded above.
		gatewayClientService.processLogs(mac, debuglogs);
		// Fails if any recorded call was made fewer times than recorded, for example if only
		// twelve entities were saved. Extra or unrecorded calls would already have failed inside
		// processLogs.
		PowerMock.verifyAll();
		
	}

    /*
     * Tests GatewayClientServiceImpl through the gatewayClientService instance and the collaborators
     * inherited from GatewayClientServiceInternal: gatewayClientDAO, authUtils,
     * gatewayDeviceConnection, containerserverServiceFactory, domainService and eventlogService. Each
     * test first records the calls it expects, with their arguments and canned return values. It then
     * calls PowerMock.replayAll, invokes one service method and ends with PowerMock.verifyAll, which
     * fails if a recorded call never happened. Mocks made here with PowerMock.createMock also reject
     * unrecorded calls, so a test shows both what the service uses and what it leaves untouched. The
     * groups cover processLogs input checks, configureLogs status mapping, forwardUpnpStatus and
     * setUpUpnpForwarding.
     */

    /**
     * PowerMockRunner loads the classes in PrepareForTest through its own class loader so their static
     * methods and constructor calls can be intercepted. GatewayClientServiceImpl must be listed for
     * PowerMock.expectNew(HashMap.class) to replace the HashMap it creates, and Utils for the recorded
     * Utils static calls.
     */

    // Covers the path where both input checks pass but no gateway client has this MAC: the service
    // looks the MAC up once and must then stop, since nothing else is recorded.
    @Test
    public void testReceivedLogsNotFoundClients() {
        // prepare required parameters
        String mac = "00:1A:B6:00:0B:B5";
        List<Debuglog> debuglogs = new ArrayList<Debuglog>();
        // No expectations are recorded on this mock, so processLogs fails the test if it reads any
        // log entry before a client is found.
        Debuglog debuglog = PowerMock.createMock(Debuglog.class);
        debuglogs.add(debuglog);
        // prepare expectation
        EasyMock.expect(Utils.getSize(debuglogs)).andReturn(1);
        // getSize and isBlank are each recorded once in every processLogs test, so verifyAll
        // requires the service to evaluate both checks whatever their results.
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        // An empty list models the case where no client matches the MAC.
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        // run the client code:
        PowerMock.replayAll();
        // processLogs returns nothing to assert; the outcome is checked only through verifyAll and
        // the rejection of unrecorded calls.
        gatewayClientService.processLogs(mac, debuglogs);
        // verify expected result
        PowerMock.verifyAll();
    }

    // A size of 0 must end processing before the DAO is used: no findGatewayClientsByMacAddress
    // call is recorded, so a lookup here fails the test.
    @Test
    public void testReceivedLogsEmptyDebulglogs() {
        // prepare required parameters
        String mac = "00:1A:B6:00:0B:B5";
        // The list contents play no part in the size check, because the size comes from the
        // recorded Utils.getSize result.
        List<Debuglog> debuglogs = new ArrayList<Debuglog>();
        // prepare expectation
        EasyMock.expect(Utils.getSize(debuglogs)).andReturn(0);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.processLogs(mac, debuglogs);
        // verify expected result
        PowerMock.verifyAll();
    }

    // The list passed in is empty and non-null; the null comes only from the recorded
    // Utils.getSize result. The test checks that a null size ends processing without a DAO lookup
    // and without an exception escaping processLogs.
    @Test
    public void testReceivedLogsNullDebulglogs() {
        // prepare required parameters
        String mac = "00:1A:B6:00:0B:B5";
        List<Debuglog> debuglogs = new ArrayList<Debuglog>();
        // prepare expectation
        EasyMock.expect(Utils.getSize(debuglogs)).andReturn(null);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.processLogs(mac, debuglogs);
        // verify expected result
        PowerMock.verifyAll();
    }

    // A blank MAC must also stop before the DAO lookup, even though the size check reports one
    // entry.
    @Test
    public void testReceivedLogsBlankMac() {
        // prepare required parameters
        String mac = "";
        List<Debuglog> debuglogs = new ArrayList<Debuglog>();
        // As in the first test, the unrecorded mock entry catches any attempt to read the log.
        Debuglog debuglog = PowerMock.createMock(Debuglog.class);
        debuglogs.add(debuglog);
        // prepare expectation
        EasyMock.expect(Utils.getSize(debuglogs)).andReturn(1);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.processLogs(mac, debuglogs);
        // verify expected result
        PowerMock.verifyAll();
    }

    // Success path of configureLogs: role check, client lookup by id 1, device lookup by the
    // client's MAC, the remote configureLogs call, then saving the new configuration.
    // "00:1A:B6:00:0B:B5" must equal the MAC that TestDataUtils.prepareGatewaClientEntity puts on
    // the entity, because the device lookup and the remote call are matched by argument.
    @Test
    public void testConfigureLogsSuccessfuly() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(TestDataUtils.prepareGatewaClientEntity());
        // The GatewayDevice built from empty strings only needs to be non-null; a null device
        // leads to FAILED_GCNOTCONNECTED instead, as the disconnected test shows.
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
            .andReturn(new GatewayDevice("", "", ""));
        ConfigureGCLogsService configureGCLogsService =
            PowerMock.createMock(ConfigureGCLogsService.class);
        // The logs service is fetched from the factory only after the device check passes; this
        // mock stands in for the remote container server.
        EasyMock.expect(containerserverServiceFactory.getConfigureGCLogsService())
            .andReturn(configureGCLogsService);
        EasyMock.expect(configureGCLogsService.configureLogs("00:1A:B6:00:0B:B5", "logsConfiguration"))
            .andReturn(LoggerConfigurationStatus.SUCCESS);
        // The expected update argument is a fresh entity with logConf set to the requested string,
        // compared by equals. The service must therefore copy the configuration onto the client
        // before calling updateGatewayClient.
        GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
        gatewayClient.setLogConf("logsConfiguration");
        EasyMock.expect(gatewayClientDAO.updateGatewayClient(gatewayClient))
            .andReturn(gatewayClient);
        // run the client code:
        PowerMock.replayAll();
        // The remote LoggerConfigurationStatus.SUCCESS comes back as
        // ConfigureLoggerStatus.SUCCESS, a different enum type, so the service maps between the
        // two.
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.SUCCESS, response);
        PowerMock.verifyAll();
    }

    // When the gateway gives no answer, FAILED_NOANSWER is passed through; updateGatewayClient is
    // not recorded, so the configuration must not be saved.
    @Test
    public void testConfigureLogsFailureNoAnswer() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
            .andReturn(new GatewayDevice("", "", ""));
        ConfigureGCLogsService configureGCLogsService =
            PowerMock.createMock(ConfigureGCLogsService.class);
        EasyMock.expect(containerserverServiceFactory.getConfigureGCLogsService())
            .andReturn(configureGCLogsService);
        EasyMock.expect(configureGCLogsService.configureLogs("00:1A:B6:00:0B:B5", "logsConfiguration"))
            .andReturn(LoggerConfigurationStatus.FAILED_NOANSWER);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.FAILED_NOANSWER, response);
        PowerMock.verifyAll();
    }

    // A null reply from the remote service becomes ConfigureLoggerStatus.ERROR rather than a null
    // result, and again nothing is saved.
    @Test
    public void testConfigureLogsFailureNullResponse() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
            .andReturn(new GatewayDevice("", "", ""));
        ConfigureGCLogsService configureGCLogsService =
            PowerMock.createMock(ConfigureGCLogsService.class);
        EasyMock.expect(containerserverServiceFactory.getConfigureGCLogsService())
            .andReturn(configureGCLogsService);
        EasyMock.expect(configureGCLogsService.configureLogs("00:1A:B6:00:0B:B5", "logsConfiguration"))
            .andReturn(null);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.ERROR, response);
        PowerMock.verifyAll();
    }

    // A null gateway client id yields FAILED_INVALIDID after the role check alone: no DAO, device
    // or factory call is recorded, so any lookup would fail the test.
    @Test
    public void testConfigureLogsEmptyGcId() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(null, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.FAILED_INVALIDID, response);
        PowerMock.verifyAll();
    }

    // A missing client, null from the DAO, yields FAILED_GCNOTFOUND, and the device connection
    // must not be queried.
    @Test
    public void testConfigureLogsNotFoundGC() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(null);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.FAILED_GCNOTFOUND, response);
        PowerMock.verifyAll();
    }

    // A remote ERROR status comes back as ConfigureLoggerStatus.ERROR without the configuration
    // being saved.
    @Test
    public void testConfigureLogsSendConfFailure() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
            .andReturn(new GatewayDevice("", "", ""));
        ConfigureGCLogsService configureGCLogsService =
            PowerMock.createMock(ConfigureGCLogsService.class);
        EasyMock.expect(containerserverServiceFactory.getConfigureGCLogsService())
            .andReturn(configureGCLogsService);
        EasyMock.expect(configureGCLogsService.configureLogs("00:1A:B6:00:0B:B5", "logsConfiguration"))
            .andReturn(LoggerConfigurationStatus.ERROR);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.ERROR, response);
        PowerMock.verifyAll();
    }

    // A client that exists but has no device connection yields FAILED_GCNOTCONNECTED before the
    // logs service is fetched from the factory.
    @Test
    public void testConfigureLogsFailureGatewayClientDisconnected() throws InvalidSessionException {
        // prepare required parameter
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
            .andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5"))
            .andReturn(null);
        // run the client code:
        PowerMock.replayAll();
        ConfigureLoggerStatus response =
            gatewayClientService.configureLogs(1, "logsConfiguration");
        // verify expected result
        Assert.assertEquals(ConfigureLoggerStatus.FAILED_GCNOTCONNECTED, response);
        PowerMock.verifyAll();
    }

    // forwardUpnpStatus with state Works builds a parameter map, sets up the PUBLIC domain for the
    // MAC and public IP, and records an UPNPSETUP event marked "OK".
    @Test
    public void testForwardUpnpWorksStatus() throws Exception {
        // prepare the required parameters
        String mac = "testMac";
        UpnpForwardingState state = UpnpForwardingState.Works;
        Integer upnpPort = 15800;
        // statusCode appears in no recorded call, so in this path its value reaches neither the
        // domain service nor the event log.
        Integer statusCode = 0;
        String upnpReason = "testReason";
        String publicIp = "203.0.113.11";
        // expectNew makes the service's own new HashMap return this mock, which lets the test
        // check exactly which entries go into the map passed to setUpDomain.
        HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
        PowerMock.expectNew(HashMap.class).andReturn(params);
        // prepare expectation
        EasyMock.expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
        // Only UPNP_PORT and REASON may be put; any other put on the mocked map would be an
        // unrecorded call and fail the test.
        EasyMock.expect(params.put(DomainService.Param.REASON, upnpReason)).andReturn(null);
        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);
        // The event detail is built as reason, colon, space, port: "testReason" and 15800 give
        // "testReason: 15800".
        eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "OK", "testReason: 15800");
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.forwardUpnpStatus(mac, state, upnpPort, statusCode, upnpReason, publicIp);
        // verify expected result
        PowerMock.verifyAll();
    }

    // Here the state is Checking, which counts as not working: the PUBLIC domain is torn down and
    // the event is logged as "FAILED" with the same detail format.
    @Test
    public void testForwardUpnpNotWorksStatus() throws Exception {
        // prepare the required parameters
        String mac = "testMac";
        UpnpForwardingState state = UpnpForwardingState.Checking;
        Integer upnpPort = 15800;
        Integer statusCode = 0;
        String upnpReason = "testReason";
        String publicIp = "203.0.113.11";
        HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
        PowerMock.expectNew(HashMap.class).andReturn(params);
        // prepare expectation
        EasyMock.expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
        EasyMock.expect(params.put(DomainService.Param.REASON, upnpReason)).andReturn(null);
        // tearDownDomain takes no public IP, but the IP is still passed on to the event log below.
        domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);
        eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "FAILED", "testReason: 15800");
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.forwardUpnpStatus(mac, state, upnpPort, statusCode, upnpReason, publicIp);
        // verify expected result
        PowerMock.verifyAll();
    }

    // setUpUpnpForwarding with a null port finds the clients by MAC, takes the port stored on the
    // client (123) and asks the UPnP forwarding service to forward it. The result's state, port,
    // reason and public IP then drive the same map, domain and event calls as in the
    // forwardUpnpStatus tests.
    @Test
    public void testSetUpUpnpForwardingWorksWithNullPort() throws Exception {
        // prepare the required parameters
        String mac = "00:00:00:00:00:01";
        // The client mock answers only getUpnpPort, so the service may read nothing else from it.
        GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(client);
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        UpnpForwardingService upnpService = PowerMock.createMock(UpnpForwardingService.class);
        EasyMock.expect(containerserverServiceFactory.getUpnpForwardingService()).andReturn(upnpService);
        Integer upnpPort = 123;
        EasyMock.expect(client.getUpnpPort()).andReturn(upnpPort);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        EasyMock.expect(upnpService.setUpUpnpForwarding(mac, upnpPort)).andReturn(result);
        UpnpForwardingState state = UpnpForwardingState.Works;
        // The status code 15800 is not used as the port: the expected detail "Success: 123" shows
        // that the port 123 goes into the event.
        Integer statusCode = 15800;
        String reason = "Success";
        String publicIp = "11:11:11:11";
        // Each getter is recorded once, so the service must read every field of the result exactly
        // once.
        EasyMock.expect(result.getState()).andReturn(state);
        EasyMock.expect(result.getUpnpPort()).andReturn(upnpPort);
        EasyMock.expect(result.getStatusCode()).andReturn(statusCode);
        EasyMock.expect(result.getReason()).andReturn(reason);
        EasyMock.expect(result.getPublicIp()).andReturn(publicIp);
        // As in the forwardUpnpStatus tests, the new HashMap is intercepted so its entries can be
        // checked.
        HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
        PowerMock.expectNew(HashMap.class).andReturn(params);
        // prepare expectation
        EasyMock.expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
        EasyMock.expect(params.put(DomainService.Param.REASON, reason)).andReturn(null);
        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);
        eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "OK", "Success: 123");
        // run the client code:
        PowerMock.replayAll();
        // Passing null is what makes the service fall back to the port stored on the client.
        gatewayClientService.setUpUpnpForwarding(mac, null);
        // verify expected result
        PowerMock.verifyAll();
    }

    // With an explicit port no getUpnpPort expectation is recorded on the client mock, so the
    // stored port must not be read; the DAO lookup by MAC is still required.
    @Test
    public void testSetUpUpnpForwardingWorksWithNotNullPort() throws Exception {
        // prepare the required parameters
        String mac = "00:00:00:00:00:01";
        GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(client);
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        UpnpForwardingService upnpService = PowerMock.createMock(UpnpForwardingService.class);
        EasyMock.expect(containerserverServiceFactory.getUpnpForwardingService()).andReturn(upnpService);
        Integer upnpPort = 123;
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        // The explicitly passed port, 123, is forwarded unchanged to setUpUpnpForwarding.
        EasyMock.expect(upnpService.setUpUpnpForwarding(mac, upnpPort)).andReturn(result);
        UpnpForwardingState state = UpnpForwardingState.Works;
        Integer statusCode = 0;
        String reason = "Success";
        String publicIp = "11:11:11:11";
        EasyMock.expect(result.getState()).andReturn(state);
        EasyMock.expect(result.getUpnpPort()).andReturn(upnpPort);
        EasyMock.expect(result.getStatusCode()).andReturn(statusCode);
        EasyMock.expect(result.getReason()).andReturn(reason);
        EasyMock.expect(result.getPublicIp()).andReturn(publicIp);
        HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
        PowerMock.expectNew(HashMap.class).andReturn(params);
        // prepare expectation
        EasyMock.expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
        EasyMock.expect(params.put(DomainService.Param.REASON, reason)).andReturn(null);
        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);
        eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "OK", "Success: 123");
        // run the client code:
        PowerMock.replayAll();
        gatewayClientService.setUpUpnpForwarding(mac, upnpPort);
        // verify expected result
        PowerMock.verifyAll();
    }

    // Null port again, but the result reports Checking, so the domain is torn down and the event
    // is "FAILED" with detail "testReason: 123".
    @Test
    public void testSetUpUpnpForwardingNotWorksWithNullPort() throws Exception {
        // prepare the required parameters
        String mac = "00:00:00:00:00:01";
        GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        clients.add(client);
        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        UpnpForwardingService upnpService = PowerMock.createMock(UpnpForwardingService.class);
        EasyMock.expect(containerserverServiceFactory.getUpnpForwardingService()).andReturn(upnpService);
        Integer upnpPort = 123;
        EasyMock.expect(client.getUpnpPort()).andReturn(upnpPort);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        EasyMock.expect(upnpService.setUpUpnpForwarding(mac, upnpPort)).andReturn(result);
        UpnpForwardingState state = UpnpForwardingState.Checking;
        Integer statusCode = 0;
        String reason = "testReason";
        String publicIp = "11:11:11:11";
        EasyMock.expect(result.getState()).andReturn(state);
        EasyMock.expect(result.getUpnpPort()).andReturn(upnpPort);
        EasyMock.expect(result.getStatusCode()).andReturn(statusCode);
        EasyMock.expect(result.getReason()).andReturn(reason);
        EasyMock.expect(result.getPublicIp()).andReturn(publicIp);
        HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
        PowerMock.expectNew(HashMap.class).andReturn(params);
        // prepare expectation
        EasyMock.expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
        EasyMock.expect(params.put(DomainService.Param.REASON, reason)).andReturn(null);
        domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);
        eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "FAILED", "testReason: 123");
        // run the client code:
        PowerMock.replayAll();
        // Same call as the working null-port case; only the mocked result state selects the
        // teardown branch.
        gatewayClientService.setUpUpnpForwarding(mac, null);
        // verify expected result
        PowerMock.verifyAll();
    }

	/*
	 * Unit tests for GatewayClientServiceImpl that drive it through the EasyMock record, replay and
	 * verify cycle under PowerMock. Each test records the exact calls the service should make on the
	 * DAO, device connection, auth and service collaborators held by the GatewayClientServiceInternal
	 * base class. It then calls replayAll, invokes one service method and ends with verifyAll, so any
	 * missing or unexpected call fails the test. PowerMock also intercepts constructor calls through
	 * expectNew and static calls such as Utils.isBlank, which works only for classes listed in
	 * PrepareForTest.
	 */

	/**
	 * The runner loads the listed classes through PowerMock's class loader. GatewayClientServiceImpl
	 * must be listed so that expectNew can catch the new HashMap and new VerifyGcResponse calls made
	 * inside it, and Utils must be listed so that its static isBlank can be mocked.
	 */

	// A Checking state returned together with a non-null port leads the service to tear down the
	// PUBLIC domain and log a FAILED UPNPSETUP event.
	@Test
	public void testSetUpUpnpForwardingNotWorksWithNotNullPort() throws Exception {
		String mac = "00:00:00:00:00:01";
		
		// The entity only has to make the MAC lookup return a non-empty list; no getter is
		// recorded on it, so any call the service made on it would fail the test.
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		List<GatewayClientEntity> clients = new ArrayList<>();
		clients.add(client);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		UpnpForwardingService upnpService = PowerMock.createMock(UpnpForwardingService.class);
		// The forwarding service is obtained from the factory on each call, so that lookup is
		// itself an expectation.
		expect(containerserverServiceFactory.getUpnpForwardingService()).andReturn(upnpService);
		
		Integer upnpPort = 123;
		SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
		// The port the service received must reach the forwarding service unchanged.
		expect(upnpService.setUpUpnpForwarding(mac, upnpPort)).andReturn(result);
		
		UpnpForwardingState state = UpnpForwardingState.Checking;
		Integer statusCode = 0;
		String reason = "testReason";
		String publicIp = "11:11:11:11";
		// Each getter on the result is expected exactly once, so reading the same field twice in
		// the service would break verification.
		expect(result.getState()).andReturn(state);
		expect(result.getUpnpPort()).andReturn(upnpPort);
		expect(result.getStatusCode()).andReturn(statusCode);
		expect(result.getReason()).andReturn(reason);
		expect(result.getPublicIp()).andReturn(publicIp);

		// A mock map is returned in place of the map the service constructs, which lets the test
		// check that exactly the port and reason entries are put into it.
		HashMap<DomainService.Param, Object> params = PowerMock.createMock(HashMap.class);
		PowerMock.expectNew(HashMap.class).andReturn(params);
		expect(params.put(DomainService.Param.UPNP_PORT, upnpPort)).andReturn(null);
		expect(params.put(DomainService.Param.REASON, reason)).andReturn(null);
		
		// Void calls made while recording become expectations; the teardown must receive the very
		// map created above.
		domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);
		// The message joins the reason and the port: "testReason", then ": ", then 123 gives
		// "testReason: 123". The public IP from the result is passed through as it is.
		eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, "FAILED", "testReason: 123");
		
		// From here on, calls on all mocks are checked against what was recorded above.
		PowerMock.replayAll();
		
		// test                    
		gatewayClientService.setUpUpnpForwarding(mac, upnpPort);
		
		// verify
		PowerMock.verifyAll();
	}
	
	// The text "2.7 (289)" is split into version "2.7" and build number 289, which go to the DAO
	// with the unchanged second argument 5. Of three clients, the two whose device is found get a
	// forced upgrade, so the result is 2.
	@Test
	public void testUpdateGatewayClientsSuccessfully() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<GatewayClientEntity> clients = new ArrayList<>();
		GatewayClientEntity client1 = prepareGatewayClientEntity(1, "11:11:11:11:11:11", "gc1");
		GatewayClientEntity client2 = prepareGatewayClientEntity(2, "22:22:22:22:22:22", "gc2");
		GatewayClientEntity client3 = prepareGatewayClientEntity(3, "33:33:33:33:33:33", "gc3");
		clients.add(client1);
		clients.add(client2);
		clients.add(client3);
		// The DAO call must match these three arguments exactly, so a parse that kept spaces or
		// parentheses would not match.
		expect(gatewayClientDAO.getGatewayClients("2.7", 289, 5)).andReturn(clients);
		
		// The admin role is checked again for every client processed, so one check per client is
		// recorded on top of the initial one: four in all here.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		// A found device gets forceUpgrade, and its true result counts toward the total of 2;
		// isBlank is a static call that PowerMock intercepts.
		expect(gatewayDeviceConnection.findById("11:11:11:11:11:11")).andReturn(new GatewayDevice("11:11:11:11:11:11", null, null));
		expect(gatewayDeviceConnection.forceUpgrade("11:11:11:11:11:11")).andReturn(true);
		expect(Utils.isBlank("11:11:11:11:11:11")).andReturn(false);
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		// A null lookup means no forceUpgrade is recorded for this MAC, so calling it would fail
		// the test, and this client is not counted.
		expect(gatewayDeviceConnection.findById("22:22:22:22:22:22")).andReturn(null);
		expect(Utils.isBlank("22:22:22:22:22:22")).andReturn(false);
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		expect(gatewayDeviceConnection.findById("33:33:33:33:33:33")).andReturn(new GatewayDevice("33:33:33:33:33:33", null, null));
		expect(gatewayDeviceConnection.forceUpgrade("33:33:33:33:33:33")).andReturn(true);
		expect(Utils.isBlank("33:33:33:33:33:33")).andReturn(false);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(Integer.valueOf(2), gatewayClientService.updateGatewayClients("2.7 (289)", 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	// The literal text "null (null)" is parsed into a null version and a null build number, which
	// reach the DAO as nulls; the single found client is upgraded, giving 1.
	@Test
	public void testUpdateGatewayClientsWithVersionNullAndBuildNoNullSuccessfully() throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<GatewayClientEntity> clients = new ArrayList<>();
		GatewayClientEntity client1 = prepareGatewayClientEntity(1, "11:11:11:11:11:11", "gc1");
		clients.add(client1);
		expect(gatewayClientDAO.getGatewayClients(null, null, 5)).andReturn(clients);
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		expect(gatewayDeviceConnection.findById("11:11:11:11:11:11")).andReturn(new GatewayDevice("11:11:11:11:11:11", null, null));
		expect(gatewayDeviceConnection.forceUpgrade("11:11:11:11:11:11")).andReturn(true);
		expect(Utils.isBlank("11:11:11:11:11:11")).andReturn(false);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(Integer.valueOf(1), gatewayClientService.updateGatewayClients("null (null)", 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	public void testUpdateGatewayClientsFailure(String version) throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(null, gatewayClientService.updateGatewayClients(version, 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	// Only the initial role check is recorded, so a null version must make the service return null
	// before it queries the DAO or any device.
	@Test
	public void testUpdateGatewayClientsFailureNullVersion() throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(null, gatewayClientService.updateGatewayClients(null, 5));
		
		// verify
		PowerMock.verifyAll();
	}
	

	@Test
	public void testUpdateGatewayClientsFailureEmptyVersion() throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(null, gatewayClientService.updateGatewayClients(null, 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	// Without an opening parenthesis the build number cannot be cut out of "2 3)", so the service
	// must return null without any DAO call.
	@Test
	public void testUpdateGatewayClientsFailureMissingVersionOpeningParenthesis() throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(null, gatewayClientService.updateGatewayClients("2 3)", 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	// In the same way, "2 (3" lacks the closing parenthesis and must be rejected before any
	// lookup.
	@Test
	public void testUpdateGatewayClientsFailureMissingVersionClosingParenthesis() throws InvalidSessionException {
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		// test
		Assert.assertEquals(null, gatewayClientService.updateGatewayClients("2 (3", 5));
		
		// verify
		PowerMock.verifyAll();
	}
	
	// Builds a real, non-deleted entity instead of a mock, so its getters need no expectations.
	// The MAC is also used as the serial number, so expectations keyed by that string match
	// whichever of the two the service reads.
	private GatewayClientEntity prepareGatewayClientEntity(Integer gatewayClientId, String mac, String name) {
		GatewayClientEntity client = new GatewayClientEntity();
		client.setGatewayClientId(gatewayClientId);
		client.setMac(mac);
		client.setName(name);
		client.setSerialNumber(mac);
		client.setDeleted(false);
		return client;
	}
	
	// After the admin check, getGCSummary must return the DAO's per-version count map unchanged.
	@Test
	public void testGetGCSummarySomeValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		Map<String, Integer> summary = new HashMap<>();
		summary.put("ver1", 1);
		summary.put("ver2", 2);
		summary.put("ver3", 3);
		expect(gatewayClientDAO.countGatewayClientsForEachVersion()).andReturn(summary);
		
		PowerMock.replayAll();
		
		// test
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		
		// verify
		Assert.assertEquals(summary, response);
		PowerMock.verifyAll();
	}
	
	// An empty map from the DAO is passed through and not replaced by null.
	@Test
	public void testGetGCSummaryNoneValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		Map<String, Integer> summary = new HashMap<>();
		expect(gatewayClientDAO.countGatewayClientsForEachVersion()).andReturn(summary);
		
		PowerMock.replayAll();
		
		// test
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		
		// verify
		Assert.assertEquals(summary, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetGCSummaryNullValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// A null from the DAO reaches the caller as null; the service does not substitute an empty
		// map.
		expect(gatewayClientDAO.countGatewayClientsForEachVersion()).andReturn(null);
		PowerMock.replayAll();
		
		// test
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		
		// verify
		Assert.assertEquals(null, response);
		PowerMock.verifyAll();
	}
	
	// The list of MAC and id pairs for "ver1" must come back exactly as the DAO returns it.
	@Test
	public void testGetGatewayClientsByVerionSomeValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<GcMacId> gcs = new ArrayList<>();
		gcs.add(new GcMacId("11:11:11:11:11:11", 1));
		gcs.add(new GcMacId("22:22:22:22:22:22", 2));
		gcs.add(new GcMacId("33:33:33:33:33:33", 3));
		expect(gatewayClientDAO.getGatewayClientsForVersion("ver1")).andReturn(gcs);
		
		PowerMock.replayAll();
		
		// test
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		
		// verify
		Assert.assertEquals(gcs, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetGatewayClientsByVerionNoneValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<GcMacId> gcs = new ArrayList<>();
		// An empty list is passed through as it is.
		expect(gatewayClientDAO.getGatewayClientsForVersion("ver1")).andReturn(gcs);
		
		PowerMock.replayAll();
		
		// test
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		
		// verify
		Assert.assertEquals(gcs, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetGatewayClientsByVerionNullValues() throws InvalidSessionException {
		
		// mock login 
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// A null list from the DAO reaches the caller unchanged.
		expect(gatewayClientDAO.getGatewayClientsForVersion("ver1")).andReturn(null);
		PowerMock.replayAll();
		
		// test
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		
		// verify
		Assert.assertEquals(null, response);
		PowerMock.verifyAll();
	}
	
	// The activation code resolves to a MAC. With registration to many accounts turned off, each
	// client registered under that MAC is compared with the current user by id, and the path still
	// ends in SUCCESS. The single LAN device supplies the credentials put into the response.
	@Test
	public void testVerifyGatewayClientSuccessfullyWithDedicatedAccessDataAndWithoutForceCheck() throws Exception {
		
		// mock login 
		authUtils.ensureLoggedIn();
		
		// prepare availability from activation code 
		String activationCode = "testActivationCode";
		String mac = "testMac";
		expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);
		
		// prepare registred gcs
		List<GatewayClientEntity> clients = new ArrayList<>();
		GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		// prepare many accounts storage option
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(false);
		
		// prepare current user
		UserEntity currentUser = PowerMock.createMock(UserEntity.class);
		// 345 differs from client1's owner id 1 and equals client2's owner id.
		Integer currentUserId = 345;
		expect(authUtils.getCurrentUser()).andReturn(currentUser);
		
		UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
		UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
		expect(client1.getUser()).andReturn(client1Owner);
		expect(client1Owner.getId()).andReturn(1);
		// getId on the current user is recorded once per client, so the service reads it again for
		// each comparison.
		expect(currentUser.getId()).andReturn(currentUserId);
		
		expect(client2.getUser()).andReturn(client2Owner);
		expect(client2Owner.getId()).andReturn(currentUserId);
		expect(currentUser.getId()).andReturn(currentUserId);
		
		// prepare dedicated LAN devices (in test case it is one but it doesn't matter)
		ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
		LanDeviceEntity device = PowerMock.createMock(LanDeviceEntity.class);
		String deviceUsername = "deviceUsername";
		String devicePassword = "devicePassword";
		expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
		// A size of 1 selects the path that reads credentials from the first device.
		expect(devices.size()).andReturn(1);
		// The first device is fetched twice, once for the username and once for the password,
		// hence times(2).
		expect(devices.get(0)).andReturn(device).times(2);
		expect(device.getUsername()).andReturn(deviceUsername);
		expect(device.getPass()).andReturn(devicePassword);
		
		// prepare replacement response
		VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
		// The constructor call is intercepted only with these exact arguments; a response built
		// with another status or other credentials would not match and would fail the test.
		PowerMock.expectNew(VerifyGcResponse.class, VerifyGcResponse.VerifyGcStatus.SUCCESS, deviceUsername, devicePassword).andReturn(reponse);
		
		PowerMock.replayAll();
		
		// test
		VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode);
		
		// verify
		Assert.assertEquals(reponse, actualEesponse);
		PowerMock.verifyAll();
	}
	
	// Same setup as the previous test, but an empty LAN device list makes the service use the
	// fixed values "root" and "" as username and password.
	@Test
	public void testVerifyGatewayClientSuccessfullyWithDefaultAccessDataWithoutForceCheck() throws Exception {
		
		// mock login 
		authUtils.ensureLoggedIn();
		
		// prepare availability from activation code 
		String activationCode = "testActivationCode";
		String mac = "testMac";
		expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);
		
		// prepare registred gcs
		List<GatewayClientEntity> clients = new ArrayList<>();
		GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		// prepare many accounts storage option
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(false);
		
		// prepare current user
		UserEntity currentUser = PowerMock.createMock(UserEntity.class);
		Integer currentUserId = 345;
		expect(authUtils.getCurrentUser()).andReturn(currentUser);
		
		UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
		UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
		expect(client1.getUser()).andReturn(client1Owner);
		expect(client1Owner.getId()).andReturn(1);
		expect(currentUser.getId()).andReturn(currentUserId);
		
		expect(client2.getUser()).andReturn(client2Owner);
		expect(client2Owner.getId()).andReturn(currentUserId);
		expect(currentUser.getId()).andReturn(currentUserId);
		
		// prepare mocks
		ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
		expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
		// With size 0 no get call is recorded, so the service must not index into the list.
		expect(devices.size()).andReturn(0);
		
		// prepare replacement response
		VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
		// The fixed credentials are expected as literal constructor arguments after the SUCCESS
		// status.
		PowerMock.expectNew(VerifyGcResponse.class, VerifyGcResponse.VerifyGcStatus.SUCCESS, "root", "").andReturn(reponse);
		
		PowerMock.replayAll();
		
		// test
		VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode);
		
		// verify
		Assert.assertEquals(reponse, actualEesponse);
		PowerMock.verifyAll();
	}

    /*
     * Unit tests for GatewayClientServiceImpl that cover verifyGatewayClient, runScript and
     * forceUpgrade, run under PowerMock with EasyMock expectations. Each test records the calls the
     * service is expected to make on its collaborators: the authentication check, the activation-code
     * lookup, DAO queries, parameter reads, device connection lookups and command execution. It then
     * switches every mock to replay with PowerMock.replayAll, calls the service once, and uses
     * verifyAll to require that every recorded call happened. Response constructors are intercepted
     * with expectNew, so the returned object can be compared by identity. Collaborators such as
     * authUtils, gatewayClientDAO and gatewayClientService are inherited from
     * GatewayClientServiceInternal.
     */

    /**
     * PowerMock can intercept `new` only inside classes prepared for test, so GatewayClientServiceImpl
     * must stay in this list for expectNew to replace its response constructions. Utils is listed
     * because its static isBlank is recorded with EasyMock.expect further down. Dropping a class from
     * the list breaks the matching expectNew or static expectation.
     */

    // Forced check with a connected device. Multi-account registration is off, client1 is owned by
    // user 1 and client2 by the current user 345, so the ownership step passes. Zero LAN devices
    // and a non-null GatewayDevice from findById then lead to SUCCESS. isMacAddress has no
    // expectation here, so the service must not call it when the device is connected.
    @Test
    public void testVerifyGatewayClientSuccessfullyWithForceCheckAndConnctedDevice() throws Exception {

        // On a mock in record state a void call records an expectation, so verifyAll fails unless
        // the service calls ensureLoggedIn exactly once.
        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        String mac = "testMac";
        boolean forceGCCheck = true;
        // The MAC returned here is the key for every later lookup in this test: the client query,
        // the LAN device query and the device connection lookup.
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);

        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        // The entities are mocks so each getUser call can be scripted, while the list holding them
        // is a real ArrayList that the service can iterate normally.
        GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client1);
        GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client2);

        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        // FALSE turns on the per-client ownership check recorded below; in the multi-registration
        // test TRUE skips getCurrentUser entirely.
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(Boolean.FALSE);

        UserEntity currentUser = PowerMock.createMock(UserEntity.class);
        Integer currentUserId = 345;
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(currentUser);

        UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
        UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
        EasyMock.expect(client1.getUser()).andReturn(client1Owner);
        EasyMock.expect(client1Owner.getId()).andReturn(1);
        // currentUser.getId is recorded twice, once per client, so the service must compare the
        // current user with both owners: 1 != 345 for client1 and 345 == 345 for client2.
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        EasyMock.expect(client2.getUser()).andReturn(client2Owner);
        EasyMock.expect(client2Owner.getId()).andReturn(currentUserId);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        
        // ArrayList itself is mocked so that size() can be fixed at 0 without filling the list;
        // only size() is expected, so any other call on it fails the test.
        ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
        EasyMock.expect(devices.size()).andReturn(0);
        
        GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
        
        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        // Matches only a constructor call with exactly these three arguments; any other status or
        // argument makes PowerMock build a real object, and the identity assertion below then
        // fails.
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.SUCCESS, "root", ""}).andReturn(reponse);

        // Until replayAll every call on a mock only records; after it, unexpected calls throw,
        // which is how these tests prove that certain calls must not happen.
        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode, forceGCCheck);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }

    // Same setup as the connected case, but findById returns null, so the service goes on to
    // isMacAddress, and true there yields FAILED_NOTCONNECTED_TRYINSTALL.
    @Test
    public void testVerifyGatewayClientSuccessfullyWithForceCheckAndDisconnctedDeviceAndMacActivationCode() throws Exception {

        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        String mac = "testMac";
        boolean forceGCCheck = true;
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);

        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client1);
        GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client2);

        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(Boolean.FALSE);

        UserEntity currentUser = PowerMock.createMock(UserEntity.class);
        Integer currentUserId = 345;
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(currentUser);

        UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
        UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
        EasyMock.expect(client1.getUser()).andReturn(client1Owner);
        EasyMock.expect(client1Owner.getId()).andReturn(1);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        EasyMock.expect(client2.getUser()).andReturn(client2Owner);
        EasyMock.expect(client2Owner.getId()).andReturn(currentUserId);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        
        ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
        EasyMock.expect(devices.size()).andReturn(0);
        
        // A null device from the connection lookup is what marks the gateway as disconnected in
        // this case.
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
        
        boolean macActivationCode = true;
        EasyMock.expect(activationCodeHandler.isMacAddress(activationCode)).andReturn(macActivationCode);
        
        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL, "root", ""}).andReturn(reponse);

        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode, forceGCCheck);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }

    // Disconnected device again, but isMacAddress returns false, which yields plain
    // FAILED_NOTCONNECTED; with the previous test this shows that the two failure statuses differ
    // only by that one call.
    @Test
    public void testVerifyGatewayClientSuccessfullyWithForceCheckAndDisconnctedDeviceAndActivationCode() throws Exception {

        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        String mac = "testMac";
        boolean forceGCCheck = true;
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);

        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client1);
        GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client2);

        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(Boolean.FALSE);

        UserEntity currentUser = PowerMock.createMock(UserEntity.class);
        Integer currentUserId = 345;
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(currentUser);

        UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
        UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
        EasyMock.expect(client1.getUser()).andReturn(client1Owner);
        EasyMock.expect(client1Owner.getId()).andReturn(1);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        EasyMock.expect(client2.getUser()).andReturn(client2Owner);
        EasyMock.expect(client2Owner.getId()).andReturn(currentUserId);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        
        ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
        EasyMock.expect(devices.size()).andReturn(0);
        
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
        
        boolean macActivationCode = false;
        EasyMock.expect(activationCodeHandler.isMacAddress(activationCode)).andReturn(macActivationCode);
        
        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, "root", ""}).andReturn(reponse);

        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode, forceGCCheck);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }
    
    // Multi-account registration is TRUE, so no owner or current-user calls are recorded and the
    // service must skip them. The one-argument overload is used and findById has no expectation,
    // so with these inputs the service must reach SUCCESS after the LAN device count alone.
    @Test
    public void testVerifyGatewayClientSuccessfullyMultiRegistration() throws Exception {

        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        String mac = "testMac";
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);

        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client1);
        GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client2);

        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(Boolean.TRUE);
        
        ArrayList<LanDeviceEntity> devices = PowerMock.createMock(ArrayList.class);
        EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac(mac)).andReturn(devices);
        EasyMock.expect(devices.size()).andReturn(0);
        
        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.SUCCESS, "root", ""}).andReturn(reponse);

        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }

    // Both owners (1 and 2) differ from the current user 345, which gives
    // FAILED_ANOTHERACCOUNTASSIGNED. No lanDeviceDAO expectation is recorded, so the service must
    // return before querying LAN devices.
    @Test
    public void testVerifyGatewayClientSuccessfullyAnotherAccountAssigned() throws Exception {

        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        String mac = "testMac";
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(mac);

        List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
        GatewayClientEntity client1 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client1);
        GatewayClientEntity client2 = PowerMock.createMock(GatewayClientEntity.class);
        clients.add(client2);

        EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS)).andReturn(Boolean.FALSE);

        UserEntity currentUser = PowerMock.createMock(UserEntity.class);
        Integer currentUserId = 345;
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(currentUser);

        UserEntity client1Owner = PowerMock.createMock(UserEntity.class);
        UserEntity client2Owner = PowerMock.createMock(UserEntity.class);
        EasyMock.expect(client1.getUser()).andReturn(client1Owner);
        EasyMock.expect(client1Owner.getId()).andReturn(1);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        EasyMock.expect(client2.getUser()).andReturn(client2Owner);
        EasyMock.expect(client2Owner.getId()).andReturn(2);
        EasyMock.expect(currentUser.getId()).andReturn(currentUserId);
        
        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.FAILED_ANOTHERACCOUNTASSIGNED, "root", ""}).andReturn(reponse);

        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }

    @Test
    public void testVerifyGatewayClientIncorrectCode() throws Exception {

        authUtils.ensureLoggedIn();
        String activationCode = "testActivationCode";
        // A null MAC from the activation code must end verification at once with
        // FAILED_CODEINCORRECT; no DAO, parameter or device call is expected after it.
        EasyMock.expect(activationCodeHandler.getMacAddress(activationCode)).andReturn(null);

        VerifyGcResponse reponse = PowerMock.createMock(VerifyGcResponse.class);
        PowerMock.expectNew(VerifyGcResponse.class, new Object[]{VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, "root", ""}).andReturn(reponse);

        PowerMock.replayAll();
        VerifyGcResponse actualEesponse = gatewayClientService.verifyGatewayClient(activationCode);
        
        Assert.assertEquals(reponse, actualEesponse);
        PowerMock.verifyAll();
    }

    // runScript with a non-blank MAC whose device lookup returns null must answer
    // FAILED_GCDISCONNECTED without asking containerserverServiceFactory for an ExecCmdService.
    @Test
    public void testRunScriptFailureDeviceDissconnected() throws Exception {
        String mac = "00:00:00:00:00:00";
        String scriptname = "scriptname";

        // Records the single ADMIN role check that runScript is expected to make before it looks
        // at the MAC.
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        // A static expectation on Utils.isBlank, possible because Utils is prepared for test;
        // false sends runScript on to the device lookup.
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
        
        GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
        PowerMock.expectNew(GatewayClientResponse.class, 
                new Object[]{GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED}).andReturn(response);

        PowerMock.replayAll();
        GatewayClientResponse actualResponse = gatewayClientService.runScript(mac, scriptname);
        Assert.assertEquals(response, actualResponse);
        
        PowerMock.verifyAll();
    }

    // A null MAC that is reported blank must give FAILED_INVALIDMACADDRESS before any device
    // lookup, since findById has no expectation here.
    @Test
    public void testRunScriptFailureInvalidMac() throws Exception {
        String mac = null;
        String scriptname = "scriptname";

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
        
        GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
        PowerMock.expectNew(GatewayClientResponse.class, 
                new Object[]{GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS}).andReturn(response);

        PowerMock.replayAll();
        Assert.assertEquals(response, gatewayClientService.runScript(mac, scriptname));
        
        PowerMock.verifyAll();
    }

    // Connected device, but executeCommand returns null; the response comes from the no-argument
    // constructor, and this case pairs it with status ERROR.
    @Test
    public void testRunScriptFailureNullResult() throws Exception {
        String mac = "00:00:00:00:00:00";
        String command = "command";

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        
        GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
        
        ExecCmdService execCmdService = PowerMock.createMock(ExecCmdService.class);
        EasyMock.expect(containerserverServiceFactory.getExecCmdService()).andReturn(execCmdService);
        
        // The second runScript argument must reach executeCommand unchanged, together with the
        // same MAC.
        EasyMock.expect(execCmdService.executeCommand(mac, command)).andReturn(null);
        
        GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
        PowerMock.expectNew(GatewayClientResponse.class, new Object[]{}).andReturn(response);

        // The field is assigned directly on the mock instance; the assertion below compares the
        // returned object with this same instance.
        response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;

        PowerMock.replayAll();
        GatewayClientResponse actualResponse = gatewayClientService.runScript(mac, command);
        Assert.assertEquals(response, actualResponse);
        
        PowerMock.verifyAll();
    }

    // Successful command: the output "output" and status code 2 must each be read exactly once
    // from the CommandResult, and the case pairs them with status OK, statusCode 2 and body
    // "output".
    @Test
    public void testRunScriptSuccecfully() throws Exception {
        String mac = "00:00:00:00:00:00";
        String command = "command";

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        
        GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
        
        ExecCmdService execCmdService = PowerMock.createMock(ExecCmdService.class);
        EasyMock.expect(containerserverServiceFactory.getExecCmdService()).andReturn(execCmdService);
        
        CommandResult result = PowerMock.createMock(CommandResult.class);
        EasyMock.expect(execCmdService.executeCommand(mac, command)).andReturn(result);
        
        String output = "output";
        EasyMock.expect(result.getOutput()).andReturn(output);
        
        int statusCode = 2; 
        EasyMock.expect(result.getStatusCode()).andReturn(statusCode);
        
        GatewayClientResponse response = PowerMock.createMock(GatewayClientResponse.class);
        PowerMock.expectNew(GatewayClientResponse.class, new Object[]{}).andReturn(response);

        response.status = GatewayClientResponse.GatewayClientResponseStatus.OK;
        response.statusCode = statusCode;
        response.body = output;

        PowerMock.replayAll();
        GatewayClientResponse actualResponse = gatewayClientService.runScript(mac, command);
        Assert.assertEquals(response, actualResponse);
        
        PowerMock.verifyAll();
    }
    
    // forceUpgrade with a valid MAC and a connected device, where forceUpgrade on the connection
    // returns true, must give status OK. No expectNew is recorded, so a real GatewayClientResponse
    // is built and its status field is checked directly.
    @Test
    public void testForceUpgrade() throws InvalidSessionException{
        //given
        String mac = "00:11:22:33:44:55";
        GatewayClientResponse response;
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        GatewayDevice gatewayDevice = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
        // The device must be looked up before the upgrade is requested; both calls are expected
        // exactly once.
        EasyMock.expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
        PowerMock.replayAll();
        //when
        response = gatewayClientService.forceUpgrade(mac);
        //then
        Assert.assertEquals(response.status, GatewayClientResponse.GatewayClientResponseStatus.OK);
        
        PowerMock.verifyAll();
    }
    
    // A null MAC that isBlank reports as blank must yield FAILED_INVALIDMACADDRESS. With no
    // findById or forceUpgrade expectation, the service must stop before touching the device
    // connection.
    @Test
    public void testForceUpgradeEmptyMac() throws InvalidSessionException{
        //given
        String mac = null;
        GatewayClientResponse response;
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
        PowerMock.replayAll();
        //when
        response = gatewayClientService.forceUpgrade(mac);
        //then
        Assert.assertEquals(response.status, GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);

        PowerMock.verifyAll();
    }

  /*
   * Unit tests for the gateway client service's forceUpgrade, forceRebootIfRequired and
   * forceUpgradeIfRequired, driven entirely by EasyMock expectations through PowerMock. Each test
   * records the calls the service must make on the inherited collaborators and on the statically
   * stubbed Utils, then calls replayAll, invokes the service once and calls verifyAll. The steps
   * always run in that order: record, replay, act, verify. Any call that was not recorded fails
   * during the act, and any recorded call that never happens fails at verifyAll. The MAC string is a
   * sample value used only as a lookup key.
   */

  // A disconnected device makes forceUpgrade report FAILED_GCDISCONNECTED without attempting an
  // upgrade.
  @Test
  public void testForceUpgradeDisconnected() throws InvalidSessionException {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    
    // mocks
    authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
    // The ensureHasRole call just above is a void call on a mock in record state, so it records an
    // expected ADMIN check. These two stubs then make the MAC non-blank and the device absent.
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
    
    // test
    PowerMock.replayAll();
    GatewayClientResponse response = gatewayClientService.forceUpgrade(mac);
    Assert.assertEquals(response.status, GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
    PowerMock.verifyAll();
  }
  
  // No client row has forceReboot set. All three flags are read, no command is executed, and the
  // method returns false.
  @Test
  public void testForceRebootIfRequiredNoReboot() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    
    // The device only needs to be non-null here. None of its methods are expected, so if the
    // service read its version the test would fail.
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);

    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);  
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
        
    // When no entity is flagged, every entity's flag must be checked.
    expect(gclist.get(0).isForceReboot()).andReturn(false);
    expect(gclist.get(1).isForceReboot()).andReturn(false);
    expect(gclist.get(2).isForceReboot()).andReturn(false);

    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertFalse(isRebootRequired);

    PowerMock.verifyAll();
  }  
  
  // A flagged client on a device below the scripts-directory version threshold gets the command
  // meant for older clients.
  @Test
  public void testForceRebootIfRequiredRebootOldGDClient() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class); 
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);

    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);  
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
        
    expect(gclist.get(0).isForceReboot()).andReturn(false);
    // Only the first two flags are expected. Once the second entity reports true the scan must
    // stop, because an isForceReboot call on the third mock would be unexpected.
    expect(gclist.get(1).isForceReboot()).andReturn(true);

    ExecCmdService mockExec = PowerMock.createMock(ExecCmdService.class); 
    expect(containerserverServiceFactory.getExecCmdService()).andReturn(mockExec);
    
    // The device version is 2.7 and the threshold parameter is 3.5. isAtMinimalVersion is stubbed
    // to false for that pair, so the service chooses the older-client command.
    expect(gdmock.getVersion()).andReturn("2.7");
    
    expect(parameterService.getParameterValue(ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
    
    // testowa - w testowanej funkcji będzie porównanie do wersji 3.5
    expect(Utils.isAtMinimalVersion("2.7", "3.5")).andReturn(false);
    
    CommandResult cmdResult = PowerMock.createMock(CommandResult.class); 
    // The command target is the serial number of the first entity in the list, not the flagged
    // second one. Returning the MAC here makes the executeCommand expectation below match.
    expect(gclist.get(0).getSerialNumber()).andReturn(mac); 
    // Below the threshold the expected command is the literal "reboot &".
    expect(mockExec.executeCommand(mac, "reboot &")).andReturn(cmdResult);
    // A status code of 0 counts as success and leads to the flags being cleared.
    expect(cmdResult.getStatusCode()).andReturn(0);
    
    // Void setter calls on a mock in record state are expectations. After a successful reboot
    // every entity, flagged or not, must have forceReboot cleared and then be saved through
    // updateGatewayClientWithTransaction.
    gclist.get(0).setForceReboot(false);
    GatewayClientEntity gcEntityUpdated = gclist.get(0);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(0))).andReturn(gcEntityUpdated);
    
    gclist.get(1).setForceReboot(false);
    gcEntityUpdated = gclist.get(1);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(1))).andReturn(gcEntityUpdated);
    
    gclist.get(2).setForceReboot(false);
    gcEntityUpdated = gclist.get(2);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(2))).andReturn(gcEntityUpdated);
    
    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertTrue(isRebootRequired);

    PowerMock.verifyAll();
  }

  // Same setup as the previous test, except the device version 3.5 meets the 3.5 threshold.
  @Test
  public void testForceRebootIfRequiredRebootNewGDClient() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class); 
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);

    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);  
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
        
    expect(gclist.get(0).isForceReboot()).andReturn(false);
    expect(gclist.get(1).isForceReboot()).andReturn(true);

    ExecCmdService mockExec = PowerMock.createMock(ExecCmdService.class); 
    expect(containerserverServiceFactory.getExecCmdService()).andReturn(mockExec);
    
    expect(gdmock.getVersion()).andReturn("3.5");
    
    expect(parameterService.getParameterValue(ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
    
    expect(Utils.isAtMinimalVersion("3.5", "3.5")).andReturn(true);
    
    CommandResult cmdResult = PowerMock.createMock(CommandResult.class); 
    expect(gclist.get(0).getSerialNumber()).andReturn(mac); 
    // At or above the threshold the expected command changes to "reboot.sh".
    expect(mockExec.executeCommand(mac, "reboot.sh")).andReturn(cmdResult);
    expect(cmdResult.getStatusCode()).andReturn(0);
    
    gclist.get(0).setForceReboot(false);
    GatewayClientEntity gcEntityUpdated = gclist.get(0);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(0))).andReturn(gcEntityUpdated);
    
    gclist.get(1).setForceReboot(false);
    gcEntityUpdated = gclist.get(1);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(1))).andReturn(gcEntityUpdated);
    
    gclist.get(2).setForceReboot(false);
    gcEntityUpdated = gclist.get(2);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(2))).andReturn(gcEntityUpdated);

    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertTrue(isRebootRequired);

    PowerMock.verifyAll();
  }

  // A reboot command that returns a non-zero status makes the method return false.
  @Test
  public void testForceRebootIfRequiredRebootFailed() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class); 
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);

    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);  
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
        
    expect(gclist.get(0).isForceReboot()).andReturn(false);
    expect(gclist.get(1).isForceReboot()).andReturn(true);

    ExecCmdService mockExec = PowerMock.createMock(ExecCmdService.class); 
    expect(containerserverServiceFactory.getExecCmdService()).andReturn(mockExec);
    
    expect(gdmock.getVersion()).andReturn("3.5");
    
    expect(parameterService.getParameterValue(ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
    
    expect(Utils.isAtMinimalVersion("3.5", "3.5")).andReturn(true);
    
    CommandResult cmdResult = PowerMock.createMock(CommandResult.class); 
    expect(gclist.get(0).getSerialNumber()).andReturn(mac); 
    expect(mockExec.executeCommand(mac, "reboot.sh")).andReturn(cmdResult);
    // Status 1 is a failure. No setForceReboot or update expectations follow, so after a failed
    // command the flags must be left untouched and nothing may be saved.
    expect(cmdResult.getStatusCode()).andReturn(1);
    
    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertFalse(isRebootRequired);

    PowerMock.verifyAll();
  }
  
  // If findById returns null the method returns false before it reads any client rows.
  @Test
  public void testForceRebootIfRequiredRebootNotConnected() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(null);

    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertFalse(isRebootRequired);

    PowerMock.verifyAll();
  }

  // isBlank is stubbed to true and no other call is expected. The method must therefore return
  // false before any device or database lookup.
  @Test
  public void testForceRebootIfRequiredRebootBlankMac() {
        
    // prepare data
    String mac = "";
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(true);

    // test
    PowerMock.replayAll();

    boolean isRebootRequired = gatewayClientService.forceRebootIfRequired(mac);
    Assert.assertFalse(isRebootRequired);

    PowerMock.verifyAll();
  }
  
  // forceUpgradeIfRequired with no connected device: the client rows are still looked up. With a
  // null device, no version check, parameter read or upgrade may follow.
  @Test
  public void testForceUpgradeIfRequiredNotConnected() {
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(null);

    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);

    // test
    PowerMock.replayAll();
    // The method returns nothing, so this test's only check is that exactly the recorded calls
    // happen.
    gatewayClientService.forceUpgradeIfRequired(mac);
    PowerMock.verifyAll();
  }

  // An empty client list must end the method before the best-matched version lookup, because that
  // lookup is not expected here.
  @Test
  public void testForceUpgradeIfRequiredNoGatewayClient() {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
        
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class); 
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);

    // test
    PowerMock.replayAll();

    gatewayClientService.forceUpgradeIfRequired(mac);

    PowerMock.verifyAll();
  }  

  // A null best-matched version must end the method before the device version or any parameter is
  // read.
  @Test
  public void testForceUpgradeIfRequiredNoGatewayClientVersion() {
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    GatewayDevice gdmock = PowerMock.createMock(GatewayDevice.class); 
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdmock);
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
    GatewayClientVersionEntity gcVersionEntity = null; 
    expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gcVersionEntity);

    // test
    PowerMock.replayAll();

    gatewayClientService.forceUpgradeIfRequired(mac);

    PowerMock.verifyAll();
  }
  
  // The device is at 2.7, below the 3.5 minimum, and no force-reboot limit is configured. The
  // upgrade is sent without flagging any client for reboot.
  @Test
  public void testForceUpgradeIfRequiredLowerVersion() throws InvalidSessionException {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayDevice gdEntity = PowerMock.createMock(GatewayDevice.class);
    String gdVersion = "2.7";
    
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdEntity);
    
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
    
    GatewayClientVersionEntity gcVersionEntity = PowerMock.createMock(GatewayClientVersionEntity.class); 
    String gcVersionString = "3.5";
    
    expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gcVersionEntity);
    
    expect(gdEntity.getVersion()).andReturn(gdVersion);
    
    expect(gcVersionEntity.getMinVersion()).andReturn(gcVersionString);

    // Stubbing this comparison to false marks the device as outdated, which leads the service on
    // to the force-reboot limit and then the upgrade.
    expect(Utils.isAtMinimalVersion(gdVersion, gcVersionString)).andReturn(false);

    // A null GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT means no setForceReboot or update calls are
    // expected on the two entities.
    expect(parameterService.getParameterValue(ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn(null);
    
    // The second isBlank and findById pair belongs to the upgrade step, which repeats its own MAC
    // and connection checks before gatewayDeviceConnection.forceUpgrade is called.
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdEntity);    
    expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);

    // test
    PowerMock.replayAll();

    gatewayClientService.forceUpgradeIfRequired(mac);

    PowerMock.verifyAll();
  }
  
  // The device at 3.5 meets the 3.5 minimum, so nothing may be called after the version check: no
  // parameter read, no reboot flagging and no upgrade.
  @Test
  public void testForceUpgradeIfRequiredEqualOrHigherVersion() throws InvalidSessionException {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayDevice gdEntity = PowerMock.createMock(GatewayDevice.class);
    String gdVersion = "3.5";
    
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdEntity);
    
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
    
    GatewayClientVersionEntity gcVersionEntity = PowerMock.createMock(GatewayClientVersionEntity.class); 
    String gcVersionString = "3.5";
    
    expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gcVersionEntity);
    
    expect(gdEntity.getVersion()).andReturn(gdVersion);
    
    expect(gcVersionEntity.getMinVersion()).andReturn(gcVersionString);

    expect(Utils.isAtMinimalVersion(gdVersion, gcVersionString)).andReturn(true);

    // test
    PowerMock.replayAll();

    gatewayClientService.forceUpgradeIfRequired(mac);

    PowerMock.verifyAll();
  }
  
  // The device is at 3.0, below the 3.5 minimum, and the force-reboot limit is 3.5. Every client
  // is flagged for reboot and saved before the upgrade is sent.
  @Test
  public void testForceUpgradeIfRequiredRebootLowerVersion() throws InvalidSessionException {
        
    // prepare data
    String mac = "00:11:22:33:44:55";
    GatewayDevice gdEntity = PowerMock.createMock(GatewayDevice.class);
    String gdVersion = "3.0";
    
    // mocks
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdEntity);
    
    GatewayClientEntity gcEntity; 
    List<GatewayClientEntity> gclist = new ArrayList<GatewayClientEntity>();
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);
    gcEntity = PowerMock.createMock(GatewayClientEntity.class);
    gclist.add(gcEntity);    
    
    expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(gclist);
    
    GatewayClientVersionEntity gcVersionEntity = PowerMock.createMock(GatewayClientVersionEntity.class); 
    String gcVersionString = "3.5";
    
    expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gcVersionEntity);
    
    expect(gdEntity.getVersion()).andReturn(gdVersion);
    
    expect(gcVersionEntity.getMinVersion()).andReturn(gcVersionString);

    expect(Utils.isAtMinimalVersion(gdVersion, gcVersionString)).andReturn(false);
    // The same comparison is expected twice with the same values. Because the force-reboot limit
    // returned below is also 3.5, a comparison of 3.0 against that limit would match these
    // arguments as well.
    expect(Utils.isAtMinimalVersion(gdVersion, gcVersionString)).andReturn(false);    
    expect(parameterService.getParameterValue(ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn("3.5");

    // In record state each entity must receive setForceReboot(true) followed by a transactional
    // update. Both entities are flagged, not just one.
    gclist.get(0).setForceReboot(true);
    GatewayClientEntity gcEntityUpdated = gclist.get(0);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(0))).andReturn(gcEntityUpdated);
    
    gclist.get(1).setForceReboot(true);  
    gcEntityUpdated = gclist.get(1);
    expect(gatewayClientDAO.updateGatewayClientWithTransaction(gclist.get(1))).andReturn(gcEntityUpdated);
    
    // After flagging, the upgrade step runs its own blank and connection checks, and
    // gatewayDeviceConnection.forceUpgrade reports success.
    expect(Utils.isBlank(mac)).andReturn(false);
    expect(gatewayDeviceConnection.findById(mac)).andReturn(gdEntity);    
    expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
    
    // test
    PowerMock.replayAll();

    gatewayClientService.forceUpgradeIfRequired(mac);

    PowerMock.verifyAll();
  }

	/*
	 * Unit tests drive the gateway-client service through forced upgrades, comm-server URL lookup,
	 * connect and disconnect status updates, and device-id listing, with every collaborator replaced
	 * by a PowerMock/EasyMock mock. Each test records the calls it expects on the inherited mocks
	 * (DAOs, device connection, connector, parameter service, system support and static Utils), stubs
	 * constructors with expectNew where the service builds objects, and then calls replayAll. It then
	 * invokes a single method on the inherited gatewayClientService and ends with verifyAll, so a test
	 * fails both when the service skips an expected call and when it makes an unrecorded one. The
	 * recorded calls spell out the branches the service must take for each input.
	 */

	/**
	 * PowerMockRunner is needed because plain JUnit cannot intercept constructor calls or static
	 * methods such as Utils.isBlank.
	 */

	// For expectNew to catch a constructor call, the class doing the instantiating must be
	// prepared, here GatewayClientServiceImpl. The other listed classes are ones whose statics
	// or constructors PowerMock may intercept.

	// Device below the client minimum and not above the reboot threshold: every client of the mac
	// is flagged for a forced reboot and saved in its own transaction, and then the upgrade is
	// applied.
	@Test
	public void testForceUpgradeIfRequiredRebootEqualVersion() throws InvalidSessionException {
		
		// The mac is only an opaque key passed to the mocks, so its format is never checked here.
		String mac = "00:11:22:33:44:55";
		GatewayDevice gatewayDevice = createMock(GatewayDevice.class);
		String deviceVersion = "3.0";
		
		// Utils is mocked, so each static call has to be recorded with the exact arguments the
		// service will pass.
		expect(Utils.isBlank(mac)).andReturn(false);
		// Get current build version from gateway device
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		// Get gateway client min version from the version perspective
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		// The two client mocks returned here are the same objects that later receive
		// setForceReboot, so the service must act on the entities it got from this lookup.
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		GatewayClientVersionEntity gatewayClientVersion = createMock(GatewayClientVersionEntity.class); 
		String minClientVersion = "3.5";
		expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		expect(gatewayDevice.getVersion()).andReturn(deviceVersion);
		expect(gatewayClientVersion.getMinVersion()).andReturn(minClientVersion);
		// The branch is chosen by this stubbed false, not by comparing "3.0" with "3.5". False
		// means the device is below the minimum client version, so the upgrade path is taken.
		expect(Utils.isAtMinimalVersion(deviceVersion, minClientVersion)).andReturn(false);
		// Check if we should only reboot without full upgrade
		String forceVersion = "3.0";
		// The reboot threshold is read from the parameter service, not stored in the service
		// itself.
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn(forceVersion);
		// False here picks the reboot-flag branch. In the sibling test, true skips it.
		expect(Utils.isAtMinimalVersion(deviceVersion, forceVersion)).andReturn(false);
		// Calling a setter on a mock during recording registers an expected void call, so the
		// service must call setForceReboot(true) on each client exactly once.
		client1.setForceReboot(true);
		// Both clients must be saved through the transactional update, not the plain
		// updateGatewayClient used by the status tests.
		expect(gatewayClientDAO.updateGatewayClientWithTransaction(client1)).andReturn(client1);
		client2.setForceReboot(true);
		expect(gatewayClientDAO.updateGatewayClientWithTransaction(client2)).andReturn(client2);
		// Apply upgrade
		expect(Utils.isBlank(mac)).andReturn(false);
		// The blank check and the device lookup are expected a second time, so applying the
		// upgrade validates the mac and fetches the device again rather than reusing the first
		// lookup.
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		// The result of forceUpgrade is stubbed true; nothing in the test inspects what the
		// service does with it.
		expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		
		// From here on, calls on the mocks are checked against the recording instead of being
		// recorded.
		replayAll();
		
		gatewayClientService.forceUpgradeIfRequired(mac);
		
		// Fails if any recorded call, such as forceUpgrade or either client update, was never
		// made.
		verifyAll();		
	}
	
	
	// Same flow as the equal-version test, except that the threshold check returns true. No
	// setForceReboot or client update is recorded, so either one would fail the test, yet the
	// upgrade is still forced.
	@Test
	public void testForceUpgradeIfRequiredRebootHigherVersion() throws InvalidSessionException {
		
		String mac = "00:11:22:33:44:55";
		GatewayDevice gatewayDevice = createMock(GatewayDevice.class);
		String deviceVersion = "3.0";
		
		expect(Utils.isBlank(mac)).andReturn(false);
		// Get current build version from gateway device
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		// Get gateway client min version from the version perspective
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		GatewayClientVersionEntity gatewayClientVersion = createMock(GatewayClientVersionEntity.class); 
		String minClientVersion = "3.5";
		expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		expect(gatewayDevice.getVersion()).andReturn(deviceVersion);
		expect(gatewayClientVersion.getMinVersion()).andReturn(minClientVersion);
		expect(Utils.isAtMinimalVersion(deviceVersion, minClientVersion)).andReturn(false);
		// Check if we should only reboot without full upgrade
		String forceVersion = "2.7";
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn(forceVersion);
		// True takes the device past the reboot threshold, so the clients are left unchanged.
		expect(Utils.isAtMinimalVersion(deviceVersion, forceVersion)).andReturn(true);
		// Apply upgrade
		expect(Utils.isBlank(mac)).andReturn(false);
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		
		replayAll();
		
		gatewayClientService.forceUpgradeIfRequired(mac);
		
		verifyAll();		
	}
	
	// A non-blank mac is resolved through the connector, and the service must wrap the URL in a
	// new SUCCESS response.
	@Test
	public void testGetCommServerUrlSuccessfully() throws Exception {
		
		String mac = "testMac";
		expect(Utils.isBlank(mac)).andReturn(false);
		String url = "testUrl";
		// The connector is the only source of the URL, and its result is passed to the constructor
		// unchanged.
		expect(connector.getVeryfiedServerUrl(mac)).andReturn(url);
		
		GetCommServerUrlResponse response = createMock(GetCommServerUrlResponse.class);
		// expectNew makes the service's constructor call return this mock. The constructor must
		// get exactly SUCCESS and the URL string.
		expectNew(GetCommServerUrlResponse.class, GetCommServerUrlResponse.Status.SUCCESS, url).andReturn(response);
		
		replayAll();
		
		GetCommServerUrlResponse actual = gatewayClientService.getCommServerUrl(mac);
		
		// Equality with the stubbed instance proves the service returns the object it built, not a
		// copy or a different response.
		Assert.assertEquals(response, actual);
		
		verifyAll();		
		
	}
	
	// A blank mac short-circuits to an error response. No connector call is recorded, so one would
	// fail the test.
	@Test
	public void testGetCommServerUrlBlankMac() throws Exception {
		
		String mac = "";
		expect(Utils.isBlank(mac)).andReturn(true);
		
		GetCommServerUrlResponse response = createMock(GetCommServerUrlResponse.class);
		// The error path uses the single-argument constructor that takes NO_MAC, unlike the
		// success path's status and URL pair.
		expectNew(GetCommServerUrlResponse.class, GetCommServerUrlResponse.ErrorCode.NO_MAC).andReturn(response);
		
		replayAll();
		
		GetCommServerUrlResponse actual = gatewayClientService.getCommServerUrl(mac);
		
		Assert.assertEquals(response, actual);
		
		verifyAll();				
	}
	
	// Connect with a session already stored: a new session entity is built from the device and
	// server URL and passed to update rather than save. Then each client gets the device's build,
	// version and connection date.
	@Test
	public void testUpdateGatewayClientStatusConnectedWithExistingSession() throws Exception {
		
		String mac = "testMac";
		boolean connected = true;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = createMock(GatewayClientSessionEntity.class);
		// The existing session is only looked up. No calls on it are recorded, so the service must
		// not read or change it.
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);

		GatewayDevice gatewayDevice = createMock(GatewayDevice.class);
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientSessionEntity newSession = createMock(GatewayClientSessionEntity.class);
		// The new session is always created from the freshly fetched device plus the server URL
		// argument, even when a session already exists.
		expectNew(GatewayClientSessionEntity.class, gatewayDevice, serverUrl).andReturn(newSession);
		// A found session leads to updateGatewayClientSession. The sibling test shows that no
		// session leads to saveGatewayClientSession.
		expect(gatewayClientSessionDAO.updateGatewayClientSession(newSession)).andReturn(newSession);
		
		// The leading zero makes 01 an octal literal. It still equals 1, so the value is
		// unaffected.
		int buildNo = 01;
		// times(2) matches two clients, each reading the device once: with client1 and client2
		// that makes two getBuildNo, two getVersion and two getConnectedDate calls.
		expect(gatewayDevice.getBuildNo()).andReturn(buildNo).times(2);
		String version = "1.0";
		expect(gatewayDevice.getVersion()).andReturn(version).times(2);
		Date connectedDate = new Date();
		expect(gatewayDevice.getConnectedDate()).andReturn(connectedDate).times(2);
		
		// Each client must receive exactly these three values from the device, and the recording
		// fixes the arguments.
		client1.setBuildNo(buildNo);
		client1.setVersion(version);
		client1.setConnectedDate(connectedDate);
		client2.setBuildNo(buildNo);
		client2.setVersion(version);
		client2.setConnectedDate(connectedDate);
		
		// Status changes save through the plain update, not the transactional one.
		expect(gatewayClientDAO.updateGatewayClient(client1)).andReturn(client1);
		expect(gatewayClientDAO.updateGatewayClient(client2)).andReturn(client2);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}

	// Same as the existing-session case, except that the null lookup result must lead to
	// saveGatewayClientSession instead of an update.
	@Test
	public void testUpdateGatewayClientStatusConnectedWithoutExistingSession() throws Exception {
		
		String mac = "testMac";
		boolean connected = true;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = null;
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);

		GatewayDevice gatewayDevice = createMock(GatewayDevice.class);
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientSessionEntity newSession = createMock(GatewayClientSessionEntity.class);
		expectNew(GatewayClientSessionEntity.class, gatewayDevice, serverUrl).andReturn(newSession);
		expect(gatewayClientSessionDAO.saveGatewayClientSession(newSession)).andReturn(newSession);
		
		int buildNo = 01;
		expect(gatewayDevice.getBuildNo()).andReturn(buildNo).times(2);
		String version = "1.0";
		expect(gatewayDevice.getVersion()).andReturn(version).times(2);
		Date connectedDate = new Date();
		expect(gatewayDevice.getConnectedDate()).andReturn(connectedDate).times(2);
		
		client1.setBuildNo(buildNo);
		client1.setVersion(version);
		client1.setConnectedDate(connectedDate);
		client2.setBuildNo(buildNo);
		client2.setVersion(version);
		client2.setConnectedDate(connectedDate);
		
		expect(gatewayClientDAO.updateGatewayClient(client1)).andReturn(client1);
		expect(gatewayClientDAO.updateGatewayClient(client2)).andReturn(client2);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}

	// When the device lookup returns null, the service must stop: no session is built or saved and
	// no client is touched, because none of those calls is recorded.
	@Test
	public void testUpdateGatewayClientStatusCconnectedAndNotFoundDevice() throws Exception {
		
		String mac = "testMac";
		boolean connected = true;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = null;
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);

		// A null device still follows the client and session lookups, so both of those calls
		// happen before the device check.
		GatewayDevice gatewayDevice = null;
		expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}
	
	// Disconnect when the stored session belongs to the reporting server: each client gets the
	// current time as its disconnect date, the session is removed by its own mac, and both clients
	// are saved.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedFromTheSameServer() throws Exception {
		
		String mac = "testMac";
		boolean connected = false;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = createMock(GatewayClientSessionEntity.class);
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);
		
		Date disconnectedDate = new Date();
		// The time comes from systemSupport, not new Date(), so the test can pin it. times(2)
		// means one read per client, not one shared read.
		expect(systemSupport.getCurrentDate()).andReturn(disconnectedDate).times(2);
		client1.setDisconnectedDate(disconnectedDate);
		client2.setDisconnectedDate(disconnectedDate);
		
		// Stubbed equal to the serverUrl argument, which selects the removal branch.
		expect(foundSession.getServerUrl()).andReturn(serverUrl);
		
		// The mac for removal is read from the session, not taken from the method argument; here
		// both are "testMac".
		expect(foundSession.getMac()).andReturn(mac);
		expect(gatewayClientSessionDAO.removeGatewayClientSession(mac)).andReturn(true);
		
		expect(gatewayClientDAO.updateGatewayClient(client1)).andReturn(client1);
		expect(gatewayClientDAO.updateGatewayClient(client2)).andReturn(client2);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}
	
	// When the stored session names a different server, the session is kept, because no removal is
	// recorded, but the clients still get their disconnect date.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedFromAnotherServer() throws Exception {
		
		String mac = "testMac";
		boolean connected = false;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = createMock(GatewayClientSessionEntity.class);
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);
		
		Date disconnectedDate = new Date();
		expect(systemSupport.getCurrentDate()).andReturn(disconnectedDate).times(2);
		client1.setDisconnectedDate(disconnectedDate);
		client2.setDisconnectedDate(disconnectedDate);
		
		// A differing URL is what prevents removal, since another server now owns the session.
		expect(foundSession.getServerUrl()).andReturn("someAnotherServerUrl");
		
		expect(gatewayClientDAO.updateGatewayClient(client1)).andReturn(client1);
		expect(gatewayClientDAO.updateGatewayClient(client2)).andReturn(client2);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}
	
	// With no stored session, the disconnect only stamps and saves the clients. There is no URL
	// comparison and no removal.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedWithoutExistingSession() throws Exception {
		
		String mac = "testMac";
		boolean connected = false;
		String serverUrl = "testServerUrl";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		GatewayClientSessionEntity foundSession = null;
		expect(gatewayClientSessionDAO.findGatewayClientSessionByMac(mac)).andReturn(foundSession);
		
		Date disconnectedDate = new Date();
		expect(systemSupport.getCurrentDate()).andReturn(disconnectedDate).times(2);
		client1.setDisconnectedDate(disconnectedDate);
		client2.setDisconnectedDate(disconnectedDate);
		
		expect(gatewayClientDAO.updateGatewayClient(client1)).andReturn(client1);
		expect(gatewayClientDAO.updateGatewayClient(client2)).andReturn(client2);
		
		replayAll();
		
		gatewayClientService.updateGatewayClientStatus(mac, connected, serverUrl);
		
		verifyAll();
		 
	}	
	
	// Only clients whose deleted flag is false contribute their id. The result is a Set, so order
	// and duplicates do not matter.
	@Test
	public void testGetDeviceIdsWithSomeClients() {
		
		String mac = "testMac";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client1 = createMock(GatewayClientEntity.class);
		clients.add(client1);
		GatewayClientEntity client2 = createMock(GatewayClientEntity.class);
		clients.add(client2);
		GatewayClientEntity client3 = createMock(GatewayClientEntity.class);
		clients.add(client3);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		
		// Trace: client1 is not deleted and gives 1, client2 is deleted and is skipped, client3 is
		// not deleted and gives 3, so the expected set is {1, 3}.
		expect(client1.getDeleted()).andReturn(false);
		expect(client1.getGatewayClientId()).andReturn(1);

		// No getGatewayClientId is recorded for client2, so the deleted flag must be checked
		// before the id is read.
		expect(client2.getDeleted()).andReturn(true);
		
		expect(client3.getDeleted()).andReturn(false);
		expect(client3.getGatewayClientId()).andReturn(3);

		replayAll();
		
		Set<Integer> actual = gatewayClientService.getDeviceIds(mac);
		
		Set<Integer> expected = new HashSet<Integer>();
		expected.add(1);
		expected.add(3);
		Assert.assertEquals(expected, actual);
		
		verifyAll();
	}
	
	// An empty client list must yield an empty set, not null.
	@Test
	public void testGetDeviceIdsWithNoClients() {
		
		String mac = "testMac";
		
		List<GatewayClientEntity> clients = new ArrayList<GatewayClientEntity>();
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

		replayAll();
		
		Set<Integer> actual = gatewayClientService.getDeviceIds(mac);
		
		Set<Integer> expected = new HashSet<Integer>();
		Assert.assertEquals(expected, actual);
		
		verifyAll();
	}
	
	// A null mac must end in NullPointerException. No mock call is recorded, and verifyAll is
	// never reached once the exception is thrown.
	@Test(expected = NullPointerException.class)
	public void testGetDeviceIdsWithNullMac() {
		
		replayAll();
		
		gatewayClientService.getDeviceIds(null);
		
		verifyAll();
	}
}
