/*
 * Unit tests for the gateway client service's forceUpgrade, forceRebootIfRequired and
 * forceUpgradeIfRequired, driven entirely by EasyMock expectations through PowerMock. Each test
 * records the calls the service must make on the inherited collaborators and on the statically
 * stubbed Utils, then calls replayAll, invokes the service once and calls verifyAll. The steps
 * always run in that order: record, replay, act, verify. Any call that was not recorded fails
 * during the act, and any recorded call that never happens fails at verifyAll. The MAC string is a
 * sample value used only as a lookup key.
 */
package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;

import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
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
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse.GatewayClientResponseStatus;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class, GetCommServerUrlResponse.class,
    Utils.class, GatewayClientSessionEntity.class, GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class }    )
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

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

}
