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
package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.CommandResult;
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
import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMock can intercept `new` only inside classes prepared for test, so GatewayClientServiceImpl
 * must stay in this list for expectNew to replace its response constructions. Utils is listed
 * because its static isBlank is recorded with EasyMock.expect further down. Dropping a class from
 * the list breaks the matching expectNew or static expectation.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class,
        GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class,
        GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class})
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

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
    
}
