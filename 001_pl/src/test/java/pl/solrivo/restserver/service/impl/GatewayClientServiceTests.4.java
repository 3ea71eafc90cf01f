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
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ConfigureGCLogsService;
import pl.solrivo.containerserver.UpnpForwardingService;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner loads the classes in PrepareForTest through its own class loader so their static
 * methods and constructor calls can be intercepted. GatewayClientServiceImpl must be listed for
 * PowerMock.expectNew(HashMap.class) to replace the HashMap it creates, and Utils for the recorded
 * Utils static calls.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest( {GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class,
        GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class,
        GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class} )
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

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

}
