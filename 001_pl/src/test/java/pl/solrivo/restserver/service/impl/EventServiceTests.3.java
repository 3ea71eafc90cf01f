/*
 * Unit tests for EventServiceImpl.processEvent, run with PowerMock and EasyMock, covering the
 * rejection paths and a full motion-event path. Each test records the calls processEvent must make
 * on the collaborator fields and the values those calls return. It then switches every recorded
 * mock to replay with replayAll and calls processEvent once. It checks the returned response where
 * there is one, then calls verifyAll so that any recorded call that did not happen fails the test.
 * The full-path tests pin the transaction, the locked device read, event creation, the snapshot
 * file, push, email and recording steps, and share the iPhone push expectations through a private
 * helper.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PrepareForTest on EventServiceImpl lets the full-path tests intercept the Date constructor
 * called inside it through expectNew. Utils, FileUtils and StringUtils are prepared in the same
 * way so their static members can be mocked.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

	// Service under test. Every collaborator call it makes during processEvent is checked against
	// the expectations recorded on the fields below.
	private EventServiceImpl eventService;
	
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private EventNotificationDAO eventNotificationDAO;
	// Push gate for APNS tokens. Only the void sendMessage is recorded on it, so each recorded
	// call is a required call with an exact token and an exact payload string.
	private PushNotificationGate iphoneNotificationService;
	// Its startRecording call is the last recorded step of the full-path tests. In the MJPEG test
	// it also hands out the events files controller.
	private VideoRecorderServiceImpl videoRecorderService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	// The tests require startTransaction with a fixed name and REQUIRES_NEW propagation, then
	// commitTransaction with the very status that startTransaction returned.
	private TransactionUtility transactionUtility;
	private ParameterService parameterService;
	// Returned by videoRecorderService.getEventsFilesController in the MJPEG test, where it must
	// receive the path of the saved snapshot.
	private EventsFilesController eventsFilesController;
	
	// A null trigger with a valid media type must be reported as an invalid trigger. Nothing is
	// recorded, so processEvent is expected to decide from its arguments alone.
	@Test
	public void testProcessUndefinedEventType() {
		
		//when
		replayAll();
		// Arguments in order: device id 1, trigger type, snapshot bytes, media type, then three
		// nulls.
		ProcessEventResponse response = eventService.processEvent(1, null, null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		
		// Compared through ProcessEventResponse.equals against a response built from the expected
		// status alone.
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}

	// MANUAL must also fail as an invalid trigger type. MOTION and AUDIO pass this check in the
	// later tests, so only some trigger names are accepted.
	@Test
	public void testProcessManualEventType() {
		
		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "MANUAL", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testProcessUndefinedMediaType() {
		
		//when
		replayAll();
		// The trigger is valid here, so the failure must come from the null media type.
		ProcessEventResponse response = eventService.processEvent(1, "MOTION", null, null, null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDMEDIATYPE);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	// A MOTION trigger on a device whose motion_detection is OFF must return
	// FAILED_MOTIONDETECTIONDISABLED after one clock read, one device lookup and one current-date
	// read.
	@Test 
	public void testProcessMotionEventWithMotionDetectionDisabled() { 
		 
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L);
	 	// Fixed time reported by the mocked getCurrentDate. The validTo date and, in the full-path
	 	// tests, the stop date are derived from it.
	 	Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);
		 
	 	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		// Of the settings below, only motion_detection is OFF, so it is the one setting that
		// separates this case from an accepted motion event.
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("motion_detection", "OFF", "OFF");
		device.setParam("audio_detection", "ON", "ON");
		
		// validTo is one day after the mocked current date (2011-11-24 10:30:40 becomes 2011-11-25
		// 10:30:40), so the device is still inside its validity period at the date the service
		// reads.
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		// Plain lookup, not the locking lookup used on the full path, recorded for exactly one
		// call.
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
 
		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_MOTIONDETECTIONDISABLED);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}  

	@Test 
	public void testProcessAudioEventWithAudioDetectionDisabled() { 
		 
		//expect
	 	expect(systemSupport.currentTimeMillis()).andReturn(0L);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);
		 
	 	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("motion_detection", "ON", "ON");
		// Mirror of the motion case: motion_detection is ON and audio_detection is OFF, so the
		// AUDIO trigger is the one refused.
		device.setParam("audio_detection", "OFF", "OFF");
		 
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// times(1) is the EasyMock default, so these expectations match the motion test exactly.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(1);

		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "AUDIO", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_AUDIODETECTIONDISABLED);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	// Full motion path with no active event, a null video encoding and two email addresses. Every
	// step from the locked device read to startRecording is recorded and must happen.
	@Test 
	public void testProcessMotionEventWithoutAnyOngoingEventsWithNullVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
		
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// The encoding is null here, yet startRecording below expects MJPEG, so a null encoding
		// must reach the recorder as MJPEG.
		device.setVideoEncoding(null);
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480"); 
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
		
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		
		TransactionStatus  transactionStatus = PowerMock.createMock(TransactionStatus.class);
		// The status mock returned here must be the one later passed to commitTransaction. The
		// transaction name and the REQUIRES_NEW propagation must match exactly.
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
		
		// The device is read under a PESSIMISTIC_READ lock as well as through the plain
		// findLanDeviceById lookup below. Both calls return the same entity.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Exactly three current-date reads on this path, all returning the same fixed date.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// No active event for device 1, which sends processEvent down the new-event branch that
		// calls createEvent.
		expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 32, 40);
		// Intercepts new Date(currentDate + 30000) inside EventServiceImpl. 30000 ms is 30 s, the
		// same figure as video_recording_duration. The constructor returns endDateEvent, which
		// must become the event's stop-requested date.
		PowerMock.expectNew(Date.class, currentDate.getTime()+30000).andReturn(endDateEvent);
		
		byte[] snapshot = new byte[5];
		
		// The entity createEvent must receive, matched by equals: no id yet, event and start dates
		// at the current date, stop date at endDateEvent, a MOTION trigger and an image size of 5,
		// the snapshot's length.
		EventEntity event = new EventEntity(); 
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate); 
		event.setDateStopRequested(endDateEvent);  
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// What createEvent returns: the same values with id 1. That id then appears in the
		// snapshot file name, in the push payload and in the startRecording call.
		EventEntity savedEvent = new EventEntity();  
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);  
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);  
		// The snapshot is saved under /events with a name built from the event timestamp and the
		// saved id 1. The same byte array is passed through unchanged.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true); 
		
		// A single APNS registration with token 123, returned by the lookup by device id alone
		// that this test expects.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		
		expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
		
		// The push payload is matched as an exact string. The alert carries loc-key APN_MSG and
		// loc-args of the camera name and the formatted event date, followed by cameraid 1 and
		// eventid 1. Any change in field order or spacing breaks the match.
		String argsList = "[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]";
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":" + argsList +
			"}},\"cameraid\":1,\"eventid\":1}";
		iphoneNotificationService.sendMessage("123", payload);

		// Placeholders and attachments are matched by map equality, so the service must build
		// exactly this key and a ByteArrayResource over the same snapshot.
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		// One email per email_notification_N parameter, in order 0 and 1, each sent in the user's
		// language and each returning success.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		// A void call recorded as an expectation: the commit must happen, with the same status
		// object.
		transactionUtility.commitTransaction(transactionStatus);

		// Recording starts with the saved event (id 1), the camera address and port, the viewer
		// credentials and path, the resolution, MJPEG encoding and the flags true and false.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false); 
		
		//when
		replayAll();
		// The response is not checked here; the test relies on verifyAll alone.
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		//then
		verifyAll();
	}
	
	// Same path with the device encoding set to MJPEG and a product attached. Unlike the
	// null-encoding test, the snapshot is also uploaded and the push lookups go by notification
	// type through the helpers.
	@Test 
	public void testProcessMotionEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
		
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("MJPEG");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "OFF");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
		
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		
		TransactionStatus  transactionStatus = PowerMock.createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
		
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 32, 40);
		PowerMock.expectNew(Date.class, currentDate.getTime()+30000).andReturn(endDateEvent);
		
		byte[] snapshot = new byte[5];
		
		EventEntity event = new EventEntity(); 
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate); 
		event.setDateStopRequested(endDateEvent);  
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		EventEntity savedEvent = new EventEntity(); 
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent); 
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);  
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// The snapshot path saved just above must be handed to the controller that the recorder
		// service returns.
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
		
		// Push expectations are split by notification type here. The iPhone leg is recorded by
		// handleIphoneNotifications for event id 1.
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		transactionUtility.commitTransaction(transactionStatus);

		// The expected arguments are identical to the null-encoding test, MJPEG included.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false); 
		
		//when
		replayAll();
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		//then
		verifyAll();
	}
	
	// Records the iPhone push leg: one APNS lookup for device 1 that returns the single token 123,
	// then a sendMessage with the exact payload. eventId and cameraName only feed the payload. The
	// lookup id and cameraid are fixed at 1, so the helper fits only device 1.
	private void handleIphoneNotifications(int eventId, String cameraName) {
		
		List<EventNotificationEntity> iphoneEventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		iphoneEventNotifications.add(eventNotification);
		expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(iphoneEventNotifications);
		
		// With cameraName TC5633-TCSW-0100h and eventId 1, this yields the same payload string
		// that the null-encoding test builds inline.
		String argsList = "[\"" + cameraName + "\",\"11.10.24 10:30\"]";
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":" + argsList +
							"}},\"cameraid\":1,\"eventid\":" + eventId +
							"}";
		iphoneNotificationService.sendMessage("123", payload);	
		
	}

}
