/*
 * Unit tests for DomainNameService built on PowerMock over EasyMock. Connector and
 * ParameterService are mocked and injected, and the static Utils is mocked so each test scripts
 * what isBlank returns. The createRecord tests expect the service to read the DNSIMPLE_DOMAIN
 * parameter and build a DOMAIN_NAME BatchMessage for the mac. They expect it to set NAME to domain
 * plus "." plus zone and to set the ADDRESS_TYPE, then to queue the message through
 * connector.addMessage with a null first argument. The deleteRecord tests expect a delete on
 * "/rest/dns/{domain}" and a boolean that follows the response status. Each test records its
 * expectations, calls replayAll, runs the service and then calls verifyAll.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.DomainName.AddressType;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response.Status;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

import static org.junit.Assert.assertEquals;

@RunWith( PowerMockRunner.class )
@PrepareForTest( { DomainNameService.class, DomainName.class, Utils.class } )
public class DomainNameServiceTests {
	
	private DomainNameService domainNameService;
	private Connector connector;
	private ParameterService parameterService;
	
	@Before
	public void setUp() {
		domainNameService = new DomainNameService();
		
		connector = PowerMock.createMock( Connector.class );
		domainNameService.setConnector( connector );
		parameterService = PowerMock.createMock( ParameterService.class );
		domainNameService.setParameterService( parameterService );
		
		// mockStatic must run before a test records Utils.isBlank, otherwise those recording calls
		// would run the real method.
		PowerMock.mockStatic( Utils.class );
	}
	
	@Test
	public void testUpdateDnsRecordSuccessfully() throws Exception {
		String domain = "testDomain";
		String mac = "tesetMac";
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( false );
		
		EasyMock.expect( parameterService.getParameterValue( ParameterService.ParameterCode.DNSIMPLE_DOMAIN ) ).andReturn( "testZone" );
		BatchMessage message = PowerMock.createMock( BatchMessage.class );
		// The mocked message is what the intercepted constructor hands back, so the setParam calls
		// recorded on it are the calls the service must make.
		PowerMock.expectNew( BatchMessage.class, BatchMessage.Type.DOMAIN_NAME, mac ).andReturn( message );
		// With the zone parameter returning "testZone", the expected name is
		// "testDomain.testZone".
		message.setParam( BatchMessage.Param.NAME, domain + ".testZone" );
		message.setParam( BatchMessage.Param.ADDRESS_TYPE, type.toString() );
		// Recorded as a void expectation: addMessage must be called once with a null first
		// argument and exactly this message object.
		connector.addMessage( null, message );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	@Test
	public void testUpdateDnsRecordUnsupportedEncoding() throws Exception {
		String domain = "testDomain";
		String mac = "tesetMac";
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( false );
		
		EasyMock.expect( parameterService.getParameterValue( ParameterService.ParameterCode.DNSIMPLE_DOMAIN ) ).andReturn( "testZone" );
		BatchMessage message = PowerMock.createMock( BatchMessage.class );
		PowerMock.expectNew( BatchMessage.class, BatchMessage.Type.DOMAIN_NAME, mac ).andReturn( message );
		message.setParam( BatchMessage.Param.NAME, domain + ".testZone" );
		message.setParam( BatchMessage.Param.ADDRESS_TYPE, type.toString() );
		connector.addMessage( null, message );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	@Test
	public void testUpdateDnsRecordFailure() throws Exception {
		String domain = "testDomain";
		String mac = "tesetMac";
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( false );
		
		EasyMock.expect( parameterService.getParameterValue( ParameterService.ParameterCode.DNSIMPLE_DOMAIN ) ).andReturn( "testZone" );
		BatchMessage message = PowerMock.createMock( BatchMessage.class );
		PowerMock.expectNew( BatchMessage.class, BatchMessage.Type.DOMAIN_NAME, mac ).andReturn( message );
		message.setParam( BatchMessage.Param.NAME, domain + ".testZone" );
		message.setParam( BatchMessage.Param.ADDRESS_TYPE, type.toString() );
		connector.addMessage( null, message );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	@Test
	public void testUpdateDnsRecordNullResponse() throws Exception {
		String domain = "testDomain";
		String mac = "tesetMac";
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( false );
		
		EasyMock.expect( parameterService.getParameterValue( ParameterService.ParameterCode.DNSIMPLE_DOMAIN ) ).andReturn( "testZone" );
		BatchMessage message = PowerMock.createMock( BatchMessage.class );
		PowerMock.expectNew( BatchMessage.class, BatchMessage.Type.DOMAIN_NAME, mac ).andReturn( message );
		message.setParam( BatchMessage.Param.NAME, domain + ".testZone" );
		message.setParam( BatchMessage.Param.ADDRESS_TYPE, type.toString() );
		connector.addMessage( null, message );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	// Only the two isBlank calls are recorded. Any other call on a mock would raise an EasyMock
	// AssertionError instead of the expected NullPointerException, so the null type must fail
	// before the zone parameter is read.
	@Test( expected = NullPointerException.class )
	public void testUpdateDnsRecordNoType() throws Exception {
		String domain = "testDomain";
		String mac = "tesetMac";
		AddressType type = null;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( false );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		// When the expected exception is thrown, verifyAll is never reached, so these tests check
		// only the calls made up to the throw.
		PowerMock.verifyAll();
	}
	
	// Here the domain is null and isBlank(domain) reports true, so the service must throw
	// IllegalArgumentException without checking the mac, since no second isBlank is recorded.
	@Test( expected = IllegalArgumentException.class )
	public void testUpdateDnsRecordNoMac() throws Exception {
		String domain = null;
		String mac = "tesetMac";
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( true );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	// Here only the mac is blank: both checks are recorded, and the second one triggers the
	// IllegalArgumentException.
	@Test( expected = IllegalArgumentException.class )
	public void testUpdateDnsRecordNoDomain() throws Exception {
		String domain = "testDomain";
		String mac = null;
		AddressType type = AddressType.LOCAL;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		EasyMock.expect( Utils.isBlank( mac ) ).andReturn( true );
		
		PowerMock.replayAll();
		domainNameService.createRecord( domain, mac, type );
		PowerMock.verifyAll();
	}
	
	@Test
	public void testRemoveDnsRecordSuccessfully() {
		String domain = "testDomain";
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		
		String path = "/rest/dns/" + domain;
		
		RemoveDomainNameResponse response = PowerMock.createMock( RemoveDomainNameResponse.class );
		// The cast gives the null first argument a String type for overload resolution, and the
		// path must match "/rest/dns/testDomain" exactly.
		EasyMock.expect( connector.delete( (String) null, path, null, RemoveDomainNameResponse.class ) ).andReturn( response );
		// A SUCCESS status is expected to make deleteRecord return true.
		EasyMock.expect( response.getStatus() ).andReturn( Status.SUCCESS );
		
		PowerMock.replayAll();
		boolean actual = domainNameService.deleteRecord( domain );
		assertEquals( true, actual );
		PowerMock.verifyAll();
	}
	
	@Test
	public void testRemoveDnsRecordFailure() {
		String domain = "testDomain";
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( false );
		
		String path = "/rest/dns/" + domain;
		
		RemoveDomainNameResponse response = PowerMock.createMock( RemoveDomainNameResponse.class );
		EasyMock.expect( connector.delete( (String) null, path, null, RemoveDomainNameResponse.class ) ).andReturn( response );
		// On FAILURE the service must also read getErrorCode, since verifyAll fails if that
		// recorded call never happens, and it must return false.
		EasyMock.expect( response.getStatus() ).andReturn( Status.FAILURE );
		EasyMock.expect( response.getErrorCode() ).andReturn( RemoveDomainNameResponse.ErrorCode.ERROR );
		
		PowerMock.replayAll();
		boolean actual = domainNameService.deleteRecord( domain );
		assertEquals( false, actual );
		PowerMock.verifyAll();
	}
	
	// A blank domain must be rejected with IllegalArgumentException before any connector call,
	// since no delete is recorded.
	@Test( expected = IllegalArgumentException.class )
	public void testRemoveDnsRecordNoDomain() {
		String domain = null;
		EasyMock.expect( Utils.isBlank( domain ) ).andReturn( true );
		
		PowerMock.replayAll();
		domainNameService.deleteRecord( domain );
		PowerMock.verifyAll();
	}
}
