/*
 * Unit tests for DynDNSServiceImpl that swap its DAO, device-connection, connector and parameter
 * collaborators, the static Utils helpers and selected constructors for PowerMock/EasyMock mocks.
 * Each test records the calls the service is expected to make, switches every mock to replay with
 * replayAll, invokes one service method, and ends with verifyAll, so any recorded call that did
 * not happen fails the test. A default mock does not match calls that were never recorded. The
 * missing expectations in a test therefore also show where the service must stop, for example a
 * validation failure that returns before any lookup. Service errors arrive as checked exceptions
 * whose error codes are caught and compared; null means no exception was thrown.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.DomainName.AddressType;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response.Status;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;

import org.apache.http.entity.StringEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.DyndnsDAO;
import pl.solrivo.restserver.db.main.DyndnsEntity;
import pl.solrivo.restserver.service.DynDNS;
import pl.solrivo.restserver.service.GetDynDNSException;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SetDynDNSException;
import pl.solrivo.restserver.service.VerifyDynDNSException;
import pl.solrivo.restserver.util.Utils;

/**
 * Test for DynDnsServiceImpl
 * 
 *
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({DynDNSServiceImpl.class, Utils.class, DomainName.class})
public class DynDNSServiceImplTests {
	
	// Real instance under test; only its collaborators are mocks, injected through setters in
	// setUp.
	private DynDNSServiceImpl dynDNSService;
	// Persistence mock; its results for lookups by haId and by domain name select the create,
	// update, name-taken and not-registered branches in the tests.
	private DyndnsDAO dyndnsDAO;
	// Mock whose findById result represents the connected device; a null result models a device
	// that is not connected.
	private GatewayDeviceConnectionService deviceConnection;
	// Mock for the outgoing calls to the device's server: POST and DELETE on /rest/dns and the
	// setRegistered call.
	private Connector connector;
	// Mock supplying the DYN_DNS_DOMAIN parameter, which the service appends to the chosen name to
	// build the full host name.
	private ParameterService parameterService;
	
	// Runs before each test so every test starts with fresh mocks in record state; replayAll and
	// verifyAll cover each mock created here through PowerMock.createMock.
	@Before
	public void setUp() {
		dynDNSService=new DynDNSServiceImpl();
		
		dyndnsDAO= (DyndnsDAO)createMock(DyndnsDAO.class);
		dynDNSService.setDyndnsDAO(dyndnsDAO);
		deviceConnection= (GatewayDeviceConnectionService)createMock(GatewayDeviceConnectionService.class);
		dynDNSService.setDeviceConnection(deviceConnection);
		connector=(Connector)createMock(Connector.class);
		dynDNSService.setConnector(connector);
		parameterService= (ParameterService)createMock(ParameterService.class);
		dynDNSService.setParameterService(parameterService);
		
		// From here on, Utils static calls made while recording become expectations; each test
		// lists the isBlank results it needs, plus createEntity wherever a request body is built.
		mockStatic(Utils.class);
	}

	
	// An existing entity for the name means the name is not available, so verifyDynDNS must return
	// false without throwing.
	@Test
	public void testVerifyDynDNSWithTakenName() {
		String name="testName";

		expect(Utils.isBlank(name)).andReturn(false);
		DyndnsEntity entity= new DyndnsEntity();
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(entity);
		
		replayAll();

		// Stays null unless the service throws; the later null assertion checks that no
		// VerifyDynDNSException was raised. The same pattern is used in every test below.
		VerifyDynDNSException.ErrorCode errorCode=null;
		try {
			assertEquals(false, dynDNSService.verifyDynDNS(name));
		} catch (VerifyDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		// Fails if any recorded call, here isBlank and the DAO lookup, was not made by the
		// service.
		verifyAll();		
	}	
	// A null DAO result means no stored entry uses the name, so the name counts as available and
	// true is expected.
	@Test
	public void testVerifyDynDNSWithAvailableName() {
		String name="testName";

		expect(Utils.isBlank(name)).andReturn(false);
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(null);
		
		replayAll();

		VerifyDynDNSException.ErrorCode errorCode=null;
		try {
			assertEquals(true, dynDNSService.verifyDynDNS(name));
		} catch (VerifyDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();		
	}	
	// A blank name is rejected with NO_NAME; no DAO lookup is recorded, so the service must return
	// before querying.
	@Test
	public void testVerifyDynDNSWithNoName() {
		String name="";

		expect(Utils.isBlank(name)).andReturn(true);
		
		replayAll();

		VerifyDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.verifyDynDNS(name);
		} catch (VerifyDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(VerifyDynDNSException.ErrorCode.NO_NAME, errorCode);
		
		verifyAll();		
	}
	
	// Stored entity is enabled: the DynDNS result must carry the entity's name and enabled flag,
	// here testName and true.
	@Test
	public void testEnaledGetDynDNSWithStoredHaId() {
		String haId="testHaId";
		String name="testName";

		expect(Utils.isBlank(haId)).andReturn(false);
		
		// Real entity built from name, haId and enabled flag rather than a mock, so getDynDNS
		// reads its actual getters.
		DyndnsEntity entity = new DyndnsEntity(name, haId, true);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(entity);
		
		replayAll();

		GetDynDNSException.ErrorCode errorCode=null;
		try {
			DynDNS dynDNS= dynDNSService.getDynDNS(haId);
			assertEquals(name, dynDNS.getName());
			assertEquals(true, dynDNS.isEnabled());
		} catch (GetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();	
		
	}
	
	// Same as the enabled case but with a stored flag of false, checking that the flag is passed
	// through to the result.
	@Test
	public void testDisabledGetDynDNSWithStoredHaId() {
		String haId="testHaId";
		String name="testName";

		expect(Utils.isBlank(haId)).andReturn(false);
		
		DyndnsEntity entity = new DyndnsEntity(name, haId, false);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(entity);
		
		replayAll();

		GetDynDNSException.ErrorCode errorCode=null;
		try {
			DynDNS dynDNS= dynDNSService.getDynDNS(haId);
			assertEquals(name, dynDNS.getName());
			assertEquals(false, dynDNS.isEnabled());
		} catch (GetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();	
		
	}
	
	// No stored entry for the haId yields a null result and no exception.
	@Test
	public void testGetDynDNSWithNoStoredHaId() {
		String haId="testHaId";

		expect(Utils.isBlank(haId)).andReturn(false);
		
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		
		replayAll();

		GetDynDNSException.ErrorCode errorCode=null;
		try {
			assertEquals(null, dynDNSService.getDynDNS(haId));
		} catch (GetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();	
		
	}
	
	// A blank haId raises NO_HAID; getDyndnsByHaId is not recorded, so the service must not reach
	// the DAO.
	@Test
	public void testGetDynDNSWithNoHaId() {
		String haId="";

		expect(Utils.isBlank(haId)).andReturn(true);
		
		replayAll();

		GetDynDNSException.ErrorCode errorCode=null;
		try {
			assertEquals(null, dynDNSService.getDynDNS(haId));
		} catch (GetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(GetDynDNSException.ErrorCode.NO_HAID, errorCode);
		
		verifyAll();	
		
	}
	
	// Full create path: no entry exists for the haId, the name is free, and the device is
	// connected with a public IP equal to the request IP. The service then stores the entry,
	// registers the host name with the device server and marks the device registered.
	@Test
	public void testSetDynDNSCreateEnabledNewEntrySuccessfully() throws Exception {
		String haId="testHaId";
		String name="testName";
		// Boxed so that the NO_ENABLED test can pass null through the same parameter.
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		// The three blank checks cover haId, name and request IP; the name is checked here because
		// enabled is true.
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		// Device whose public IP, IP, equals requestIp, so the IP comparison passes.
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		// Null from both the haId lookup and the name lookup selects creating a new entry rather
		// than updating one.
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(null);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		// Intercepts the service's new DyndnsEntity(name, haId, enabled) and returns a mock; this
		// works only because DynDNSServiceImpl is listed in PrepareForTest.
		expectNew(DyndnsEntity.class, new Object[] {name, haId, enabled}).andReturn(dyndns);
		// That same object must be passed to store with false as the second argument; store
		// returns the mock again.
		expect(dyndnsDAO.store(dyndns, false)).andReturn(dyndns);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		// The DomainName sent to the device server is built from the full host name (testName +
		// "." + dyn.ddns-provider.example gives testName.dyn.ddns-provider.example), the haId and
		// AddressType.PUBLIC.
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		// A void call made while recording becomes an expectation: the service must set the JSON
		// content type on the entity returned by Utils.createEntity.
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		// POST to /rest/dns with a null third argument and the JSON entity, read back as
		// AddDomainNameResponse.
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.SUCCESS);
		SetRegisteredResponse registeredResponse = (SetRegisteredResponse)createMock(SetRegisteredResponse.class);
		// After the SUCCESS status the device is also marked registered; the failure variant
		// records no setRegistered call, so on FAILURE the service must not make it.
		expect(connector.setRegistered(haId, true)).andReturn(registeredResponse);
		
		
		// From here on, calls to the mocks, the static Utils mock and the intercepted constructors
		// are checked against the recorded expectations instead of being recorded.
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();		
	}
	
	// Same create path up to the POST, but the device server answers FAILURE; the service is
	// expected to read the response error code and throw SetDynDNSException with ERROR.
	@Test
	public void testSetDynDNSCreateEnabledNewEntryFailureSetOnCommServer() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(null);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expectNew(DyndnsEntity.class, new Object[] {name, haId, enabled}).andReturn(dyndns);
		// store is still expected in this test. The entry is written even though the later POST
		// fails, and no DAO removal call is recorded.
		expect(dyndnsDAO.store(dyndns, false)).andReturn(dyndns);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.FAILURE);
		// AddDomainNameResponse.ErrorCode.ERROR is expected to map to
		// SetDynDNSException.ErrorCode.ERROR.
		expect(response.getErrorCode()).andReturn(AddDomainNameResponse.ErrorCode.ERROR);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// Create with a name already owned by another entry: the haId lookup is null but the name
	// lookup returns an entity. NAME_TAKEN is expected, with nothing constructed, stored or
	// posted.
	@Test
	public void testSetDynDNSCreateEnabledNewEntryNameTaken() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(dyndns);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NAME_TAKEN, errorCode);
		
		verifyAll();		
	}
	// Disabled request with a blank name and no existing entry. isBlank(name) is not recorded, so
	// the name check is skipped when enabled is false, and ERROR is expected with no name lookup
	// and no store.
	@Test
	public void testSetDynDNSCreateNotEnabledNewEntrySuccessfully() throws Exception {
		String haId="testHaId";
		String name="";
		Boolean enabled=false;
		String requestIp="IP";
		String devicePublicIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// Update where the stored name, otherName, differs from the requested one and another entry
	// already owns the requested name, so NAME_TAKEN is expected before any DELETE or POST.
	@Test
	public void testSetDynDNSUpdateNameTaken() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		// A stored name that differs from the request is what triggers the availability check by
		// name during an update.
		expect(dyndns.getDomainName()).andReturn("otherName");
		DyndnsEntity otherDyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(otherDyndns);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NAME_TAKEN, errorCode);
		
		verifyAll();		
	}
	// Rename of an enabled entry: the old host name is deleted on the device server, the entity is
	// changed in place, and the new host name is posted.
	@Test
	public void testSetDynDNSUpdateNameSuccessfully() throws Exception {
		String haId="testHaId";
		String name="testName";
		String oldName="testOldName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		// Repeated expectations for the same call are answered in recording order: oldName here
		// and at the next getDomainName, then the new name after the setters run.
		expect(dyndns.getDomainName()).andReturn(oldName);
		
		// The new name is free, so the rename can go on.
		expect(dyndnsDAO.getDyndnsByDomainName(name)).andReturn(null);
		
		expect(dyndns.getDomainName()).andReturn(oldName);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		RemoveDomainNameResponse deleteResponse = (RemoveDomainNameResponse)createMock(RemoveDomainNameResponse.class);
		// The DELETE path embeds the old full host name,
		// /rest/dns/testOldName.dyn.ddns-provider.example, whose suffix matches the domain value
		// returned just before.
		expect(connector.delete(haId, "/rest/dns/" + oldName + ".dyn.ddns-provider.example", null, RemoveDomainNameResponse.class)).andReturn(deleteResponse);
		expect(deleteResponse.getStatus()).andReturn(Status.SUCCESS);
		// Both setters are recorded as void expectations, so the service must update the name and
		// the enabled flag on the existing entity; no store call is recorded for this update.
		dyndns.setDomainName(name);
		dyndns.setEnabled(enabled);
		// Third getDomainName returns the new name, which feeds the DomainName used for the POST.
		expect(dyndns.getDomainName()).andReturn(name);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.SUCCESS);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();		
	}
	
	// Enabled update that keeps the same name. Because the stored name equals the requested one,
	// no lookup by name and no DELETE are recorded; only the enabled flag is set and the host name
	// is posted again.
	@Test
	public void testSetDynDNSUpdateEnabledSuccessfully() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.getDomainName()).andReturn(name);
		dyndns.setEnabled(enabled);
		// Second read of the name, used to build testName.dyn.ddns-provider.example for the POST.
		expect(dyndns.getDomainName()).andReturn(name);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.SUCCESS);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();		
	}
	
	// Same-name enabled update where the POST answers FAILURE, which must surface as
	// SetDynDNSException with ERROR.
	@Test
	public void testSetDynDNSUpdateEnabledFailure() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.getDomainName()).andReturn(name);
		dyndns.setEnabled(enabled);
		expect(dyndns.getDomainName()).andReturn(name);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.FAILURE);
		expect(response.getErrorCode()).andReturn(AddDomainNameResponse.ErrorCode.ERROR);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// Disabling an existing entry: isBlank(name) is not recorded, so the name is not validated,
	// and the host name is deleted from the device server instead of posted.
	@Test
	public void testSetDynDNSUpdateNotEnabledSuccessfully() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=false;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.getDomainName()).andReturn(name);
		dyndns.setEnabled(enabled);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		RemoveDomainNameResponse response = (RemoveDomainNameResponse)createMock(RemoveDomainNameResponse.class);
		// Only one getDomainName is recorded, so the DELETE path
		// /rest/dns/testName.dyn.ddns-provider.example must be built from that single read.
		expect(connector.delete(haId, "/rest/dns/" + name + ".dyn.ddns-provider.example", null, RemoveDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.SUCCESS);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(null, errorCode);
		
		verifyAll();		
	}
	// Disabling where the DELETE answers FAILURE; RemoveDomainNameResponse.ErrorCode.ERROR is
	// expected to become SetDynDNSException ERROR.
	@Test
	public void testSetDynDNSUpdateNotEnabledFailure() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=false;
		String requestIp="IP";
		String devicePublicIp="IP";
		String domain="dyn.ddns-provider.example";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp);
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.getDomainName()).andReturn(name);
		// setEnabled(false) is still recorded in this failure case, so the service must call it
		// even though the DELETE fails.
		dyndns.setEnabled(enabled);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		RemoveDomainNameResponse response = (RemoveDomainNameResponse)createMock(RemoveDomainNameResponse.class);
		expect(connector.delete(haId, "/rest/dns/" + name + ".dyn.ddns-provider.example", null, RemoveDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.FAILURE);
		expect(response.getErrorCode()).andReturn(RemoveDomainNameResponse.ErrorCode.ERROR);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// Request IP IP against device public IP IP2: the mismatch ends the call with ERROR, and no
	// DAO lookup is recorded.
	@Test
	public void testSetDynDNSIpNotMatch() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		String devicePublicIp="IP2";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		GatewayDevice device = (GatewayDevice)createMock(GatewayDevice.class);
		expect(deviceConnection.findById(haId)).andReturn(device);
		// times(2) requires the public IP to be read exactly twice on the mismatch path, so adding
		// or removing a read breaks this test.
		expect(device.getPublicIpAddress()).andReturn(devicePublicIp).times(2);
		
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// findById returning null gives ERROR without reading any IP or touching the DAO.
	@Test
	public void testSetDynDNSDeviceNotConnected() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(false);
		expect(deviceConnection.findById(haId)).andReturn(null);
		
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.ERROR, errorCode);
		
		verifyAll();		
	}
	// A blank request IP gives NO_REQUEST_IP; the haId and name checks are still expected, but the
	// device lookup is not.
	@Test
	public void testSetDynDNSNoRequestIp() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=true;
		String requestIp="";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(false);
		expect(Utils.isBlank(requestIp)).andReturn(true);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NO_REQUEST_IP, errorCode);
		
		verifyAll();		
	}
	// A null enabled flag gives NO_ENABLED; only isBlank(haId) is recorded, so the name and
	// request IP are never examined.
	@Test
	public void testSetDynDNSNoEnabled() throws Exception {
		String haId="testHaId";
		String name="testName";
		Boolean enabled=null;
		String requestIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NO_ENABLED, errorCode);
		
		verifyAll();		
	}
	// A blank name with enabled true gives NO_NAME; the request IP check is not recorded, so it is
	// never reached.
	@Test
	public void testSetDynDNSNoName() throws Exception {
		String haId="testHaId";
		String name="";
		Boolean enabled=true;
		String requestIp="IP";
		expect(Utils.isBlank(haId)).andReturn(false);
		expect(Utils.isBlank(name)).andReturn(true);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NO_NAME, errorCode);
		
		verifyAll();		
	}
	
	// A blank haId gives NO_HAID at the first check, with no further Utils or DAO calls recorded.
	@Test
	public void testSetDynDNSNoHaId() throws Exception {
		String haId="";
		String name="testName";
		Boolean enabled=true;
		String requestIp="IP";
		expect(Utils.isBlank(haId)).andReturn(true);
		
		replayAll();

		
		SetDynDNSException.ErrorCode errorCode=null;
		try {
			dynDNSService.setDynDNS(haId, name, enabled, requestIp);
		} catch (SetDynDNSException ex) {
			errorCode=ex.getErrorCode();
		}
		
		assertEquals(SetDynDNSException.ErrorCode.NO_HAID, errorCode);
		
		verifyAll();		
	}
	// isRegistered returns true when the DAO finds an entry for the haId; no Utils call is
	// recorded, so the haId is not tested for blankness.
	@Test
	public void testIsRegisteredTrue() {
		String haId="testHaId";
		DyndnsEntity dyndns = new DyndnsEntity();
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		replayAll();
		
		assertEquals(true, dynDNSService.isRegistered(haId));
		
		verifyAll();
	}
	// A null DAO result gives false.
	@Test
	public void testIsRegisteredFalse() {
		String haId="testHaId";
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		replayAll();
		
		assertEquals(false, dynDNSService.isRegistered(haId));
		
		verifyAll();
	}
	// For an enabled entry, notifyCommServer posts the stored host name again: testName plus the
	// DYN_DNS_DOMAIN value, sent as JSON to /rest/dns.
	@Test
	public void testNotifyCommServerSuccessfully() throws Exception {
		String haId="testHaId";
		String name="testName";
		String domain="dyn.ddns-provider.example";
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.isEnabled()).andReturn(true);
		expect(dyndns.getDomainName()).andReturn(name);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.SUCCESS);
		
		replayAll();
		
		// No return value or exception is checked; the test passes when every recorded call
		// happens.
		dynDNSService.notifyCommServer(haId);
		
		verifyAll();
	}
	// A disabled entry stops after isEnabled; no name read and no POST are recorded.
	@Test
	public void testNotifyCommServerDynDNSDisabled() throws Exception {
		String haId="testHaId";
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.isEnabled()).andReturn(false);
		replayAll();
		
		dynDNSService.notifyCommServer(haId);
		
		verifyAll();
	}
	
	// The FAILURE answer and its error code are read, yet the test passes only if notifyCommServer
	// returns normally, so the failure must not propagate as an exception.
	@Test
	public void testNotifyCommServerFailure() throws Exception {
		String haId="testHaId";
		String name="testName";
		String domain="dyn.ddns-provider.example";
		DyndnsEntity dyndns = (DyndnsEntity)createMock(DyndnsEntity.class);
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(dyndns);
		expect(dyndns.isEnabled()).andReturn(true);
		expect(dyndns.getDomainName()).andReturn(name);
		expect(parameterService.getParameterValue(ParameterCode.DYN_DNS_DOMAIN)).andReturn(domain);
		DomainName domainName = (DomainName)createMock(DomainName.class);
		expectNew(DomainName.class, new Object[] {name + "." + domain, haId, AddressType.PUBLIC}).andReturn(domainName);
		StringEntity stringEntity = (StringEntity)createMock(StringEntity.class);
		expect(Utils.createEntity(domainName)).andReturn(stringEntity);
		stringEntity.setContentType("application/json");
		AddDomainNameResponse response = (AddDomainNameResponse)createMock(AddDomainNameResponse.class);
		expect(connector.post(haId, "/rest/dns", null, stringEntity, AddDomainNameResponse.class)).andReturn(response);
		expect(response.getStatus()).andReturn(Status.FAILURE);
		expect(response.getErrorCode()).andReturn(AddDomainNameResponse.ErrorCode.ERROR);
		
		replayAll();
		
		dynDNSService.notifyCommServer(haId);
		
		verifyAll();
	}
	// No stored entry for the haId ends the call after the lookup, without reading any flag.
	@Test
	public void testNotifyCommServerDeviceNotRegistered() throws Exception {
		String haId="testHaId";
		expect(dyndnsDAO.getDyndnsByHaId(haId)).andReturn(null);
		replayAll();
		
		dynDNSService.notifyCommServer(haId);
		
		verifyAll();
	}

}
