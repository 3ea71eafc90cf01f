/*
 * Tests drive AndroidNotificationServiceImpl.sendMessage against mocks of its parameter service,
 * notification DAO and HTTP client factory. PowerMock intercepts the HttpPost, ByteArrayEntity,
 * Timer and TimerTask objects the service builds itself. Each test records the calls expected for
 * one scenario, switches every mock to replay, calls sendMessage, asserts its boolean result and
 * then verifies that every recorded call happened. The private helper sendMessage records the push
 * exchange and the reaction expected for a given ResultType, and getToken records the login
 * exchange that yields token "0"; tests with no stored token chain both. Helpers only record
 * expectations, so they must run after setUp and before replayAll.
 */
package pl.solrivo.restserver.service.impl;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.service.ParameterService;

/**
 * 
 * The <code>AndroidNotificationServiceTests</code> is stored in pl.solrivo.restserver.service.impl package.
 *	
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({AndroidNotificationServiceImpl.class, HttpPost.class, DefaultHttpClient.class, Timer.class})
public class AndroidNotificationServiceTests {
	
	// Created fresh for each test in setUp, which injects all three mocked collaborators through
	// its setters.
	private AndroidNotificationServiceImpl androidNotificationService;
	
	private EventNotificationDAO eventNotificationDAO;
	
	// Mocked as the concrete ParameterServiceImpl. Tests expect getParameterValue for the token,
	// username and password codes, and updateParameter when a newly obtained token is stored.
	private ParameterServiceImpl parameterService;
	
	// Each HTTP exchange the service makes is expected to take one client from this factory. A
	// test that records both a login and a push therefore expects two getHttpClient calls, each
	// returning its own mocked client.
	private HttpClientFactory httpClientFactory;
	
	// Form field names used to build the expected push body. The body must match byte for byte,
	// because the ByteArrayEntity constructor is matched with aryEq.
	public static final String PARAM_REGISTRATION_ID = "registration_id";
	
	public static final String PARAM_DELAY_WHILE_IDLE = "delay_while_idle";
	
	public static final String PARAM_COLLAPSE_KEY = "collapse_key";
	
	/**
	 * The method <code>setUp</code> of AndroidNotificationServiceTests class.
	 */
	@Before
	public void setUp() {
		this.androidNotificationService = new AndroidNotificationServiceImpl();
		
		// PowerMock.createMock registers the mock, so replayAll and verifyAll later cover it
		// together with every other mock and constructor expectation.
		this.eventNotificationDAO = PowerMock.createMock(EventNotificationDAO.class);
		
		this.androidNotificationService.setEventNotificationDAO(this.eventNotificationDAO);
		
		this.parameterService = PowerMock.createMock(ParameterServiceImpl.class);
		
		this.androidNotificationService.setParameterService(this.parameterService);
		
		this.httpClientFactory = PowerMock.createMock(HttpClientFactory.class);
		
		this.androidNotificationService.setHttpClientFactory(this.httpClientFactory);
	}
	
	/**
	 * The method <code>testSendMessageSuccess</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageSuccess() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		// A stored token is present, so no login exchange is recorded, and the push must carry
		// "authToken" in its header.
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// Only records expectations; nothing in the service runs until replayAll.
		this.sendMessage(registrationId, payload, ResultType.SUCCESS, authToken);
		
		// From here on, any call to a mock that was not recorded fails the test with an assertion
		// error.
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		// Fails the test if any recorded call was never made, for example the closing connection
		// manager shutdown.
		PowerMock.verifyAll();
	}
	
	// Records the expected push exchange for registrationId and payload, then branches on
	// resultType to record how the service should react to the response. Null responses, 401/403,
	// 503 and the two quota errors return early, so no connection manager shutdown is recorded for
	// them; the other outcomes end by expecting that shutdown. The caller must already have
	// recorded the token lookup.
	private void sendMessage(String registrationId, String payload, ResultType resultType, String authToken) throws Exception {
		// BUILD POST DATA
		StringBuilder postDataBuilder = new StringBuilder();
		// For registrationId "regId" and payload "payload" the body becomes
		// "registration_id=regId&collapse_key=0&payload". The payload is appended as a raw form
		// fragment, not as a named field.
		postDataBuilder.append(PARAM_REGISTRATION_ID).append("=").append(registrationId);
		postDataBuilder.append("&").append(PARAM_COLLAPSE_KEY).append("=").append("0");
		byte[] postData = null; 
		
		postDataBuilder.append("&").append(payload);
		// These UTF-8 bytes must equal the bytes the service passes to new ByteArrayEntity, since
		// the constructor expectation uses aryEq.
		postData = postDataBuilder.toString().getBytes("UTF-8");
		
		// HTTP CONNECTION
		DefaultHttpClient httpClient = PowerMock.createMock(DefaultHttpClient.class);
		EasyMock.expect(this.httpClientFactory.getHttpClient()).andReturn(httpClient);
		
		HttpPost httpPost = PowerMock.createMock(HttpPost.class);
		
		String androidUrl = "https://android.clients.google.com/c2dm/send";
		
		// expectNew makes the service's own new HttpPost call with exactly this URL return the
		// mock. This works only because AndroidNotificationServiceImpl is listed in
		// PrepareForTest.
		PowerMock.expectNew(HttpPost.class, androidUrl).andReturn(httpPost);
		// Calling void methods on a mock before replay records them as expected calls with these
		// exact arguments.
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// With authToken "authToken" the expected header value is "GoogleLogin auth=authToken";
		// tests that obtain a new token pass "0" instead.
		httpPost.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		
		ByteArrayEntity entity = PowerMock.createMock(ByteArrayEntity.class);
		PowerMock.expectNew(ByteArrayEntity.class, EasyMock.aryEq(postData)).andReturn(entity);
		httpPost.setEntity(entity);
		
		// A null response ends the recorded exchange without any status or entity read, and
		// without a shutdown.
		if (resultType == ResultType.ERROR_NULL_RESPONSE) {
			EasyMock.expect(httpClient.execute(httpPost)).andReturn(null);
			return;
		}
		
		CloseableHttpResponse response = PowerMock.createMock(CloseableHttpResponse.class);
		EasyMock.expect(httpClient.execute(httpPost)).andReturn(response);
		
		HttpEntity responseEntity = PowerMock.createMock(HttpEntity.class);
		// First getEntity expectation. On branches that record a second one below, EasyMock hands
		// out the two entities in order, so the body is read from the second.
		EasyMock.expect(response.getEntity()).andReturn(responseEntity);
		
		StatusLine mockStatusLine = PowerMock.createMock(StatusLine.class);
		EasyMock.expect(response.getStatusLine()).andReturn(mockStatusLine);
		
		boolean updateToken = false;
		if (resultType == ResultType.ERROR_CODEUNAUTHORIZED) {
			updateToken = true;
			// Both 401 and 403 set updateToken and take the token refresh branch below.
			EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_UNAUTHORIZED);
		}
		
		if (resultType == ResultType.ERROR_CODEFORBIDDEN) {
			updateToken = true;
			EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_FORBIDDEN);
		}
		
		if (updateToken) {
			// Adds a complete login exchange (its own client, post and response) on top of the
			// push exchange.
			this.getToken();
			
			Timer timer = PowerMock.createMock(Timer.class);
			// The service is expected to create a Timer and a TimerTask and schedule the task with
			// zero delay; this path records no push shutdown.
			PowerMock.expectNew(Timer.class).andReturn(timer);
			
			TimerTask timerTask = PowerMock.createMock(TimerTask.class);
			PowerMock.expectNew(TimerTask.class).andReturn(timerTask);
			
			timer.schedule(timerTask, 0L);
			return;
		} else {
			if (resultType == ResultType.ERROR_CODEUNAVAILABLE) {
				// The 503 body "Retry-After=5" is read through the second getEntity, followed by
				// the same zero-delay Timer scheduling as the token branch.
				EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_SERVICE_UNAVAILABLE);
				
				HttpEntity mockResponseEntity = PowerMock.createMock(HttpEntity.class);
				EasyMock.expect(response.getEntity()).andReturn(mockResponseEntity);
				
				String responseString = "Retry-After=5";
				EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
				
				Timer timer = PowerMock.createMock(Timer.class);
				PowerMock.expectNew(Timer.class).andReturn(timer);
				
				TimerTask timerTask = PowerMock.createMock(TimerTask.class);
				PowerMock.expectNew(TimerTask.class).andReturn(timerTask);
				
				timer.schedule(timerTask, 0L);
				return;
			} else {
				// Every remaining result type sees status 200, and the body text below selects the
				// case.
				EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
				
				HttpEntity mockResponseEntity = PowerMock.createMock(HttpEntity.class);
				EasyMock.expect(response.getEntity()).andReturn(mockResponseEntity);
				
				String responseString = null;
				
				TimerTask timerTask = null;
				Timer timer = null;
				
				// SUCCESS and the three registration errors break out to the shutdown expectation,
				// while the two quota errors schedule a retry and return before it. ERROR and
				// ERROR_SERVICEUNAVAILABLE reach default, which records no body read.
				switch (resultType) {
				case SUCCESS:
					// A body with no Error field, which the test treats as a successful delivery.
					responseString = "id=0";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					break;
				case ERROR_QUOTAEXCEEDED:
					responseString = "Error=QuotaExceeded";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					
					// For "Error=QuotaExceeded" the service is expected to schedule a zero-delay
					// Timer task instead of shutting the connection down.
					timer = PowerMock.createMock(Timer.class);
					PowerMock.expectNew(Timer.class).andReturn(timer);
					
					timerTask = PowerMock.createMock(TimerTask.class);
					PowerMock.expectNew(TimerTask.class).andReturn(timerTask);
					
					timer.schedule(timerTask, 0L);
					return;
				case ERROR_DEVICEQUOTAEXCEEDED:
					responseString = "Error=DeviceQuotaExceeded";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					
					timer = PowerMock.createMock(Timer.class);
					PowerMock.expectNew(Timer.class).andReturn(timer);
					
					timerTask = PowerMock.createMock(TimerTask.class);
					PowerMock.expectNew(TimerTask.class).andReturn(timerTask);
					
					timer.schedule(timerTask, 0L);
					return;
				case ERROR_MISMATCHSENDERID:
					responseString = "Error=MismatchSenderId";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					// The service is expected to delete the stored C2DM notification for this
					// registration id. MissingRegistration and NotRegistered record the same
					// removal.
					EasyMock.expect(this.eventNotificationDAO.removeEventNotificationByEventNotificationTypeAndToken(EventNotificationType.C2DM, registrationId)).andReturn(true);
					break;
				case ERROR_MISSINGREGISTARTION:
					responseString = "Error=MissingRegistration";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					EasyMock.expect(this.eventNotificationDAO.removeEventNotificationByEventNotificationTypeAndToken(EventNotificationType.C2DM, registrationId)).andReturn(true);
					break;
				case ERROR_NOTREGISTERED:
					responseString = "Error=NotRegistered";
					EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
					EasyMock.expect(this.eventNotificationDAO.removeEventNotificationByEventNotificationTypeAndToken(EventNotificationType.C2DM, registrationId)).andReturn(true);
					break;
				default:
					break;
				}
			}
		}
		
		// Recorded only for paths that did not return early.
		ClientConnectionManager connectionManager = PowerMock.createMock(ClientConnectionManager.class);
		EasyMock.expect(httpClient.getConnectionManager()).andReturn(connectionManager);
		connectionManager.shutdown();
	}
	
	/**
	 * The method <code>testSendMessageAuthTokenIsNull</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageAuthTokenIsNull() throws Exception {
		String registrationId = "AAA";
		String payload = "payload";
		
		// No stored token, so the service is expected to log in first.
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(null);
		
		// Records the login exchange; the returned "0" is the token carried by its "Auth=0" body.
		String token = this.getToken();
		// The new token must be stored before the push uses it.
		EasyMock.expect(this.parameterService.updateParameter(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN, token)).andReturn(true);
				
		// Passing "0" as authToken makes the expected push header "GoogleLogin auth=0".
		this.sendMessage(registrationId, payload, ResultType.SUCCESS, "0");
		
		PowerMock.replayAll();
		
		Assert.assertTrue(this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}

	/**
	 * The method <code>getToken</code> of AndroidNotificationServiceTests class.
	 * 
	 * @return the auth token.
	 */
	private String getToken() throws Exception {
		// Records the login exchange the service should make when it needs a token: read username
		// and password, post them as a form, receive 200 with body "Auth=0". Returns "0", the
		// token that body yields, so callers can expect it in later calls.
		String username = "user";
		String password = "pass";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_USERNAME)).andReturn(username);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_PASSWORD)).andReturn(password);
		
		StringBuilder builder = new StringBuilder();
		builder.append("Email=").append(username);
		builder.append("&Passwd=").append(password);
		builder.append("&accountType=GOOGLE");
		builder.append("&source=solrivo");
		builder.append("&service=ac2dm");
		// For user and pass this gives a form body that begins "Email=user&Passwd=pass", followed
		// by the fixed accountType, source and service fields.
		byte[] data = builder.toString().getBytes();
		
		DefaultHttpClient httpClient = PowerMock.createMock(DefaultHttpClient.class);
		EasyMock.expect(this.httpClientFactory.getHttpClient()).andReturn(httpClient);
		
		HttpPost httpPost = PowerMock.createMock(HttpPost.class);
		
		String androidUrl = "https://www.google.com/accounts/ClientLogin";
		
		PowerMock.expectNew(HttpPost.class, androidUrl).andReturn(httpPost);
		// Unlike the push request, the login request is expected with a plain form content type
		// and no Authorization header.
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		ByteArrayEntity entity = PowerMock.createMock(ByteArrayEntity.class);
		PowerMock.expectNew(ByteArrayEntity.class, EasyMock.aryEq(data)).andReturn(entity);
		httpPost.setEntity(entity);
		
		CloseableHttpResponse response = PowerMock.createMock(CloseableHttpResponse.class);
		EasyMock.expect(httpClient.execute(httpPost)).andReturn(response);
		
		HttpEntity responseEntity = PowerMock.createMock(HttpEntity.class);
		// As in the push helper, two getEntity expectations are recorded, and the content is read
		// from the second.
		EasyMock.expect(response.getEntity()).andReturn(responseEntity);
		
		StatusLine mockStatusLine = PowerMock.createMock(StatusLine.class);
		EasyMock.expect(response.getStatusLine()).andReturn(mockStatusLine);
		
		EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_OK);
		
		HttpEntity mockResponseEntity = PowerMock.createMock(HttpEntity.class);
		EasyMock.expect(response.getEntity()).andReturn(mockResponseEntity);
		
		String responseString = "Auth=0";
		EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
		
		ClientConnectionManager connectionManager = PowerMock.createMock(ClientConnectionManager.class);
		EasyMock.expect(httpClient.getConnectionManager()).andReturn(connectionManager);
		// The login exchange ends with a shutdown of its own client's connection manager.
		connectionManager.shutdown();
		
		return "0";
	}
	
	// The login itself answers 403 with "Error=error", and sendMessage is expected to return
	// false. No push, token update or DAO call is recorded, so any of them would fail the test.
	@Test
	public void testSendMessageAuthTokenIsNullGetTokenUnauthorized() throws Exception {
		String registrationId = "AAA";
		String payload = "payload";
		String username = "user";
		String password = "pass";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(null);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_USERNAME)).andReturn(username);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_PASSWORD)).andReturn(password);
		
		StringBuilder builder = new StringBuilder();
		builder.append("Email=").append(username);
		builder.append("&Passwd=").append(password);
		builder.append("&accountType=GOOGLE");
		builder.append("&source=solrivo");
		builder.append("&service=ac2dm");
		byte[] data = builder.toString().getBytes();
		
		DefaultHttpClient httpClient = PowerMock.createMock(DefaultHttpClient.class);
		EasyMock.expect(this.httpClientFactory.getHttpClient()).andReturn(httpClient);
		
		HttpPost httpPost = PowerMock.createMock(HttpPost.class);
		
		String androidUrl = "https://www.google.com/accounts/ClientLogin";
		
		PowerMock.expectNew(HttpPost.class, androidUrl).andReturn(httpPost);
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		ByteArrayEntity entity = PowerMock.createMock(ByteArrayEntity.class);
		PowerMock.expectNew(ByteArrayEntity.class, EasyMock.aryEq(data)).andReturn(entity);
		httpPost.setEntity(entity);
		
		CloseableHttpResponse response = PowerMock.createMock(CloseableHttpResponse.class);
		EasyMock.expect(httpClient.execute(httpPost)).andReturn(response);
		
		HttpEntity responseEntity = PowerMock.createMock(HttpEntity.class);
		EasyMock.expect(response.getEntity()).andReturn(responseEntity);
		
		StatusLine mockStatusLine = PowerMock.createMock(StatusLine.class);
		EasyMock.expect(response.getStatusLine()).andReturn(mockStatusLine);
		
		// Login rejection status; unlike the push path, no Timer or second login is recorded here.
		EasyMock.expect(mockStatusLine.getStatusCode()).andReturn(HttpStatus.SC_FORBIDDEN);
		
		HttpEntity mockResponseEntity = PowerMock.createMock(HttpEntity.class);
		EasyMock.expect(response.getEntity()).andReturn(mockResponseEntity);
		
		String responseString = "Error=error";
		EasyMock.expect(mockResponseEntity.getContent()).andReturn(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
		
		ClientConnectionManager connectionManager = PowerMock.createMock(ClientConnectionManager.class);
		EasyMock.expect(httpClient.getConnectionManager()).andReturn(connectionManager);
		// A shutdown is still expected after the failed login.
		connectionManager.shutdown();
		
		PowerMock.replayAll();
		
		Assert.assertFalse(this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageAuthTokenIsNullUsernameIsNull</code> of AndroidNotificationServiceTests class.
	 */
	@Test
	public void testSendMessageAuthTokenIsNullUsernameIsNull() {
		// Username missing: the token lookup and both credential reads are recorded but no HTTP
		// client, so the service must return false before opening any connection.
		String registrationId = "AAA";
		String payload = "payload";
		String password = "pass";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(null);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_USERNAME)).andReturn(null);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_PASSWORD)).andReturn(password);
		
		PowerMock.replayAll();
		
		Assert.assertFalse(this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageAuthTokenIsNullPasswordIsNull</code> of AndroidNotificationServiceTests class.
	 */
	@Test
	public void testSendMessageAuthTokenIsNullPasswordIsNull() {
		// Same as the previous test with the password missing; both credentials are still expected
		// to be read.
		String registrationId = "AAA";
		String payload = "payload";
		String username = "user";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(null);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_USERNAME)).andReturn(username);
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_PASSWORD)).andReturn(null);
		
		PowerMock.replayAll();
		
		Assert.assertFalse(this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseIsNull</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageResponseIsNull() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// The null response case records no status read, DAO call or shutdown.
		this.sendMessage(registrationId, payload, ResultType.ERROR_NULL_RESPONSE, authToken);
		
		PowerMock.replayAll();
		
		// The service is still expected to report true when the push response is null.
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseCodeUnauthorized</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	public void testSendMessageResponseCodeUnauthorized() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		// Records a 401 on the push, so the expected handling includes a login exchange and a
		// zero-delay retry schedule; true is still the expected result.
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		this.sendMessage(registrationId, payload, ResultType.ERROR_CODEUNAUTHORIZED, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseCodeForbidden</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	public void testSendMessageResponseCodeForbidden() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		// 403 follows the same refresh-and-retry path as 401.
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		this.sendMessage(registrationId, payload, ResultType.ERROR_CODEFORBIDDEN, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseCodeUnavailable</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	public void testSendMessageResponseCodeUnavailable() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// Records a 503 with a Retry-After body, which should lead to a scheduled retry rather
		// than a shutdown.
		this.sendMessage(registrationId, payload, ResultType.ERROR_CODEUNAVAILABLE, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseErrorQuotaExceeded</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	public void testSendMessageResponseErrorQuotaExceeded() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// A 200 with "Error=QuotaExceeded" should schedule a retry; true is still expected.
		this.sendMessage(registrationId, payload, ResultType.ERROR_QUOTAEXCEEDED, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseErrorDeviceQuotaExceeded</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	public void testSendMessageResponseErrorDeviceQuotaExceeded() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// Device quota errors are handled like the global quota case.
		this.sendMessage(registrationId, payload, ResultType.ERROR_DEVICEQUOTAEXCEEDED, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseErrorMismatchSenderId</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageResponseErrorMismatchSenderId() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// The service should remove the registration from storage and still return true.
		this.sendMessage(registrationId, payload, ResultType.ERROR_MISMATCHSENDERID, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseErrorMissingRegistration</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageResponseErrorMissingRegistration() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// The constant name is used as written in ResultType.
		this.sendMessage(registrationId, payload, ResultType.ERROR_MISSINGREGISTARTION, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * The method <code>testSendMessageResponseErrorNotRegistered</code> of AndroidNotificationServiceTests class.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSendMessageResponseErrorNotRegistered() throws Exception {
		String authToken = "authToken";
		String registrationId = "regId";
		String payload = "payload";
		
		EasyMock.expect(this.parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN)).andReturn(authToken);
		
		// NotRegistered triggers the same removal as the other registration errors.
		this.sendMessage(registrationId, payload, ResultType.ERROR_NOTREGISTERED, authToken);
		
		PowerMock.replayAll();
		
		Assert.assertEquals(true, this.androidNotificationService.sendMessage(registrationId, payload));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * Result type
	 */
	enum ResultType {
		/**
		 * Selects which response and reaction the sendMessage helper records.
		 */
		SUCCESS,
		ERROR,
		
		ERROR_NULL_RESPONSE,
		ERROR_CODEUNAUTHORIZED,
		ERROR_CODEFORBIDDEN,
		ERROR_SERVICEUNAVAILABLE,
		ERROR_CODEUNAVAILABLE,
		
		ERROR_QUOTAEXCEEDED,
		ERROR_DEVICEQUOTAEXCEEDED,
		ERROR_MISMATCHSENDERID,
		ERROR_MISSINGREGISTARTION,
		ERROR_NOTREGISTERED
	}
}
