/*
 * Unit tests for GDServerCallbacks that drive its connected, disconnected and receivedLogs
 * callbacks and its GatewayClientConnectedHandler against PowerMock mocks. setUp builds a real
 * callbacks object and injects a fresh mock for each collaborator through setters. Every test
 * follows the same order: record expectations, call replayAll, invoke the method, then verifyAll.
 * In record state a void call on a mock becomes an expectation, and verifyAll fails if any
 * recorded call was missed or made a different number of times. The mocks are not strict, so an
 * unexpected call throws an AssertionError, but the order of recorded calls is not checked.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;

import com.weldenor.gdserver.rest.response.SetRegisteredResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.task.TaskExecutor;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;

/**
 * PowerMockRunner is what makes PrepareForTest take effect: the listed classes are loaded through
 * PowerMock's class loader so they can be mocked beyond what plain EasyMock allows.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GDServerCallbacks.class, Date.class})
public class GDServerCallbacksTests {
	// The only real object here; every other field holds a mock that setUp replaces before each
	// test, so no recorded expectation carries over from one test to the next.
	private GDServerCallbacks gdServerCallbacks;
	private EventlogService eventlogService;
	private GatewayClientService gatewayClientService;
	private LanDeviceService lanDeviceService;
	private TaskExecutor taskExecutor;
	private GatewayClientDAO gatewayClientDAO;
	private DeviceSessions sessions;
	private Connector connector;
	private DomainService domainService;
	private DynDNSService dynDNSService;
	
	@Before
	public void setUp() {
		// setUp only creates and injects mocks and records nothing, so each test starts from empty
		// expectations.
		gdServerCallbacks = new GDServerCallbacks();
		gatewayClientService = PowerMock.createMock(GatewayClientService.class);
		gdServerCallbacks.setGatewayClientService(gatewayClientService);
		lanDeviceService = PowerMock.createMock(LanDeviceService.class);
		gdServerCallbacks.setLanDeviceService(lanDeviceService);
		eventlogService = PowerMock.createMock(EventlogService.class);
		gdServerCallbacks.setEventlogService(eventlogService);
		taskExecutor = PowerMock.createMock(TaskExecutor.class);
		gdServerCallbacks.setTaskExecutor(taskExecutor);
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		gdServerCallbacks.setGatewayClientDAO(gatewayClientDAO);
		sessions = PowerMock.createMock(DeviceSessions.class);
		gdServerCallbacks.setSessions(sessions);	
		connector = PowerMock.createMock(Connector.class);
		gdServerCallbacks.setConnector(connector);
		domainService = PowerMock.createMock(DomainService.class);
		gdServerCallbacks.setDomainService(domainService);
		dynDNSService = PowerMock.createMock(DynDNSService.class);
		gdServerCallbacks.setDynDNSService(dynDNSService);
	}
		
	// Connected with an explicit registered flag for a MAC that already has a gateway client
	// record: the list is looked up once, the session is stored and a connect handler is handed to
	// the executor. No connector or DynDNS expectation is recorded, so calling either would fail
	// the test.
	@Test
	public void testConnectedRegisteredDevice() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String publicIP = "203.0.113.10";
		String localIP = "192.168.1.12";
		String commServerUrl = "http://commserver.example";
		// A non-null flag; compare the null cases below, which expect the lookup twice and a
		// setRegistered call.
		boolean registered = false;
		// The list is itself a mock, so only isEmpty is answered and any other call on it has no
		// expectation.
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		expect(clients.isEmpty()).andReturn(false);
		sessions.add(mac, commServerUrl);
		Capture<GDServerCallbacks.GatewayClientConnectedHandler> captureGatewayClientConnectedHandler = new Capture<>();
		// The executor is a mock, so the handler is captured rather than run, and its fields are
		// checked after the call.
		taskExecutor.execute(EasyMock.capture(captureGatewayClientConnectedHandler));
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.connected(mac, publicIP, localIP, commServerUrl, registered);
		
		//then
		Assert.assertEquals(mac, captureGatewayClientConnectedHandler.getValue().mac);		
		// The captured handler must carry the same public and local addresses that connected
		// received.
		Assert.assertEquals(publicIP, captureGatewayClientConnectedHandler.getValue().publicIpAddress);		
		Assert.assertEquals(localIP, captureGatewayClientConnectedHandler.getValue().localIpAddress);
		PowerMock.verifyAll();
	}
	
	// Registered flag is null, no gateway client exists and DynDNS reports the MAC unregistered.
	// In that case connected must query the DAO, isEmpty and isRegistered exactly twice each and
	// call setRegistered(mac, false). No sessions.add or executor call is recorded, so such a
	// device gets no session and no handler.
	@Test
	public void testConnectedNoRegisteredDeviceAndNoDynDnsRegistered() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String publicIP = "203.0.113.10";
		String localIP = "192.168.1.12";
		String commServerUrl = "http://commserver.example";
		// A boxed Boolean so null can be passed; with null, the expectations below require the
		// doubled lookups and a setRegistered call.
		Boolean registered = null;
		
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		// times(2) together with verifyAll means exactly two calls; one more or one fewer fails
		// the test.
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients).times(2);
		expect(clients.isEmpty()).andReturn(true).times(2);
		
		expect(dynDNSService.isRegistered(mac)).andReturn(false).times(2);
				
		// The response mock is replayed with no expectations, so connected must not call any
		// method on it.
		SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
		expect(connector.setRegistered(mac, false)).andReturn(response);
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.connected(mac, publicIP, localIP, commServerUrl, registered);

		//then
		PowerMock.verifyAll();	
		
	}

    // Same null flag and no client record, but DynDNS reports the MAC registered, so
    // setRegistered(mac, true) is expected together with a stored session and an executed handler.
    @Test
    public void testConnectedNoRegisteredDeviceAndDynDnsRegistered() {
        //given
        String mac = "00:1A:B6:00:0B:B5";
        String publicIP = "203.0.113.10";
        String localIP = "192.168.1.12";
        String commServerUrl = "http://commserver.example";
        Boolean registered = null;

        List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients).times(2);
        expect(clients.isEmpty()).andReturn(true).times(2);

        // This true is the only input that differs from the test above, and it switches
        // setRegistered to true and adds the session and the handler.
        expect(dynDNSService.isRegistered(mac)).andReturn(true).times(2);

        sessions.add(mac, commServerUrl);

        Capture<GDServerCallbacks.GatewayClientConnectedHandler> captureGatewayClientConnectedHandler = new Capture<>();
        taskExecutor.execute(EasyMock.capture(captureGatewayClientConnectedHandler));

        SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
        expect(connector.setRegistered(mac, true)).andReturn(response);

        PowerMock.replayAll();

        //when
        gdServerCallbacks.connected(mac, publicIP, localIP, commServerUrl, registered);

        //then
		Assert.assertEquals(mac, captureGatewayClientConnectedHandler.getValue().mac);
		Assert.assertEquals(publicIP, captureGatewayClientConnectedHandler.getValue().publicIpAddress);
		Assert.assertEquals(localIP, captureGatewayClientConnectedHandler.getValue().localIpAddress);

        PowerMock.verifyAll();

    }

    // Null flag with an existing client record: isEmpty returns false twice and setRegistered(mac,
    // true) follows. No dynDNSService expectation is recorded, so the non-empty client list must
    // settle the outcome without asking DynDNS.
    @Test
    public void testConnectedRegisteredDeviceAndDynDnsRegistered() {
        //given
        String mac = "00:1A:B6:00:0B:B5";
        String publicIP = "203.0.113.10";
        String localIP = "192.168.1.12";
        String commServerUrl = "http://commserver.example";
        Boolean registered = null;

        List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients).times(2);
        expect(clients.isEmpty()).andReturn(false).times(2);

        sessions.add(mac, commServerUrl);

        Capture<GDServerCallbacks.GatewayClientConnectedHandler> captureGatewayClientConnectedHandler = new Capture<>();
        taskExecutor.execute(EasyMock.capture(captureGatewayClientConnectedHandler));

        SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
        expect(connector.setRegistered(mac, true)).andReturn(response);

        PowerMock.replayAll();

        //when
        gdServerCallbacks.connected(mac, publicIP, localIP, commServerUrl, registered);

        //then
		Assert.assertEquals(mac, captureGatewayClientConnectedHandler.getValue().mac);		
		Assert.assertEquals(publicIP, captureGatewayClientConnectedHandler.getValue().publicIpAddress);		
		Assert.assertEquals(localIP, captureGatewayClientConnectedHandler.getValue().localIpAddress);

        PowerMock.verifyAll();
    }
	
	// Disconnect where the stored session points at the same comm server URL that the disconnect
	// comes from; only in this case is sessions.remove recorded. The status update to false and
	// the DISCONNECT event are expected in all three registered-device disconnect tests.
	@Test
	public void testDisconnectedRegisteredDeviceFromTheSameServer() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String commServerUrl = "http://commserver.example";
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		expect(clients.isEmpty()).andReturn(false);
		
		// Returning the same URL that is passed to disconnected is what makes the remove below
		// expected.
		expect(sessions.get(mac)).andReturn(commServerUrl);
		sessions.remove(mac);

		// The third argument of disconnected, here "nothing", must reach registerEventlog as its
		// last argument, with null before it.
		gatewayClientService.updateGatewayClientStatus(mac, false, commServerUrl);
		eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, "203.0.113.10", null, "nothing");
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.disconnected("00:1A:B6:00:0B:B5", "203.0.113.10", "nothing", commServerUrl);
		
		//then
		PowerMock.verifyAll();
	}
	
	// The stored session belongs to a different comm server, so no remove is recorded and the
	// session must stay mapped to that server; status and event log are still updated.
	@Test
	public void testDisconnectedRegisteredDeviceFromAnotherServer() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String commServerUrl = "http://commserver.example";
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		expect(clients.isEmpty()).andReturn(false);
		
		expect(sessions.get(mac)).andReturn("someAnotherCommServerUrl");
		
		gatewayClientService.updateGatewayClientStatus(mac, false, commServerUrl);
		eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, "203.0.113.10", null, "nothing");
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.disconnected("00:1A:B6:00:0B:B5", "203.0.113.10", "nothing", commServerUrl);
		
		//then
		PowerMock.verifyAll();
	}
	
	// No stored session: get returns null and, as with a different server, remove must not be
	// called.
	@Test
	public void testDisconnectedRegisteredDeviceWithNoStoredSession() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String commServerUrl = "http://commserver.example";
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		expect(clients.isEmpty()).andReturn(false);
		
		expect(sessions.get(mac)).andReturn(null);
		
		gatewayClientService.updateGatewayClientStatus(mac, false, commServerUrl);
		eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, "203.0.113.10", null, "nothing");
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.disconnected("00:1A:B6:00:0B:B5", "203.0.113.10", "nothing", commServerUrl);
		
		//then
		PowerMock.verifyAll();
	}
	
	// Disconnect for a MAC with no client record and no DynDNS registration, each checked once.
	// Nothing else is recorded, so no session lookup, status update or event log may happen.
	@Test
	public void testDisconnectedNoRegisteredDeviceAndNoDynDnsRegistered() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String commServerUrl = "http://commserver.example";
		
		List<GatewayClientEntity> clients = PowerMock.createMock(List.class);
		expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		expect(clients.isEmpty()).andReturn(true);
				
		expect(dynDNSService.isRegistered(mac)).andReturn(false);
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.disconnected(mac, "203.0.113.10", "nothing", commServerUrl);

		//then
		PowerMock.verifyAll();
	}
	
	// EasyMock matches arguments with equals, so the fresh empty list passed at call time matches
	// the empty list recorded here.
	@Test
	public void testReceivedLogs() {
		//given
		gatewayClientService.processLogs("00:1A:B6:00:0B:B5", new ArrayList<>());
		
		PowerMock.replayAll();
		
		//when
		gdServerCallbacks.receivedLogs("00:1A:B6:00:0B:B5", new ArrayList<>());
		
		//then
		PowerMock.verifyAll();
	}
	
	
	// Runs the connect handler directly instead of through the executor. Creating it with
	// gdServerCallbacks.new binds the inner class to this test's callbacks object, so it uses the
	// mocks injected in setUp.
	@Test
	public void testGatewayClientConnectedHandler() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String publicIP = "203.0.113.10";
		String localIP = "192.168.1.2";
		String commServerUrl = "http://commserver.example";
		eventlogService.registerEventlog(GCEventType.CONNECT, mac, publicIP, null, null);
		gatewayClientService.updateGatewayClientStatus(mac, true, commServerUrl);
		// setUpUpnpForwarding is expected with null as its second argument.
		gatewayClientService.setUpUpnpForwarding(mac, null);
		lanDeviceService.updateLanDeviceAfterConnect(mac);
		
		expect(domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIP)).andReturn(true);
		
		gatewayClientService.setUpLocalIpDomain(mac, localIP);

		dynDNSService.notifyCommServer(mac);

		// Returning false is what makes the forceUpgradeIfRequired call below expected; compare
		// the reboot test.
		expect(gatewayClientService.forceRebootIfRequired(mac)).andReturn(false);

		gatewayClientService.forceUpgradeIfRequired(mac);
		
		PowerMock.replayAll();
		
		//when
		GDServerCallbacks.GatewayClientConnectedHandler handler = gdServerCallbacks.new GatewayClientConnectedHandler(mac, publicIP, localIP, commServerUrl);
		// run executes on the test thread, so verifyAll right after it sees every call the handler
		// made.
		handler.run();
		
		PowerMock.verifyAll();
	}
	
	// Same handler flow, but forceRebootIfRequired returns true and no forceUpgradeIfRequired is
	// recorded, so an upgrade attempt after a reboot fails the test.
	@Test
	public void testGatewayClientConnectedHandlerRebootDone() {
		//given
		String mac = "00:1A:B6:00:0B:B5";
		String publicIP = "203.0.113.10";
		String localIP = "192.168.1.2";
		String commServerUrl = "http://commserver.example";
		eventlogService.registerEventlog(GCEventType.CONNECT, mac, publicIP, null, null);
		gatewayClientService.updateGatewayClientStatus(mac, true, commServerUrl);
		gatewayClientService.setUpUpnpForwarding(mac, null);
		lanDeviceService.updateLanDeviceAfterConnect(mac);

		expect(domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIP)).andReturn(true);

		gatewayClientService.setUpLocalIpDomain(mac, localIP);

		dynDNSService.notifyCommServer(mac);

		expect(gatewayClientService.forceRebootIfRequired(mac)).andReturn(true);
		
		PowerMock.replayAll();
		
		//when
		GDServerCallbacks.GatewayClientConnectedHandler handler = gdServerCallbacks.new GatewayClientConnectedHandler(mac, publicIP, localIP, commServerUrl);
		handler.run();
		
		PowerMock.verifyAll();
	}

}
