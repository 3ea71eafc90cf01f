/*
 * Tests for EventServiceImpl.processEvent, checking how it handles one camera event when no
 * earlier event is still active. Each test first records, in order, every call it expects the
 * service to make on its collaborators and the values those calls return. These collaborators
 * cover the device driver, the DAOs, the transaction helper, file saving, push and email
 * notification, and video recording. It then switches all mocks to replay, runs processEvent once,
 * and verifies that every recorded call happened. The tests differ in trigger type, whether video
 * recording is on, and whether a snapshot is passed in or must be fetched from the camera.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareBrickcomLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareUserEntity;
import static pl.solrivo.restserver.test.rest.Utils.adjustDate;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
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
import pl.solrivo.restserver.service.impl.EventServiceImpl.EventTrigger;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner with EventServiceImpl prepared lets expectNew intercept the Date constructor
 * called inside the service, which plain EasyMock cannot do.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

	// The object under test; every other field is a collaborator whose calls are recorded as
	// expectations.
	private EventServiceImpl eventService;

	private LanDeviceDAO lanDeviceDAO;

	private EventDAO eventDAO;

	private EventNotificationDAO eventNotificationDAO;

	private DeviceDriverFactory deviceDriverFactory;

	// Receives the push payloads, so a void sendMessage call recorded on it is an expectation that
	// the service sends exactly that token and payload.
	private PushNotificationGate iphoneNotificationService;

	// A concrete class rather than an interface, which PowerMock can still mock; startRecording
	// and getEventsFilesController are recorded on it.
	private VideoRecorderServiceImpl videoRecorderService;

	private SystemSupport systemSupport;

	private EmailNotificationService emailNotificationService;

	// Wraps the transaction the service opens around event handling; the tests expect one start
	// and one commit per event.
	private TransactionUtility transactionUtility;

	private ParameterService parameterService;

	private EventsFilesController eventsFilesController;

	// The trigger string passed is MOTION, so the expected entity trigger and email code are both
	// MOTION. Recording is on, so start and stop dates are set and startRecording is expected.
	@Test
	public void testProcessUndefinedEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndNonEmptySnapshotForBrickcomCamera()
			throws Exception {

		// The service must read the clock twice; both reads return 0, so no real time leaks into
		// the test.
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		// The event time. Every date the service derives in this test comes from it, including the
		// file name 20111024103040 and the push text 11.10.24 10:30.
		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON");
		device.setParam("alarm_limit", "15");
		device.setParam("record_video", "ON");
		device.setParam("video_recording_duration", "30");
		device.setParam("email_notification_0", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("event_led_light", "ON");
		device.setParam("rtsp_port", "554");

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		// The driver mock is returned by the factory for this device. Its only recorded call is
		// switching illumination ON, which reflects event_led_light being ON.
		GenericLanDevice driver = (GenericLanDevice) createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		// The first step of processing; the matching commitTransaction recorded further down must
		// also happen, or verifyAll fails.
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// The device is loaded under a PESSIMISTIC_READ lock inside the transaction and,
		// separately, once more without a lock below. Both return the same entity.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Three current-date reads are expected when recording is on. The recording-disabled test
		// expects only two.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		// Returning null means no event is ongoing, so the service must create a new one rather
		// than extend an existing event.
		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		Date endDateEvent = constructDate(2011, 10, 24, 10, 32, 40);
		// The service is expected to construct a Date from the event time plus 30000 ms, which is
		// 30 × 1000, the same figure as the 30 set for video_recording_duration. Whatever it
		// computes, it receives the prepared endDateEvent, which then becomes the stop-requested
		// date.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30000L).andReturn(endDateEvent);

		// The entity the service should pass to createEvent, matched by equals. It has no id yet,
		// and its image size is 5 because the snapshot array has 5 bytes.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventTrigger.MOTION);
		event.setImageFileSize(5);

		// What the DAO hands back: the same values with id 1. That id feeds the file name, the
		// push payload eventid and the recording call.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		// The file path is the event time formatted as yyyyMMddHHmmss, followed by an underscore
		// and the saved event id: 2011-10-24 10:30:40 with id 1 gives
		// /events/20111024103040_1.jpg.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		// One APNS registration with token 123 is returned for device 1, so exactly one push
		// message is expected.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");

		eventNotifications.add(eventNotification);

		expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);

		// The payload carries a localisation key, the camera name and the event time as yy.MM.dd
		// HH:mm, plus the camera id and event id 1. It is compared as an exact string, so field
		// order and spacing matter.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"Brickcom\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";

		iphoneNotificationService.sendMessage("123", payload);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		// ByteArrayResource compares its byte contents in equals, so the attachment map the
		// service builds matches this one as long as it wraps an equal 5-byte snapshot under
		// snapshot.jpg.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// One email per configured email_notification_N address, each with MOTION_DETECTION, the
		// user's language and the camera-name placeholder.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		// Recording starts with the saved event and the device's address, RTSP port, viewer
		// credentials, path, resolution and encoding. It is recorded after the commit recording.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		// Ends the recording phase; any call made after this that was not recorded above fails the
		// test.
		replayAll();

		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

		// Fails if any recorded call, including the void ones like sendMessage, commitTransaction
		// and startRecording, was not made.
		PowerMock.verifyAll();

	}

	// Same flow as the motion test, but the trigger is AUDIO, so the entity trigger and email code
	// are AUDIO. Push handling is set up through the shared helpers for both platforms.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndNonEmptySnapshotForBrickcomCamera()
			throws Exception {

		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");

		// The product enables alarm and alarm video recording, and a 30d validity feature, on top
		// of the per-device parameters below.
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480", null);
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("event_led_light", "ON", "ON");
		device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
		device.setParam("rtsp_port", "554");

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		GenericLanDevice driver = (GenericLanDevice) createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		Date endDateEvent = constructDate(2011, 10, 24, 10, 32, 40);
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30000L).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventTrigger.AUDIO);
		event.setImageFileSize(5);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		// After the snapshot is saved, the service gets the events files controller from the
		// recorder and uploads the same path to it.
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

		// Records the push expectations for event 1 with the camera's display name, for each
		// platform.
		handleIphoneNotifications(1, "Brickcom");
		handleAndroidNotifications(1, "Brickcom");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		replayAll();

		// Passing AUDIO as the trigger string selects EventTrigger.AUDIO and the AUDIO_DETECTION
		// email template.
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);

		PowerMock.verifyAll();

	}

	// record_video is OFF and no snapshot is passed in, so the service must fetch one from the
	// camera itself. No end date is computed and no recording is started.
	@Test
	public void testProcessMotionEventWithoutAnyOngoingEventsWithEventLedLightEnabledAndRecordVideoDisabledAndEmptySnapshotForBrickcomCamera()
			throws Exception {

		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480", null);
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "OFF", "OFF");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("event_led_light", "ON", "ON");
		device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		// A GenericCamera driver is needed here because the snapshot is fetched through it. The
		// factory is asked for it three times: light on, snapshot, light off.
		GenericCamera driver = (GenericCamera) createMock(GenericCamera.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);
		// Since processEvent receives null for the snapshot, the service pulls a snapshot at the
		// device's resolution parameter. The returned 5 bytes set the image size and are saved and
		// attached as before.
		expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
		// The illumination is switched back OFF in this flow after the snapshot is taken.
		expect(driver.updateSingleSetting(device, "illumination", "OFF")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Only two current-date reads here, and no expectNew on Date, because no stop date is
		// computed when recording is off.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// Start and stop requested dates are null, which reflects record_video being OFF; the
		// entity still records the event time and the 5-byte image size.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(null);
		event.setDateStopRequested(null);
		event.setEventtrigger(EventTrigger.MOTION);
		event.setImageFileSize(5);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(null);
		savedEvent.setDateStopRequested(null);
		savedEvent.setEventtrigger(EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

		handleIphoneNotifications(1, "Brickcom");
		handleAndroidNotifications(1, "Brickcom");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// The snapshot used for the attachment is the one fetched from the camera, since none was
		// passed in.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		replayAll();

		// The null third argument is what forces the service to call getCurrentSnapshot on the
		// driver.
		eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);

		// No startRecording was recorded, so a call to it during processEvent would already have
		// failed the test before this check.
		PowerMock.verifyAll();

	}

}
