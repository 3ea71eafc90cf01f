/*
 * Unit tests for sendSynchronously that replace ParameterService, HttpClientFactory and
 * TaskExecutor with mocks, intercept the HttpGet constructor, and stub the static
 * EntityUtils.toString so that no network call is made. Each test records the parameter reads, the
 * exact URL expected and the reply, switches the mocks to replay, calls the service, and then
 * verifies that every recorded call happened. The cases cover a reply that means sent, a reply
 * that means not sent, an unknown reply body and a non-200 HTTP code.
 */
package pl.solrivo.restserver.service.notification.impl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.task.TaskExecutor;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMock must prepare SmsxchangeGateImpl for the test, because it is the class that calls new
 * HttpGet and expectNew has to intercept that call.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({SmsxchangeGateImpl.class, Utils.class, HttpGet.class, EntityUtils.class})
public class SmsxchangeGateImplTests {
    private SmsxchangeGateImpl service;
    private ParameterService parameterService;
    private HttpClientFactory httpClientFactory;
    private TaskExecutor taskExecutor;
    
    // The service is created directly, so its @PostConstruct method is never run and no Sender is
    // started; the TaskExecutor mock records no expectations.
    @Before
    public void setUp() {
	service = new SmsxchangeGateImpl();
	
	parameterService = PowerMock.createMock(ParameterService.class);
	service.setParameterService(parameterService);
	
	httpClientFactory = PowerMock.createMock(HttpClientFactory.class);
	service.setHttpClientFactory(httpClientFactory);
	
	taskExecutor = PowerMock.createMock(TaskExecutor.class);
	service.setTaskExecutor(taskExecutor);
	
	// Needed so that EntityUtils.toString(entity) can be stubbed to return a chosen reply body.
	PowerMock.mockStatic(EntityUtils.class);
    }
    
    // The reply "01" maps to MESSAGE_SENT, so the call must return true.
    @Test
    public void testSendSynchronously() throws Exception {
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_ENDPOINT)).andReturn("https://www.smsxchange.com/scripts/sendsms.asp");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_USERID)).andReturn("xyz");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_PASSWORD)).andReturn("1234");
	// Shows encode on the sample text: "&" becomes %26, "+" becomes %2B, "%" becomes %25, "#"
	// becomes %23, the space becomes %20 and "=" becomes %3D, while the user id, password and
	// digits-only phone number stay as they are.
	String url = "https://www.smsxchange.com/scripts/sendsms.asp?"
		+ "userid=xyz"
		+ "&password=1234"
		+ "&phone=123456789"
		+ "&sms=a%26b%2Bc%25d%23e%20f%3Dghij";
	HttpGet httpGet = PowerMock.createMock(HttpGet.class);
	// The mock is returned only when the constructor receives exactly this URL, so any change in
	// parameter order or escaping makes the call fail.
	PowerMock.expectNew(HttpGet.class, new Object[]{url}).andReturn(httpGet);
	
	HttpClient httpClient = PowerMock.createMock(HttpClient.class);
	// The flag read here must be the value passed to getHttpClient on the next line.
	EasyMock.expect(parameterService.getBoolParameterValue(ParameterCode.SMSXCHANGE_ALLOW_INSECURE, false)).andReturn(false);
	EasyMock.expect(httpClientFactory.getHttpClient(false)).andReturn(httpClient);
	
	HttpResponse response = PowerMock.createMock(HttpResponse.class);
	EasyMock.expect(httpClient.execute(httpGet)).andReturn(response);
	
	StatusLine statusLine = PowerMock.createMock(StatusLine.class);
	EasyMock.expect(response.getStatusLine()).andReturn(statusLine );
	EasyMock.expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
	
	HttpEntity entity = PowerMock.createMock(HttpEntity.class);
	EasyMock.expect(response.getEntity()).andReturn(entity);
	EasyMock.expect(EntityUtils.toString(entity)).andReturn("01");
	
	// Switches every mock from recording to checking; the call under test must come after this.
	PowerMock.replayAll();
	
	Assert.assertEquals(true, service.sendSynchronously("123456789", "a&b+c%d#e f=ghij"));
	
	// Fails if any recorded call, such as one of the three parameter reads, did not happen.
	PowerMock.verifyAll();
    }
    
    // The reply "05" is a known code but not MESSAGE_SENT, so the result is false.
    @Test
    public void testSendSynchronouslyNotSend() throws Exception {
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_ENDPOINT)).andReturn("https://www.smsxchange.com/scripts/sendsms.asp");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_USERID)).andReturn("xyz");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_PASSWORD)).andReturn("1234");
	
	String url = "https://www.smsxchange.com/scripts/sendsms.asp?"
		+ "userid=xyz"
		+ "&password=1234"
		+ "&phone=123456789"
		+ "&sms=a%26b%2Bc%25d%23e%20f%3Dghij";
	HttpGet httpGet = PowerMock.createMock(HttpGet.class);
	PowerMock.expectNew(HttpGet.class, new Object[]{url}).andReturn(httpGet);
	
	HttpClient httpClient = PowerMock.createMock(HttpClient.class);
	EasyMock.expect(parameterService.getBoolParameterValue(ParameterCode.SMSXCHANGE_ALLOW_INSECURE, false)).andReturn(false);
	EasyMock.expect(httpClientFactory.getHttpClient(false)).andReturn(httpClient);
	
	HttpResponse response = PowerMock.createMock(HttpResponse.class);
	EasyMock.expect(httpClient.execute(httpGet)).andReturn(response);
	
	StatusLine statusLine = PowerMock.createMock(StatusLine.class);
	EasyMock.expect(response.getStatusLine()).andReturn(statusLine);
	EasyMock.expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
	
	HttpEntity entity = PowerMock.createMock(HttpEntity.class);
	EasyMock.expect(response.getEntity()).andReturn(entity);
	EasyMock.expect(EntityUtils.toString(entity)).andReturn("05");
	
	PowerMock.replayAll();
	
	Assert.assertEquals(false, service.sendSynchronously("123456789", "a&b+c%d#e f=ghij"));
	
	PowerMock.verifyAll();
    }
    
    // The body "test" is not a key in the status table, so getStatus returns null and the send
    // counts as failed.
    @Test
    public void testSendSynchronouslyUnknownStatus() throws Exception {
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_ENDPOINT)).andReturn("https://www.smsxchange.com/scripts/sendsms.asp");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_USERID)).andReturn("xyz");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_PASSWORD)).andReturn("1234");
	
	String url = "https://www.smsxchange.com/scripts/sendsms.asp?"
		+ "userid=xyz"
		+ "&password=1234"
		+ "&phone=123456789"
		+ "&sms=a%26b%2Bc%25d%23e%20f%3Dghij";
	HttpGet httpGet = PowerMock.createMock(HttpGet.class);
	PowerMock.expectNew(HttpGet.class, new Object[]{url}).andReturn(httpGet);
	
	HttpClient httpClient = PowerMock.createMock(HttpClient.class);
	EasyMock.expect(parameterService.getBoolParameterValue(ParameterCode.SMSXCHANGE_ALLOW_INSECURE, false)).andReturn(false);
	EasyMock.expect(httpClientFactory.getHttpClient(false)).andReturn(httpClient);
	
	HttpResponse response = PowerMock.createMock(HttpResponse.class);
	EasyMock.expect(httpClient.execute(httpGet)).andReturn(response);
	
	StatusLine statusLine = PowerMock.createMock(StatusLine.class);
	EasyMock.expect(response.getStatusLine()).andReturn(statusLine);
	EasyMock.expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
	
	HttpEntity entity = PowerMock.createMock(HttpEntity.class);
	EasyMock.expect(response.getEntity()).andReturn(entity);
	EasyMock.expect(EntityUtils.toString(entity)).andReturn("test");
	
	PowerMock.replayAll();
	
	Assert.assertEquals(false, service.sendSynchronously("123456789", "a&b+c%d#e f=ghij"));
	
	PowerMock.verifyAll();
    }
    
    // A 404 makes getStatus return before it reads the body.
    @Test
    public void testSendSynchronouslyIncorrectStatusCode() throws Exception {
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_ENDPOINT)).andReturn("https://www.smsxchange.com/scripts/sendsms.asp");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_USERID)).andReturn("xyz");
	EasyMock.expect(parameterService.getString(ParameterCode.SMSXCHANGE_PASSWORD)).andReturn("1234");
	
	String url = "https://www.smsxchange.com/scripts/sendsms.asp?"
		+ "userid=xyz"
		+ "&password=1234"
		+ "&phone=123456789"
		+ "&sms=a%26b%2Bc%25d%23e%20f%3Dghij";
	HttpGet httpGet = PowerMock.createMock(HttpGet.class);
	PowerMock.expectNew(HttpGet.class, new Object[]{url}).andReturn(httpGet);
	
	HttpClient httpClient = PowerMock.createMock(HttpClient.class);
	EasyMock.expect(parameterService.getBoolParameterValue(ParameterCode.SMSXCHANGE_ALLOW_INSECURE, false)).andReturn(false);
	EasyMock.expect(httpClientFactory.getHttpClient(false)).andReturn(httpClient);
	
	HttpResponse response = PowerMock.createMock(HttpResponse.class);
	EasyMock.expect(httpClient.execute(httpGet)).andReturn(response);
	
	StatusLine statusLine = PowerMock.createMock(StatusLine.class);
	EasyMock.expect(response.getStatusLine()).andReturn(statusLine);
	// No getEntity or EntityUtils expectation is recorded after this, so any attempt to read the
	// body would be an unexpected call on the mocks.
	EasyMock.expect(statusLine.getStatusCode()).andReturn(HttpStatus.SC_NOT_FOUND);
	
	PowerMock.replayAll();
	
	Assert.assertEquals(false, service.sendSynchronously("123456789", "a&b+c%d#e f=ghij"));
	
	PowerMock.verifyAll();
    }
}
