/*
 * Unit tests for GatewayClientServiceImpl that drive it through the EasyMock record, replay and
 * verify cycle under PowerMock. Each test records the exact calls the service should make on the
 * DAO, device connection, auth and service collaborators held by the GatewayClientServiceInternal
 * base class. It then calls replayAll, invokes one service method and ends with verifyAll, so any
 * missing or unexpected call fails the test. PowerMock also intercepts constructor calls through
 * expectNew and static calls such as Utils.isBlank, which works only for classes listed in
 * PrepareForTest.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import static org.easymock.EasyMock.expect;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.UpnpForwardingService;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

/**
 * The runner loads the listed classes through PowerMock's class loader. GatewayClientServiceImpl
 * must be listed so that expectNew can catch the new HashMap and new VerifyGcResponse calls made
 * inside it, and Utils must be listed so that its static isBlank can be mocked.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class,
		GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class, GatewayClientResponse.class,
		VerifyGcResponse.class, URL.class, DebuglogEntity.class })
public class GatewayClientServiceTests extends GatewayClientServiceInternal {
	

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
	
	
}
