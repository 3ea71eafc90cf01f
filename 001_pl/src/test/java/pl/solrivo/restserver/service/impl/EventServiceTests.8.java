/*
 * Drives EventServiceImpl.processEvent against mocked collaborators. Each test records with
 * EasyMock and PowerMock the exact DAO, transaction, file, notification and recording calls its
 * scenario must produce, then replays and verifies them. Every scenario starts the same way: a
 * transaction opens, the device is read under a pessimistic read lock, the maximum event duration
 * is read, and the active event is looked up. The path then splits on media type and on whether
 * createEvent returns a saved entity. Preparing EventServiceImpl and the listed utility classes
 * lets PowerMock intercept constructors such as new Date(long) made inside the service.
 */
package pl.solrivo.restserver.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * Tests for event processing: audio and motion events, covering recording,
 * notifications and failure paths.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest( { EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

	// The instance under test. Every expectation below describes calls it must make on the
	// collaborator fields that follow.
	private EventServiceImpl eventService;
	
	// beans required for event service
	private LanDeviceDAO lanDeviceDAO;
	// Answers the active-event lookup and persists the new event. A null return from createEvent
	// drives the rollback path in the last two tests.
	private EventDAO eventDAO;
	private EventNotificationDAO eventNotificationDAO;
	// Receives push payloads keyed by device token, one call per APNS registration that
	// eventNotificationDAO returns.
	private PushNotificationGate iphoneNotificationService;
	// Starts recording for VIDEO media. For SNAPSHOT media it hands out the files controller used
	// to upload the saved snapshot.
	private VideoRecorderServiceImpl videoRecorderService;
	// Supplies clock values and file writes, so the event times and the snapshot path are fixed by
	// the test.
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	// Opens the transaction around processEvent and then either commits it or rolls it back.
	private TransactionUtility transactionUtility;
	private ParameterService parameterService;
	// Reached through videoRecorderService.getEventsFilesController rather than called directly,
	// so that getter must be stubbed before the upload expectation can be met.
	private EventsFilesController eventsFilesController;
	
	// VIDEO media with a requested duration of 120. The stop date comes from that duration, the
	// snapshot is saved, one push and two emails are sent, the transaction commits, and recording
	// starts with the H264 and rtsp_port settings.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		// Expected exactly twice. One more or one fewer clock read by the service fails
		// verification.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		// Each email_notification_N address yields one sendEmail expectation further down, so
		// adding an address here needs a matching expectation.
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		// The label and the value 3 must equal the service's arguments exactly, because EasyMock
		// matches arguments with equals by default.
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads are expected on this VIDEO path, against two on the SNAPSHOT path of
		// the second test. Changing how often the service asks for the date breaks these counts.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// Null means no ongoing event for device 1, which leads to creating a new one.
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event and return it with an identifier
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// The requested duration of 120 becomes 120 * 1000 = 120000 ms added to currentDate. The
		// service's new Date(long) is intercepted and answers endDateEvent, so the stop date on
		// the expected entity is this fixed value.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  120000}).andReturn(endDateEvent);

		// Five bytes, which is why imageFileSize is expected to be 5 on both entities.
		byte[] snapshot = new byte[5];

		// The entity the service must pass to createEvent: no id yet, trigger AUDIO, start at
		// currentDate and stop at the intercepted end date. It is matched with EventEntity.equals.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		// The same fields plus id 1. That id reappears in the snapshot file name and in the push
		// payload.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);
		
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		// The path is /events/ followed by currentDate as yyyyMMddHHmmss (20111024103040), an
		// underscore, the saved id 1 and .jpg.
		EasyMock.expect(systemSupport.saveFile("/events/" + "20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// handling iPhone notifications
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		// One registration with token 123, so exactly one sendMessage call is expected.
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
		// loc-args carry the camera name and currentDate 10:30:40 formatted as yy.MM.dd HH:mm,
		// which drops the seconds. cameraid and eventid are both 1, taken from the device and the
		// saved event.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		// Calling a void method on a mock before replay records it as an expectation; the call
		// does not run.
		iphoneNotificationService.sendMessage("123", payload);
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		// Spring's ByteArrayResource compares by byte content. The attachment matches as long as
		// the service wraps the same snapshot bytes under the key snapshot.jpg.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		// The language argument must equal the one the service takes for the device's user. Both
		// addresses use the AUDIO_DETECTION code because the trigger is AUDIO.
		EasyMock.expect(emailNotificationService.sendEmail("q1@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail("q2@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		// commit the transaction
		transactionUtility.commitTransaction(transactionStatus);

		// Recording receives the device address, port 554 from rtsp_port, the viewer credentials,
		// path, resolution and encoding set above. The two boolean flags must also match exactly.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);
		
		// Switches every mock from recording to playback. From here on, any call that was not
		// recorded fails.
		PowerMock.replayAll();
		
		// Device id 1, trigger AUDIO, the five-byte snapshot, media type VIDEO, duration 120 and
		// two null trailing arguments.
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		// Fails if any recorded call, such as the second email or startRecording, was never made.
		PowerMock.verifyAll();
	}

	// SNAPSHOT media: the event has no start or stop dates, so no Date is constructed and only two
	// date reads happen. The snapshot is uploaded through the files controller, and no recording
	// is started.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithSnapshotMediaTypeAndVideoRecordingEnabledAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Two reads here, one fewer than on the VIDEO path, because no recording window is
		// computed.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event and return it with an identifier
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		// These null dates set the SNAPSHOT event apart from the VIDEO one. An entity with dates
		// filled in would not equal this one and would fail the createEvent match.
		event.setDateStartRequested(null);
		event.setDateStopRequested(null);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(null);
		savedEvent.setDateStopRequested(null);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);
		
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		// The file is saved under the same timestamp-and-id name as in the VIDEO test, and the
		// next expectations upload exactly this path.
		EasyMock.expect(systemSupport.saveFile("/events/" + "20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// start uploading snapshot
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		// A void expectation: the upload must receive the same path that saveFile was given.
		eventsFilesController.uploadFile("/events/" + "20111024103040_1.jpg");
		
		// processing iPhone notification
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");

		// processing Android notification
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		// processing email notifications
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		EasyMock.expect(emailNotificationService.sendEmail("q1@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail("q2@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		// commit the transaction
		transactionUtility.commitTransaction(transactionStatus);

		PowerMock.replayAll();
		
		// No startRecording is recorded here, so a SNAPSHOT request that tried to record would
		// fail as an unexpected call.
		eventService.processEvent(1, "AUDIO", snapshot, "SNAPSHOT", 120, null, null);

		PowerMock.verifyAll();
	}

	// A motion event whose createEvent returns null. The transaction must be rolled back, and no
	// file save, notification, recording or commit may follow, because none of those calls are
	// recorded.
	@Test
	public void testProcessMotionEventFailureCreateEvent() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// Unlike the earlier tests, the device gets a product with the ALARM feature on and
		// LANDEVICE_VALIDITY set to 30d. Its parameters are supplied as a list of entities instead
		// of setParam calls.
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());

		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
		// Replaces the device's parameter list as a whole. It holds motion detection, recording,
		// both email addresses and the viewer credentials.
		device.setLanDeviceParams(params);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads, as on the other VIDEO path, because the event is created with a start
		// and stop date before the insert fails.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// The duration argument is null, so the offset is 30000 ms: video_recording_duration 30
		// seconds times 1000. The intercepted constructor answers endDateEvent.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  30000}).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		// The trigger is MOTION, matching the string passed to processEvent below.
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// A null result is the failed insert that sends the service down the rollback path.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(null);

		// fail in creating the record, so rollback transaction
		transactionUtility.rollbackTransaction(transactionStatus);
		
		PowerMock.replayAll();

		byte[] picture = new byte[5];
		// VIDEO media with a null duration and null trailing arguments, which is what makes the
		// 30-second recording duration apply.
		eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);

		PowerMock.verifyAll();
	}
	
	// The AUDIO variant of the failure above, which also keeps the returned response.
	@Test
	public void testProcessAudioEventFailureCreateEvent() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());

		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// The list adds audio_detection, so an AUDIO trigger finds its detection setting on.
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
		device.setLanDeviceParams(params);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads, matching the MOTION failure test.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// Also a null duration, so the offset is again 30 * 1000 = 30000 ms from
		// video_recording_duration.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  30000}).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		// A failed insert again. The expected AUDIO entity differs from the MOTION one only in its
		// trigger.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(null);

		// fail in creating the record, so rollback transaction
		transactionUtility.rollbackTransaction(transactionStatus);
		
		PowerMock.replayAll();

		byte[] picture = new byte[5];
		// processEvent still returns a response on the rollback path. It is printed but not
		// asserted, so only the recorded calls are checked.
		ProcessEventResponse resp = eventService.processEvent(1, "AUDIO", picture, "VIDEO", null, null, null);
		System.out.println(resp);
		
		// Confirms that the rollback happened and that nothing outside the recorded calls ran.
		PowerMock.verifyAll();
	}

}
