/*
 * Unit tests for EventServiceImpl.processEvent on an audio-triggered event while the device has no
 * active event, each with a different video encoding. Each test scripts the calls it expects on
 * mocked collaborators: opening a new transaction, locking the device, creating the event, saving
 * the snapshot, pushing mobile notifications, sending emails, committing and starting a recording.
 * It then replays the mocks, runs processEvent once and verifies that every scripted call
 * happened. The tests differ only in encoding, in the recording duration passed in, and in whether
 * the device carries a product.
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
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner is needed because the tests stub static and constructor calls; EventServiceImpl
 * is prepared so that its own "new Date(long)" call can be intercepted by expectNew.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

	// The service under test; it calls the mocked collaborators declared below and is expected to
	// touch nothing else.
	private EventServiceImpl eventService;

	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private EventNotificationDAO eventNotificationDAO;
	// Push gate for APNS tokens; in these tests only sendMessage with a token and a JSON payload
	// is expected.
	private PushNotificationGate iphoneNotificationService;
	// The recorder is mocked as the implementation class, so both startRecording and
	// getEventsFilesController can be scripted on it.
	private VideoRecorderServiceImpl videoRecorderService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	private TransactionUtility transactionUtility;
	private ParameterService parameterService;
	// Returned by the recorder mock in the MJPEG test, where the saved snapshot is also expected
	// to be uploaded.
	private EventsFilesController eventsFilesController;

	// H264 device with the default recording duration: null is passed as the duration, so the
	// service must fall back to the device's video_recording_duration of 30 seconds.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		// Every clock read returns epoch zero, so any elapsed-time arithmetic inside the service
		// yields zero.
		long timeInMilis = 0;

		// times(2) is exact: a third or a missing clock read makes verifyAll fail.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		// Fixed event time; it drives the snapshot file name, the push date text and the event's
		// start dates.
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		// Three-argument setParam overloads are used for the detection, alarm, recording and email
		// settings, and two-argument ones for stream details such as user, path and port.
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		// Stored as text; this is the 30 that the service must fall back to when no duration is
		// passed.
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		// This port reaches startRecording for H264 and MPEG4, but not in the MJPEG test.
		device.setParam("rtsp_port", "554");
		// Validity is pushed past the current date so the device is not treated as expired.
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		// The whole event is handled inside its own REQUIRES_NEW transaction, and the transaction
		// name must match exactly.
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		// The device row is read under a pessimistic read lock with id 1, the same id passed to
		// processEvent.
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		// The maximum event duration of 60 is served through the parameter service.
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		// The current date is read exactly three times; every read returns the same fixed instant,
		// so all derived dates agree.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		// Null means no active event, so the service takes the branch that creates a new event.
		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// Intercepts new Date(now + 30 s) inside the service and returns endDateEvent, which then
		// becomes the event's stop-requested date.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		// Expected unsaved entity: the id is null, and the start date equals the event date; it is
		// matched by equals against what the service builds.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		// What the DAO hands back with id 1; that id feeds the snapshot file name, the push
		// eventid and the recorder call.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		// Matched with EventEntity.equals, so any field the service sets differently from the
		// expected entity makes this expectation miss.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		// The path is the event date as yyyyMMddHHmmss plus the saved id: 2011-10-24 10:30:40 with
		// id 1 gives 20111024103040_1.jpg.
		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		// One subscriber registered for device 1, with type APNS, so it is routed to the iPhone
		// gate.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(EasyMock.eq(1))).andReturn(eventNotifications);

		// loc-args carry the camera name and the event date as yy.MM.dd HH:mm (10:30:40 gives
		// "11.10.24 10:30"); cameraid and eventid are both 1.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		// Calling a void method on a mock in record state registers it as an expected call.
		iphoneNotificationService.sendMessage(EasyMock.eq("123"), EasyMock.eq(payload));

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		// ByteArrayResource compares its bytes in equals, so a fresh wrapper around the same
		// snapshot matches the one the service builds.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// One AUDIO_DETECTION email per configured address, in the user's language, with the
		// camera name placeholder and the snapshot attached.
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		// The transaction status from startTransaction must be committed.
		transactionUtility.commitTransaction(status);

		// Recording is expected for the saved event with the rtsp_port of 554 and H264; the final
		// boolean flags are matched exactly.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		// Switches the mocks created through PowerMock from recording to replay; any unexpected
		// call after this fails the test.
		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);

		// Fails if any scripted call, including the exact repeat counts, was not made.
		PowerMock.verifyAll();

	}

	// MJPEG device with a duration of 120 passed in, which overrides the device's 30-second
	// setting.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		long timeInMilis = 0;

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// Under MJPEG the recorder is expected on port 80, and the snapshot is uploaded through
		// the events-files controller.
		device.setVideoEncoding("MJPEG");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// With a duration of 120 the expected end is now plus 120,000 ms: 10:30:40 becomes
		// 10:32:40, which is the endDateEvent returned.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 120 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		// Only in this test is the recorder asked for its files controller.
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

		// The same path the snapshot was saved to is uploaded.
		eventsFilesController.uploadFile(EasyMock.eq("/events/20111024103040_1.jpg"));

		// Registers the iPhone push expectations for event 1 and the given camera name.
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");

		// Registers the Android push expectations for the same event and camera.
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		transactionUtility.commitTransaction(status);

		// Port 80 and MJPEG are expected here instead of the rtsp_port param.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);

		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		PowerMock.verifyAll();

	}

	// MPEG4 device with a duration of 120; unlike the other tests, the device also carries a
	// product with its own feature settings.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithMpeg4VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		long timeInMilis = 0;

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("MPEG4");
		// Builds a product with id 1 whose features are attached to the device below.
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		// The product enables the ALARM feature and sets a 30d validity; the expected calls remain
		// those of the H264 case except for the duration.
		device.setProduct(productBuilder.getProduct());
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// The same 120-second override as in the MJPEG test: 10:30:40 plus 120,000 ms gives
		// 10:32:40.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 120 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(EasyMock.eq(1))).andReturn(eventNotifications);

		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		iphoneNotificationService.sendMessage(EasyMock.eq("123"), EasyMock.eq(payload));

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		transactionUtility.commitTransaction(status);

		// Like H264, MPEG4 is expected to record on the rtsp_port of 554.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);

		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		// Checks that the product-bearing device produced exactly the scripted calls.
		PowerMock.verifyAll();

	}

}
