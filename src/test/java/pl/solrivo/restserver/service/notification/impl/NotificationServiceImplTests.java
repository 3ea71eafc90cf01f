/*
 * Unit tests for NotificationServiceImpl that drive each operation (creating, updating and
 * removing a notification token, and sending a notification) through a success path and its
 * rejection paths, checking the error code carried by the thrown exception. Every collaborator is
 * a PowerMock-created EasyMock mock. The DAO and the four gates are injected through setters in
 * setUp, Utils and UUID are mocked statically, and the constructors of NotificationTokenEntity and
 * EmailGateImpl.Message are intercepted with expectNew. Each test records the calls the service
 * may make, switches all mocks to replay, calls the service once, verifies that every recorded
 * call happened, and asserts the caught error code, which stays null on success. Because any
 * unrecorded call fails the test, the calls recorded for each failure also fix which checks must
 * run before that failure is detected.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.util.UUID;

import javax.mail.Message;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.NotificationTokenDAO;
import pl.solrivo.restserver.db.main.NotificationTokenEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.NotificationService;
import pl.solrivo.restserver.service.notification.EmailGate;
import pl.solrivo.restserver.service.notification.GenerateTokenException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.service.notification.RemoveTokenException;
import pl.solrivo.restserver.service.notification.SendNotificationException;
import pl.solrivo.restserver.service.notification.SendNotificationRequest;
import pl.solrivo.restserver.service.notification.SmsGate;
import pl.solrivo.restserver.service.notification.UpdateTokenException;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner loads the listed classes through its own class loader so that static calls on
 * Utils and UUID and `new` expressions can be replaced. NotificationServiceImpl is listed because
 * expectNew only intercepts constructor calls made inside prepared classes.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ NotificationServiceImpl.class, Utils.class, UUID.class, NotificationTokenEntity.class, EmailGateImpl.Message.class })
public class NotificationServiceImplTests
{
	// JUnit builds a new test object for each test method, so every test starts from a fresh
	// service wired to fresh mocks.
	private NotificationServiceImpl notificationService;
	private NotificationTokenDAO notificationTokenDAO;
	private EmailGate emailGate;
	private SmsGate smsGate;
	// APNS and GCM use two separate mocks of the same interface, so a test can tell which gate the
	// service picked for a token type.
	private PushNotificationGate apnsNotificationGate;
	private PushNotificationGate gcmNotificationGate;
	
	
	// createMock builds non-nice mocks that throw AssertionError on any unrecorded call. The catch
	// blocks below only catch the service's own exceptions, so such a call fails the test instead
	// of producing an error code.
	@Before
	public void setUp()
	{
		this.notificationService = new NotificationServiceImpl();
		this.notificationTokenDAO = PowerMock.createMock(NotificationTokenDAO.class);
		this.notificationService.setNotificationTokenDAO(notificationTokenDAO);
		this.emailGate = PowerMock.createMock(EmailGate.class);
		this.notificationService.setEmailGate(emailGate);
		this.smsGate = PowerMock.createMock(SmsGate.class);
		this.notificationService.setSmsGate(smsGate);
		this.apnsNotificationGate = PowerMock.createMock(PushNotificationGate.class);
		this.notificationService.setApnsNotificationGate(apnsNotificationGate);
		this.gcmNotificationGate = PowerMock.createMock(PushNotificationGate.class);
		this.notificationService.setGcmNotificationGate(gcmNotificationGate);
	
		// After mockStatic, every static call on Utils and UUID must be recorded. Each isBlank and
		// randomUUID call the service makes therefore has to appear in the test's expectations.
		PowerMock.mockStatic(Utils.class);
		PowerMock.mockStatic(UUID.class);	
	}
	
	
	/*
	 * Method: genreateNotificationToken(UserEntity userEntity, NotificationService.NotificationType notificationType, String recipient)
	 */
	
	// Success
	// ----------

	@Test
	public void testGenreateNotificationTokenSuccessfully() throws Exception
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		// The generate path makes no type-specific calls, so EMAIL only has to be stored on the
		// entity.
		NotificationService.NotificationType type = NotificationService.NotificationType.EMAIL;
		String recipient = "test@test.pl";
		// The token is written into the entity through setToken and then comes back to the caller
		// through getToken.
		String generatedToken = "00000000-0000-0000-0000-000000000000";
		
		// The tests that pass a null user or a null type record no isBlank call, so the recipient
		// check must come after those two checks.
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(false);

		// Creating new NotificationTokenEntity
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		
		// expectNew makes the service's own `new NotificationTokenEntity()` return this mock, so
		// the setter calls recorded next can be verified.
		PowerMock.expectNew(NotificationTokenEntity.class).andReturn(notificationToken);
		
		// Setting notification token's fields
		notificationToken.setUser(user);
		// These void calls, like setUser above, are recorded rather than executed. The service
		// must make each one with equal arguments, in any order, because the mock is not strict.
		notificationToken.setType(type);
		notificationToken.setRecipient(recipient);
		// EasyMock matches recorded arguments with equals, so the service must pass exactly
		// generatedToken.
		notificationToken.setToken(generatedToken);
		
		// Generating random token
		UUID uuid = PowerMock.createMock(UUID.class);
		
		// With UUID mocked statically, randomUUID returns the uuid mock once, not a random value.
		EasyMock.expect(UUID.randomUUID()).andReturn(uuid);
		
		// Storing notification token to DB
		EasyMock.expect(notificationTokenDAO.store(notificationToken)).andReturn(notificationToken);
		
		// When
		EasyMock.expect(notificationToken.getToken()).andReturn(generatedToken);
		
		// replayAll moves every PowerMock-created mock and static mock from recording to replay.
		// Calls made before this line are expectations, and calls made after it are checked
		// against them.
		PowerMock.replayAll();
		
		// Stays null unless a GenerateTokenException is thrown, so null means the call completed.
		GenerateTokenException.ErrorCode errorCode = null;
		String token = null;
		
		try
		{
			// The returned value is read with getToken from the entity that store hands back,
			// which is why that getter is recorded after the store expectation.
			token = this.notificationService.genreateNotificationToken(user, type, recipient);
		}
		catch(GenerateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(null, errorCode);
		// Passes only because getToken was recorded to return generatedToken.
		Assert.assertEquals(generatedToken, token);
	}
	
	
	// Failures
	//-----------
	
	@Test
	public void testGenreateNotificationTokenFailure() throws Exception
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		NotificationService.NotificationType type = NotificationService.NotificationType.EMAIL;
		String recipient = "test@test.pl";
		// Still required, because the entity is filled in before the store call that fails.
		String generatedToken = "00000000-0000-0000-0000-000000000000";
		
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(false);
		
		// Creating new NotificationTokenEntity
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		
		PowerMock.expectNew(NotificationTokenEntity.class).andReturn(notificationToken);
		
		// Setting notification token's fields
		notificationToken.setUser(user);
		notificationToken.setType(type);
		notificationToken.setRecipient(recipient);
		notificationToken.setToken(generatedToken);
		
		// Generating random token
		UUID uuid = PowerMock.createMock(UUID.class);
		
		// Same preparation as the success case, so only the store result differs between the two
		// tests.
		EasyMock.expect(UUID.randomUUID()).andReturn(uuid);
		
		// When
		EasyMock.expect(notificationTokenDAO.store(notificationToken)).andReturn(null);

		// store returning null is the failure signal. No getToken call is recorded, so the service
		// must stop before reading the token.
		PowerMock.replayAll();
		
		GenerateTokenException.ErrorCode errorCode = null;
		String token = null;
		
		try
		{
			token = this.notificationService.genreateNotificationToken(user, type, recipient);
		}
		catch(GenerateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// A null store result maps to the generic ERROR code, and no value is returned, so token
		// keeps its initial null.
		Assert.assertEquals(GenerateTokenException.ErrorCode.ERROR, errorCode);
		Assert.assertEquals(null, token);
	}
	
	
	@Test
	public void testGenreateNotificationTokenBlankRecipient() throws Exception
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		NotificationService.NotificationType type = NotificationService.NotificationType.EMAIL;
		String recipient = "test@test.pl";
		
		// The recipient string itself is not blank. Rejection depends only on the mocked isBlank
		// result.
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(true);
		
		// Only isBlank is recorded, so creating an entity or calling randomUUID at this point
		// would be an unexpected call.
		PowerMock.replayAll();
		
		GenerateTokenException.ErrorCode errorCode = null;
		
		try
		{
			this.notificationService.genreateNotificationToken(user, type, recipient);
		}
		catch(GenerateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(GenerateTokenException.ErrorCode.NO_RECIPIENT, errorCode);
	}
	
	@Test
	public void testGenreateNotificationTokenNoNotificationType() throws Exception
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		// A null type must be rejected before the recipient is checked, since no isBlank call is
		// recorded here.
		NotificationService.NotificationType type = null;
		String recipient = "test@test.pl";
		
		// Nothing is recorded, so the service must reject the call without touching Utils, the DAO
		// or the user mock.
		PowerMock.replayAll();
		
		GenerateTokenException.ErrorCode errorCode = null;
		
		try
		{
			this.notificationService.genreateNotificationToken(user, type, recipient);
		}
		catch(GenerateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(GenerateTokenException.ErrorCode.NO_NOTIFICATION_TYPE, errorCode);
	}
	
	@Test
	public void testGenreateNotificationTokenNotAuthorized() throws Exception
	{
		// Given
		UserEntity user = null;
		// A null user is rejected before any other check, because no mock may be called in this
		// test.
		NotificationService.NotificationType type = NotificationService.NotificationType.EMAIL;
		String recipient = "test@test.pl";
		
		PowerMock.replayAll();
		
		GenerateTokenException.ErrorCode errorCode = null;
		
		try
		{
			this.notificationService.genreateNotificationToken(user, type, recipient);
		}
		catch(GenerateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// A missing user is reported as NOT_AUTHORIZED rather than as a missing-argument code.
		Assert.assertEquals(GenerateTokenException.ErrorCode.NOT_AUTHORIZED, errorCode);
	}
	
	
	/*
	 * Method: updateNotificationToken(UserEntity userEntity, String token, String recipient)	 
	 */
	
	// Success
	// ----------
	
	@Test
	public void testUpdateNotificationTokenSuccessfully()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		String recipient = "new@test.com";
		
		// The token is checked before the recipient. The blank-token test below records only this
		// first isBlank call.
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);		
		
		// The token is looked up through the DAO, and the caller's identity plays no part in the
		// query.
		EasyMock.expect(this.notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		
		UserEntity tokenUser = PowerMock.createMock(UserEntity.class);
		EasyMock.expect(notificationToken.getUser()).andReturn(tokenUser);
		// Ownership is decided by comparing the token owner's id with the caller's id. Here both
		// are 12, so the update goes ahead.
		EasyMock.expect(tokenUser.getId()).andReturn(12);
		EasyMock.expect(user.getId()).andReturn(12);
		
		// Only setRecipient is expected after the ownership check. No DAO call follows the lookup
		// in this test.
		notificationToken.setRecipient(recipient);
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}		
		
		// Then
		PowerMock.verifyAll();
		
		// A null code means no UpdateTokenException was thrown.
		Assert.assertEquals(null, errorCode);
	}
	
	
	// Failures
	// -----------
	
	@Test
	public void testUpdateNotificationTokenUserIdDoNotMatch()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		String recipient = "new@test.com";
		
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		
		EasyMock.expect(this.notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		
		UserEntity tokenUser = PowerMock.createMock(UserEntity.class);
		EasyMock.expect(notificationToken.getUser()).andReturn(tokenUser);
		EasyMock.expect(tokenUser.getId()).andReturn(12);
		// Owner id 12 against caller id 11 does not match. The test expects no setRecipient call,
		// so the entity must be left untouched.
		EasyMock.expect(user.getId()).andReturn(11);
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// A token owned by another user gets the same TOKEN_NOT_FOUND code as a token that does
		// not exist.
		Assert.assertEquals(UpdateTokenException.ErrorCode.TOKEN_NOT_FOUND, errorCode);
	}
	
	
	@Test
	public void testUpdateNotificationTokenNotFound()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		String recipient = "new@test.com";
		
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(false);
		
		// A null lookup ends the update. getUser is never recorded, so the service must not read
		// an owner.
		EasyMock.expect(this.notificationTokenDAO.getByToken(token)).andReturn(null);
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(UpdateTokenException.ErrorCode.TOKEN_NOT_FOUND, errorCode);
	}
	
	@Test
	public void testUpdateNotificationTokenBlankRecipient()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		String recipient = "new@test.com";

		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		// The token passes and the recipient is reported blank, so the DAO is never reached.
		EasyMock.expect(Utils.isBlank(recipient)).andReturn(true);
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(UpdateTokenException.ErrorCode.NO_RECIPIENT, errorCode);
	}
	
	@Test
	public void testUpdateNotificationTokenBlankToken()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		String recipient = "new@test.com";

		// Only the token check is recorded, so the recipient check must come after it.
		EasyMock.expect(Utils.isBlank(token)).andReturn(true);
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(UpdateTokenException.ErrorCode.NO_TOKEN, errorCode);
	}

	@Test
	public void testUpdateNotificationTokenNotAuthorized()
	{
		// Given
		UserEntity user = null;
		// No mock calls are recorded in this test, so a null user must be rejected before either
		// string is checked.
		String token = "testToken";
		String recipient = "new@test.com";
		
		PowerMock.replayAll();
		
		UpdateTokenException.ErrorCode errorCode = null;
		
		try
		{
			notificationService.updateNotificationToken(user, token, recipient);
		}
		catch (UpdateTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(UpdateTokenException.ErrorCode.NOT_AUTHORIZED, errorCode);
	}
	
	
	/*
	 * Method: sendNotification(SendNotificationRequest request)
	 */	
	
	// Success
	// ----------
	@Test
	public void testSendEmailNotificationSuccessfully() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		// The service reads the token twice: once here for the blank check, and again for the DAO
		// lookup recorded further down.
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		// times(2): the text is read once for the blank check and once more when it is put into
		// the message. The failure tests record a single read, so the second read only happens on
		// the sending path.
		EasyMock.expect(request.getText()).andReturn(text).times(2);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		// The token's stored type chooses the branch; the request carries no type.
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.EMAIL);
		
		String subject = "testSubject";
		// Subject is read twice, once for the blank check and once for setSubject. Only the EMAIL
		// branch reads it, since the SMS and push tests record no getSubject.
		EasyMock.expect(request.getSubject()).andReturn(subject).times(2);
		EasyMock.expect(Utils.isBlank(subject)).andReturn(false);
		
		Boolean html = true;
		// getHtml is also read twice, for a null check and then for setHtml. Its Boolean type
		// allows the null value used by the NO_HTML test.
		EasyMock.expect(request.getHtml()).andReturn(html).times(2);
		
		EmailGateImpl.Message message = PowerMock.createMock(EmailGateImpl.Message.class);
		// EmailGateImpl.Message is the project's own message type, distinct from
		// javax.mail.Message, which here only supplies RecipientType.TO.
		PowerMock.expectNew(EmailGateImpl.Message.class).andReturn(message);
		
		String recipient = "testRecipient";
		EasyMock.expect(notificationToken.getRecipient()).andReturn(recipient);
		// The address comes from the stored token, not from the request, and is added as a TO
		// recipient.
		message.addRecipient(Message.RecipientType.TO, recipient);
		message.setSubject(subject);
		message.setText(text);
		message.setHtml(html);
		
		// send is void. Recording it requires exactly one call carrying the message mock built
		// above.
		emailGate.send(message);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// Success means every recorded call was made and nothing was thrown.
		Assert.assertEquals(null, errorCode);
	}
	
	
	// Failures
	// -----------
	@Test
	public void testSendEmailNotificationMissingHtml() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		// Text is recorded for a single read because the failure happens before the message is
		// built.
		EasyMock.expect(request.getText()).andReturn(text);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.EMAIL);
		
		String subject = "testSubject";
		EasyMock.expect(request.getSubject()).andReturn(subject);
		EasyMock.expect(Utils.isBlank(subject)).andReturn(false);
		
		// A null html flag is rejected after the subject passes. No Message construction and no
		// gate call are recorded.
		EasyMock.expect(request.getHtml()).andReturn(null);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// html must be explicitly present for email tokens; a null value is not treated as false.
		Assert.assertEquals(SendNotificationException.ErrorCode.NO_HTML, errorCode);
	}
	
	@Test
	public void testSendEmailNotificationBlankSubject() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.EMAIL);
		
		String subject = "testSubject";
		EasyMock.expect(request.getSubject()).andReturn(subject);
		// A blank subject stops the email branch before getHtml is read.
		EasyMock.expect(Utils.isBlank(subject)).andReturn(true);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(SendNotificationException.ErrorCode.NO_SUBJECT, errorCode);
	}
	
	@Test
	public void testSendSmsNotificationSuccessfully() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text).times(2);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		// SMS tokens skip subject and html entirely, since none of those getters is recorded.
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.SMS);
		
		String recipient = "testRecipient";
		EasyMock.expect(notificationToken.getRecipient()).andReturn(recipient);
		
		// The SMS gate receives the stored recipient and the request text, with no subject.
		smsGate.send(recipient, text);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(null, errorCode);
	}
	
	
	@Test
	public void testSendApnsNotificationSuccessfully() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text).times(2);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.APNS);
		
		String recipient = "testRecipient";
		EasyMock.expect(notificationToken.getRecipient()).andReturn(recipient);
		
		// The push gate returns a boolean. It is recorded as true, the case this test covers.
		EasyMock.expect(apnsNotificationGate.sendMessage(recipient, text)).andReturn(true);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(null, errorCode);
	}
	
	
	@Test
	public void testSendGcmNotificationSuccessfully() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text).times(2);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		EasyMock.expect(notificationToken.getType()).andReturn(NotificationService.NotificationType.GCM);
		
		String recipient = "testRecipient";
		EasyMock.expect(notificationToken.getRecipient()).andReturn(recipient);
		
		// GCM tokens must go to the second gate mock. A call on the APNS mock would be unrecorded
		// and fail the test.
		EasyMock.expect(gcmNotificationGate.sendMessage(recipient, text)).andReturn(true);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(null, errorCode);
	}
	
	
	@Test
	public void testSendNotificationTokenNotFound() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text);
		EasyMock.expect(Utils.isBlank(text)).andReturn(false);
		
		EasyMock.expect(request.getToken()).andReturn(token);
		// A null lookup ends the call with TOKEN_NOT_FOUND before getType is read.
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(null);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(SendNotificationException.ErrorCode.TOKEN_NOT_FOUND, errorCode);
	}
	
	@Test
	public void testSendNotificationBlankText() throws Exception
	{
		// Given
		SendNotificationRequest request = PowerMock.createMock(SendNotificationRequest.class);
		String token = "testToken";
		String text = "testText";
		
		EasyMock.expect(request.getToken()).andReturn(token);
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		EasyMock.expect(request.getText()).andReturn(text);
		// Blank text ends the call before the second getToken and the DAO lookup.
		EasyMock.expect(Utils.isBlank(text)).andReturn(true);
		
		SendNotificationException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(SendNotificationException.ErrorCode.NO_TEXT, errorCode);
	}
	
	
	@Test
	public void testSendNotificationNullRequest() throws Exception
	{
		// Given
		SendNotificationRequest request = null;
		
		// With a null request, NO_DATA must be raised before any getter or static call, since none
		// is recorded.
		SendNotificationException.ErrorCode errorCode = null;
		
		// Nothing is recorded, so replay only confirms that no mock is touched.
		PowerMock.replayAll();
		
		try
		{
			notificationService.sendNotification(request);
		}
		catch (SendNotificationException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(SendNotificationException.ErrorCode.NO_DATA, errorCode);
	}
	
	
	/*
	 * Method: removeNotificationToken(UserEntity userEntity, String token)	 
	 */
	
	// Success
	// ----------
	
	@Test
	public void testRemoveNotificationTokenSuccessfully()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		
		// With a non-null user, the token's blank check is the first recorded call.
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		NotificationTokenEntity notificationToken = PowerMock.createMock(NotificationTokenEntity.class);
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(notificationToken);
		// getUser returns the caller's own mock, so both sides of the id comparison call
		// user.getId. That gives times(2) below, with each call returning 1.
		EasyMock.expect(notificationToken.getUser()).andReturn(user);
		EasyMock.expect(user.getId()).andReturn(1).times(2);
		
		// remove is void. Recording it requires the entity found by the lookup to be passed back
		// for deletion.
		notificationTokenDAO.remove(notificationToken);
		
		RemoveTokenException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.removeNotificationToken(user, token);
		}
		catch (RemoveTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		// A null code means the token was removed without an exception.
		Assert.assertEquals(null, errorCode);
	}
	
	
	// Failures
	// -----------
	@Test
	public void testRemoveNotificationTokenNotFound()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		
		EasyMock.expect(Utils.isBlank(token)).andReturn(false);
		
		// A null lookup yields TOKEN_NOT_FOUND, and remove must not be called.
		EasyMock.expect(notificationTokenDAO.getByToken(token)).andReturn(null);
		
		RemoveTokenException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.removeNotificationToken(user, token);
		}
		catch (RemoveTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(RemoveTokenException.ErrorCode.TOKEN_NOT_FOUND, errorCode);
	}
	
	@Test
	public void testRemoveNotificationTokenNoToken()
	{
		// Given
		UserEntity user = PowerMock.createMock(UserEntity.class);
		String token = "testToken";
		
		// A blank token is rejected before the DAO lookup.
		EasyMock.expect(Utils.isBlank(token)).andReturn(true);
		
		RemoveTokenException.ErrorCode errorCode = null;
		
		PowerMock.replayAll();
		
		try
		{
			notificationService.removeNotificationToken(user, token);
		}
		catch (RemoveTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(RemoveTokenException.ErrorCode.NO_TOKEN, errorCode);
	}
	
	
	@Test
	public void testRemoveNotificationTokenNotAuthorized()
	{
		// Given
		UserEntity user = null;
		// The token is not blank, but the null user must be rejected before the token check runs.
		String token = "testToken";
		
		RemoveTokenException.ErrorCode errorCode = null;
		
		// Nothing is recorded, so any call to Utils or the DAO would fail the test.
		PowerMock.replayAll();
		
		try
		{
			notificationService.removeNotificationToken(user, token);
		}
		catch (RemoveTokenException ex)
		{
			errorCode = ex.getErrorCode();
		}
		
		// Then
		PowerMock.verifyAll();
		
		Assert.assertEquals(RemoveTokenException.ErrorCode.NOT_AUTHORIZED, errorCode);
	}
	
}
