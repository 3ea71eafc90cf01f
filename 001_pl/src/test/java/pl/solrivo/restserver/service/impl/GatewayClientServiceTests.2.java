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
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMock rewrites the listed classes so that static calls such as Utils.isBlank and the `new
 * URL(...)` and `new GatewayClientResponse(...)` calls can be intercepted.
 * GatewayClientServiceImpl must be listed because it is the class that runs those constructors.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest( {GatewayClientServiceImpl.class, 
	Date.class, DigestUtils.class, HashMap.class, GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class, 
	GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class})

public class GatewayClientServiceTests extends GatewayClientServiceInternal
{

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
}
