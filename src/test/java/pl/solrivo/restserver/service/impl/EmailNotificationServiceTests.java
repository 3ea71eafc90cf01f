/*
 * Checks how EmailNotificationServiceImpl turns a stored email template plus placeholder values
 * into a sent MIME message. The template DAO, the mail sender, the MimeMessage and the
 * MimeMessageHelper are all PowerMock/EasyMock mocks. Each test records the exact calls it
 * expects, switches every mock to replay with replayAll, runs one service method, then checks the
 * returned flag and, through verifyAll, that every recorded call happened. The User-based
 * sendEmail overload is expected to derive the recipient, the template language and extra
 * placeholders from the User, while the address-based overload takes them as arguments. Bad input,
 * a missing or incomplete template and a send failure are each expected to yield false instead of
 * an exception.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.dao.EmailTemplateDAO;
import pl.solrivo.restserver.db.main.EmailTemplateEntity;
import pl.solrivo.restserver.service.EmailNotificationService;

/**
 * PowerMockRunner loads the test and the prepared class through its own class loader. Preparing
 * EmailNotificationServiceImpl is what lets expectNew intercept the MimeMessageHelper constructor
 * call made inside that class; without it a real helper would be built around the mocked message.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EmailNotificationServiceImpl.class})
public class EmailNotificationServiceTests {
	// Reassigned in setUp before every test, so setter calls made by one test, such as turning
	// email off, do not carry over into the next.
	private EmailNotificationServiceImpl emailNotificationService;
	// Class mock of the concrete sender. Tests record createMimeMessage and send on it, so any
	// other call the service makes on it fails as unexpected.
	private JavaMailSenderImpl mailSender;
	// Returns the template for a code and language pair. Tests that expect the service to give up
	// before the lookup record nothing on it, so a lookup there would fail as an unexpected call.
	private EmailTemplateDAO emailTemplateDAO;
	// Sender address handed to the service; every successful send expects helper.setFrom with
	// exactly this value.
	private String emailAddress = "team@mailer.example";
	// Boolean wrapper set to true, so sending is on by default; testSendMailDisabled switches it
	// off on its own instance only.
	private Boolean emailEnabled = true;
	
	// Wires new mocks into a new service through its setters, so each test starts from mocks with
	// no recorded expectations.
	@Before
	public void setUp(){
		emailNotificationService = new EmailNotificationServiceImpl();
		
		// createMock gives a default mock: call order is not checked, but each recorded call must
		// happen and any unrecorded call fails.
		mailSender = PowerMock.createMock(JavaMailSenderImpl.class);
		emailNotificationService.setMailSender(mailSender);
		
		emailTemplateDAO = PowerMock.createMock(EmailTemplateDAO.class);
		emailNotificationService.setEmailTemplateDAO(emailTemplateDAO);
		// Sender address and the enabled flag are plain values, not mocks, so they take part in no
		// expectations.
		emailNotificationService.setEmailAddress(emailAddress);
		emailNotificationService.setEmailEnabled(emailEnabled);
	}
	
	// Calls getUserPlaceholders directly with nothing recorded on the mocks, so the run also shows
	// the method makes no call on the DAO or the sender.
	@Test
	public void testGetUserPlaeholders(){
		User user = new User();
		user.setId(1);
		user.setUsername("userUsername");
		user.setEmail("userEmail");
		user.setFirstname("userFirstname");
		user.setLastname("userLastname");
		user.setAddress("userAddress");
		user.setTown("userTown");
		user.setZipCode("userZip");
		user.setState("userState");
		user.setCountry("userCountry");
		user.setLanguage("userLanguage");
		
		// Nothing was recorded, so replay only arms the mocks to reject any call.
		PowerMock.replayAll();

		Map<String, String> response = emailNotificationService.getUserPlaceholders(user);
		
		// The expected map holds exactly ten keys, and assertEquals on maps also fails on any
		// extra key, so the id and language set above must not appear in the result. %ADDR_NAME%
		// is the first and last name joined by one space: "userFirstname" + " " + "userLastname".
		Map<String, String> expectedResponse = new HashMap<String, String>();
		expectedResponse.put("%USERNAME%", "userUsername");
		expectedResponse.put("%ADDR_EMAIL%", "userEmail");
		expectedResponse.put("%ADDR_NAME%", "userFirstname userLastname");
		expectedResponse.put("%ADDR_FNAME%", "userFirstname");
		expectedResponse.put("%ADDR_LNAME%", "userLastname");
		expectedResponse.put("%ADDR_ADDRESS%", "userAddress");
		expectedResponse.put("%ADDR_TOWN%", "userTown");
		expectedResponse.put("%ADDR_ZIP%", "userZip");
		expectedResponse.put("%ADDR_STATE%", "userState");
		expectedResponse.put("%ADDR_COUNTRY%", "userCountry");

		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	// Same user but with a null state: the service is expected to map a null field to an empty
	// string rather than keep null in the map or throw.
	@Test
	public void testGetUserPlaeholdersWithNullState(){
		User user = new User();
		user.setId(1);
		user.setUsername("userUsername");
		user.setEmail("userEmail");
		user.setFirstname("userFirstname");
		user.setLastname("userLastname");
		user.setAddress("userAddress");
		user.setTown("userTown");
		user.setZipCode("userZip");
		user.setState(null);
		user.setCountry("userCountry");
		user.setLanguage("userLanguage");
		
		PowerMock.replayAll();

		Map<String, String> response = emailNotificationService.getUserPlaceholders(user);
		
		Map<String, String> expectedResponse = new HashMap<String, String>();
		expectedResponse.put("%USERNAME%", "userUsername");
		expectedResponse.put("%ADDR_EMAIL%", "userEmail");
		expectedResponse.put("%ADDR_NAME%", "userFirstname userLastname");
		expectedResponse.put("%ADDR_FNAME%", "userFirstname");
		expectedResponse.put("%ADDR_LNAME%", "userLastname");
		expectedResponse.put("%ADDR_ADDRESS%", "userAddress");
		expectedResponse.put("%ADDR_TOWN%", "userTown");
		expectedResponse.put("%ADDR_ZIP%", "userZip");
		// The null state becomes "" here while every other key keeps its value.
		expectedResponse.put("%ADDR_STATE%", "");
		expectedResponse.put("%ADDR_COUNTRY%", "userCountry");

		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// Sends through the User overload with only one caller placeholder. The user fields that
	// appear in the body show the service merges the getUserPlaceholders output with the caller
	// map before substituting.
	@Test
	public void testSendMailWithUserUserPlaceholders() throws Exception{


		// The caller map covers only the subject token; every body token must come from the user.
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("userLanguage");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		StringBuilder templateBody = new StringBuilder();
		templateBody.append("User details: ");
		templateBody.append("username: %USERNAME%, ");
		templateBody.append("email: %ADDR_EMAIL%, ");
		templateBody.append("name: %ADDR_NAME%, ");
		templateBody.append("firstname: %ADDR_FNAME%, ");
		templateBody.append("lastname: %ADDR_LNAME%, ");
		templateBody.append("address: %ADDR_ADDRESS%, ");
		templateBody.append("town: %ADDR_TOWN%, ");
		templateBody.append("zip: %ADDR_ZIP%, ");
		templateBody.append("state: %ADDR_STATE%, ");
		templateBody.append("country: %ADDR_COUNTRY%.");
		
		template.setBody(templateBody.toString());
		
		// The lookup arguments are the code as the string ACCOUNT_ACTIVATION and the user's
		// language field; a different language here would be an unexpected call and fail the test.
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			// The message is only passed around and never queried, so a bare mock with nothing
			// recorded is enough. createMimeMessage must hand this same object back so the
			// constructor match below succeeds.
			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// Expects the service to build its helper as new MimeMessageHelper(message, false,
			// "UTF-8"). false is the multipart flag, expected because there are no attachments and
			// no HTML body. The mocked helper is returned in place of a real one.
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				// These void calls, made while the helper is still recording, become expectations:
				// each must later happen once with equal arguments.
				helper.setFrom(emailAddress);
				// With both names set, the To value takes the form "first last <email>":
				// "userFirstname" + " " + "userLastname" + " <" + "userEmail" + ">".
				helper.setTo("userFirstname userLastname <userEmail>");
				// "%PLACEHOLDER%" in the subject is replaced by "short" from the caller map.
				helper.setSubject("This is test, short subject");
				
				StringBuilder emailBody = new StringBuilder();
				emailBody.append("User details: ");
				emailBody.append("username: userUsername, ");
				emailBody.append("email: userEmail, ");
				emailBody.append("name: userFirstname userLastname, ");
				emailBody.append("firstname: userFirstname, ");
				emailBody.append("lastname: userLastname, ");
				emailBody.append("address: userAddress, ");
				emailBody.append("town: userTown, ");
				emailBody.append("zip: userZip, ");
				emailBody.append("state: userState, ");
				emailBody.append("country: userCountry.");
				
				// The body expected after every %...% token in the template has been replaced by
				// the matching user value.
				helper.setText(emailBody.toString());
			// send must receive the same message object that createMimeMessage returned.
			mailSender.send(message);
		
		
		// Switches every mock made through PowerMock, including the expected constructor call,
		// from recording to replay; calls from here on are checked against what was recorded.
		PowerMock.replayAll();

		// A null attachments map is expected to be treated like no attachments.
		boolean response = emailNotificationService.sendEmail(prepareUser(), EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// With email turned off, the service must return false before any template lookup or message
	// creation, since no call on either mock is recorded.
	@Test
	public void testSendMailDisabled() throws Exception{
		// Changes only this test's service instance; setUp restores true for the others.
		emailNotificationService.setEmailEnabled(false);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		
		PowerMock.replayAll();

		// The prepared user is valid in every field, so only the turned-off flag can explain the
		// false result.
		boolean response = emailNotificationService.sendEmail(prepareUser(), EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);
		
		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// Like the full user-placeholder test but with a null state. It checks that substitution
	// inside sendEmail, and not only getUserPlaceholders, turns the null into an empty string.
	@Test
	public void testSendMailWithUserUserPlaceholdersAndNullUserState() throws Exception{


		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("userLanguage");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		StringBuilder templateBody = new StringBuilder();
		templateBody.append("User details: ");
		templateBody.append("username: %USERNAME%, ");
		templateBody.append("email: %ADDR_EMAIL%, ");
		templateBody.append("name: %ADDR_NAME%, ");
		templateBody.append("firstname: %ADDR_FNAME%, ");
		templateBody.append("lastname: %ADDR_LNAME%, ");
		templateBody.append("address: %ADDR_ADDRESS%, ");
		templateBody.append("town: %ADDR_TOWN%, ");
		templateBody.append("zip: %ADDR_ZIP%, ");
		templateBody.append("state: %ADDR_STATE%, ");
		templateBody.append("country: %ADDR_COUNTRY%.");
		
		template.setBody(templateBody.toString());
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("userFirstname userLastname <userEmail>");
				helper.setSubject("This is test, short subject");
				
				StringBuilder emailBody = new StringBuilder();
				emailBody.append("User details: ");
				emailBody.append("username: userUsername, ");
				emailBody.append("email: userEmail, ");
				emailBody.append("name: userFirstname userLastname, ");
				emailBody.append("firstname: userFirstname, ");
				emailBody.append("lastname: userLastname, ");
				emailBody.append("address: userAddress, ");
				emailBody.append("town: userTown, ");
				emailBody.append("zip: userZip, ");
				// "%ADDR_STATE%" becomes "", leaving "state: , " in the body.
				emailBody.append("state: , ");
				emailBody.append("country: userCountry.");
				
				helper.setText(emailBody.toString());
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		User user = prepareUser();
		// User here is a real object, not a mock, so it can still be changed after replayAll.
		user.setState(null);
		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// The template uses only caller placeholders, so subject and body depend on the caller map
	// alone; the user's names still shape the To header.
	@Test
	public void testSendMailForUserWithFirstnameAndWithLastname() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("userLanguage");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				// Both names are present, so the display-name form is expected.
				helper.setTo("userFirstname userLastname <userEmail>");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail(prepareUser(), EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}

	// Builds a user with every field set; tests null out single fields afterwards to reach the
	// branch under test.
	private User prepareUser() {
		User user = new User();
		user.setId(1);
		user.setUsername("userUsername");
		user.setEmail("userEmail");
		user.setFirstname("userFirstname");
		user.setLastname("userLastname");
		user.setAddress("userAddress");
		user.setTown("userTown");
		user.setZipCode("userZip");
		user.setState("userState");
		user.setCountry("userCountry");
		user.setLanguage("userLanguage");
		return user;
	}
	
	// With the last name null, the service is expected to drop the display name and address the
	// message to the bare email, not to "userFirstname <userEmail>".
	@Test
	public void testSendMailForUserWithFirstnameAndWithoutLastname() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("userLanguage");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				// Bare address expected because one of the two names is missing.
				helper.setTo("userEmail");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();
		User user = prepareUser();
		// Only the last name is cleared, so the first name alone must not be enough for a display
		// name.
		user.setLastname(null);
		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// Mirror case with the first name null and the last name set; again only the bare email is
	// expected.
	@Test
	public void testSendMailForUserWithoutFirstnameAndWithLastname() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		// The template's own language field differs from the user's, yet the lookup below still
		// uses the user's language, so this field plays no part in which template is requested.
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("userEmail");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();
		User user = prepareUser();
		user.setFirstname(null);

		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// Neither name is set; the bare email is expected, the same as when just one is missing.
	@Test
	public void testSendMailForUserWithoutFirstnameAndWithoutLastname() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("userEmail");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();
		User user = prepareUser();
		user.setFirstname(null);
		user.setLastname(null);

		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// With a null language on the user, the lookup is expected to fall back to "en", as recorded
	// below.
	@Test
	public void testSendMailForUserWithoutLanguage() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		// "en" here rather than a user language; any other value would be an unexpected call.
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("userFirstname userLastname <userEmail>");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();
		User user = prepareUser();
		// Language is the only field cleared, so the display-name To form is still expected.
		user.setLanguage(null);

		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// Caller placeholders mapped to null are expected to be replaced by empty strings in subject
	// and body, not by the text "null" and not left as tokens.
	@Test
	public void testSendMailForUserWithNullPlaceholdersValues() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", null);
		placeholders.put("%LINK%", null);
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "userLanguage")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("userEmail");
				// The removed token leaves two spaces: "This is test, " + "" + " subject".
				helper.setSubject("This is test,  subject");
				// Both tokens vanish, so the sentence ends in ": ." with nothing between.
				helper.setText("This is test,  email body with fake link: .");
			mailSender.send(message);
		
		
		PowerMock.replayAll();
		User user = prepareUser();
		user.setFirstname(null);
		user.setLastname(null);

		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// A user with a null email must be rejected early: nothing is recorded on the DAO or the
	// sender, so the service has to return false before touching either.
	@Test
	public void testSendMailForUserWithNullEmail() throws Exception{

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		PowerMock.replayAll();
		User user = prepareUser();
		// Only the email is cleared; every other field is valid, so the null email alone explains
		// the false result.
		user.setEmail(null);

		boolean response = emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// Uses the address-based overload with an explicit language and two attachments; the recipient
	// string goes to setTo unchanged, with no display name added.
	@Test
	public void testSendMailWithTemplatesWithSomeAttachementsSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		ByteArrayResource attachement1 = new ByteArrayResource(new byte[5]);
		ByteArrayResource attachement2 = new ByteArrayResource(new byte[6]);
		attachments.put("attachement1.jpg", attachement1);
		attachments.put("attachement2.jpg", attachement2);
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// The multipart flag is true because the attachment map is not empty;
			// MimeMessageHelper only accepts addAttachment in multipart mode.
			PowerMock.expectNew(MimeMessageHelper.class, message,true,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
				// The attachments come from a HashMap, whose iteration order is not fixed; the
				// default mock does not check call order, so the two addAttachment calls may
				// arrive in either order.
				helper.addAttachment("attachement1.jpg", attachement1);
				helper.addAttachment("attachement2.jpg", attachement2);
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		// Address-based overload: recipient, code, language, placeholders, attachments.
		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, attachments);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// A single attachment is enough to put the helper into multipart mode.
	@Test
	public void testSendMailWithTemplatesWithOneAttachementSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		ByteArrayResource attachement = new ByteArrayResource(new byte[5]);
		attachments.put("attachement.jpg", attachement);
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,true,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
				helper.addAttachment("attachement.jpg", attachement);
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, attachments);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// An empty attachment map must behave like null: multipart stays false and no addAttachment
	// call is made.
	@Test
	public void testSendMailWithTemplatesWithEmptyAttachementsSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// false, since the map is empty and the template has no HTML body.
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, attachments);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// Null attachments on the address-based overload give a plain, non-multipart message.
	@Test
	public void testSendMailWithTemplatesWithNullAttachementsSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			PowerMock.expectNew(MimeMessageHelper.class, message,false,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// A template with an HTML body and no attachments still needs multipart mode, and its text is
	// set through the two-argument setText.
	@Test
	public void testSendMailWithTemplatesWithHtmlBodyAndWithoutAttachmentsSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		// The HTML body has the same tokens; substitution must run on it as well as on the plain
		// body.
		template.setBodyHtml("<html>This is test, <b>%PLACEHOLDER%</b> email body with fake link: %LINK%.</html>");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// true even without attachments, because the template carries an HTML body.
			PowerMock.expectNew(MimeMessageHelper.class, message,true,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				// The two-argument setText takes the plain text first and the HTML second, each
				// with its tokens already replaced.
				helper.setText("This is test, short email body with fake link: http://fake.pl.", "<html>This is test, <b>short</b> email body with fake link: http://fake.pl.</html>");
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	// Both multipart triggers at once: an HTML body plus two attachments.
	@Test
	public void testSendMailWithTemplatesWithSomeAttachementsAndWithBodyHtmlSuccessfuly() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		ByteArrayResource attachement1 = new ByteArrayResource(new byte[5]);
		ByteArrayResource attachement2 = new ByteArrayResource(new byte[6]);
		attachments.put("attachement1.jpg", attachement1);
		attachments.put("attachement2.jpg", attachement2);
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		template.setBodyHtml("<html>This is test, <b>%PLACEHOLDER%</b> email body with fake link: %LINK%.</html>");

		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// true for both reasons; the plain and HTML texts and both attachments must all be set
			// on the one helper.
			PowerMock.expectNew(MimeMessageHelper.class, message,true,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.", "<html>This is test, <b>short</b> email body with fake link: http://fake.pl.</html>");
				helper.addAttachment("attachement1.jpg", attachement1);
				helper.addAttachment("attachement2.jpg", attachement2);
			mailSender.send(message);
		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, attachments);

		Assert.assertEquals(true, response);
		PowerMock.verifyAll();
	}
	
	
	// A null recipient must be rejected before the DAO is consulted, since nothing is recorded on
	// any mock.
	@Test
	public void testSendMailWithNullNRecipient() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();

		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail(null, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// An empty recipient string is expected to be rejected in the same way as null.
	@Test
	public void testSendMailWithEmptyNRecipient() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// When the DAO finds no template, sendEmail must return false without creating a message.
	@Test
	public void testSendMailWithMissingTemplate() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		
		// A null return stands for no stored template for this code and language.
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(null);
	
	
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// A template without a subject is expected to stop the send after the lookup: no message is
	// created, since createMimeMessage is not recorded.
	@Test
	public void testSendMailWithTemplatesWithNullSubject() throws Exception{
Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject(null);
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);


		
		// Only the DAO lookup is armed; reaching the mail sender would fail as an unexpected call.
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// The same holds for a null body: the lookup happens, then false comes back with no message
	// built.
	@Test
	public void testSendMailWithTemplatesWithNullBody() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody(null);
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

		
		
		PowerMock.replayAll();

		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, null);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
	
	// A MailSendException thrown by send must be caught by the service and turned into a false
	// result rather than propagated; all the message building before it is still expected.
	@Test
	public void testSendMailWithTemplatesFailure() throws Exception{
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%PLACEHOLDER%", "short");
		placeholders.put("%LINK%", "http://fake.pl");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		ByteArrayResource attachement1 = new ByteArrayResource(new byte[5]);
		ByteArrayResource attachement2 = new ByteArrayResource(new byte[6]);
		attachments.put("attachement1.jpg", attachement1);
		attachments.put("attachement2.jpg", attachement2);
		
		EmailTemplateEntity template = new EmailTemplateEntity();
		template.setEmailTemplateId(1);
		template.setEmailCode("ACCOUNT_ACTIVATION");
		template.setLanguage("en");
		template.setSubject("This is test, %PLACEHOLDER% subject");
		template.setBody("This is test, %PLACEHOLDER% email body with fake link: %LINK%.");
		
		EasyMock.expect(emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("ACCOUNT_ACTIVATION", "en")).andReturn(template);

			MimeMessage message = PowerMock.createMock(MimeMessage.class);
			EasyMock.expect(mailSender.createMimeMessage()).andReturn(message);
			
			MimeMessageHelper helper = PowerMock.createMock(MimeMessageHelper.class);
			// Multipart is true because two attachments are supplied, the same as in the
			// successful attachment case.
			PowerMock.expectNew(MimeMessageHelper.class, message,true,"UTF-8" ).andReturn(helper);
				helper.setFrom(emailAddress);
				helper.setTo("test@test.pl");
				helper.setSubject("This is test, short subject");
				helper.setText("This is test, short email body with fake link: http://fake.pl.");
				helper.addAttachment("attachement1.jpg", attachement1);
				helper.addAttachment("attachement2.jpg", attachement2);
			// send is still recorded so that verifyAll proves the service got as far as sending
			// before failing.
			mailSender.send(message);
			// expectLastCall attaches the exception to the send call recorded just above; the
			// empty exception message does not matter to the test.
			PowerMock.expectLastCall().andThrow(new MailSendException(""));
		
		
		PowerMock.replayAll();

		// Runs the full build path and reaches the throwing send.
		boolean response = emailNotificationService.sendEmail("test@test.pl", EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, "en", placeholders, attachments);

		Assert.assertEquals(false, response);
		PowerMock.verifyAll();
	}
}
