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
package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner is needed because plain JUnit cannot intercept constructor calls or static
 * methods such as Utils.isBlank.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({
		// For expectNew to catch a constructor call, the class doing the instantiating must be
		// prepared, here GatewayClientServiceImpl. The other listed classes are ones whose statics
		// or constructors PowerMock may intercept.
		GatewayClientServiceImpl.class, 
		Date.class,
		DigestUtils.class,
		HashMap.class,
		GetCommServerUrlResponse.class,
		Utils.class,
		GatewayClientSessionEntity.class,
		GatewayClientResponse.class,
		VerifyGcResponse.class,
		URL.class,
		DebuglogEntity.class
})
public class GatewayClientServiceTests extends GatewayClientServiceInternal {	
	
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
