/*
 * Unit tests for EventServiceImpl.processEvent on a camera device that has no active event, with
 * every collaborator replaced by EasyMock mocks created through PowerMock. Each test first records
 * the exact calls it expects: the device lookup and lock, the creation of the event row, the saved
 * snapshot file, the push and email notifications, the transaction commit and the start of
 * recording. It then calls replayAll, runs processEvent once and calls verifyAll, so any missing,
 * extra or differently-argued call fails the test. The mock fields are shared across tests, and
 * expectations must be recorded before replayAll for the service to meet them.
 */
package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionDefinition;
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
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner with these prepared classes lets the tests intercept constructors and static
 * calls made inside EventServiceImpl. The expectNew on Date relies on EventServiceImpl being
 * listed here, because only prepared classes have their constructor calls redirected.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

	// The service under test. Every collaborator it calls during processEvent must be one of the
	// mock fields below, or the recorded expectations never see the calls.
	private EventServiceImpl eventService;
	
	//mocks
	
	private LanDeviceDAO lanDeviceDAO;
	// Supplies the active-event lookup and persists the new event. createEvent is matched by
	// equals on the expected EventEntity, so every field set on that entity must match what the
	// service builds.
	private EventDAO eventDAO;
	// Returns the push registrations for the device, which decide whether a push message is sent.
	private EventNotificationDAO eventNotificationDAO;
	// Hands out the device driver. The number of getDriver calls expected differs per test with
	// the driver type and with whether a snapshot must be fetched.
	private DeviceDriverFactory deviceDriverFactory;
	// Push gateway. A void sendMessage call recorded on it becomes an expectation for exactly one
	// message with that token and payload.
	private PushNotificationGate iphoneNotificationService;
	// Receives startRecording for the saved event and, in two of the tests, supplies the
	// EventsFilesController used to upload the snapshot.
	private VideoRecorderServiceImpl videoRecorderService;
	// Source of the current time and date and of file saving. This keeps the event dates, the file
	// name and the notification text fixed at the values the test expects.
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	// Opens and commits the transaction around event handling. The tests expect one start with
	// PROPAGATION_REQUIRES_NEW and one commit with the same TransactionStatus.
	private TransactionUtility transactionUtility;
	// Provides the integer maximum event duration, mocked here as 60.
	private ParameterService parameterService;
	// Returned by videoRecorderService.getEventsFilesController; the tests expect it to upload the
	// saved snapshot path once.
	private EventsFilesController eventsFilesController;

    // A MOTION trigger with no snapshot in the request, so the driver must fetch one. Unlike the
    // other two tests, it records the push expectation directly and expects no file upload.
    @Test
    public void testProcessUndefinedEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndEmptySnapshotForBrickcomCamera() throws Exception {
		//given
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		
    	// The fixed instant the mocked clock returns. It feeds the event dates, the file name and
    	// the push text.
    	Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
    	LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
    	device.setVideoEncoding("H264");
    	device.setParam("viewer_user", "viewerUser");
    	device.setParam("viewer_pass", "viewerPass");
    	device.setParam("path", "video2.mjpg");
    	// The resolution "640x480" is the value the expectations depend on: it is passed to
    	// getCurrentSnapshot and to startRecording.
    	device.setParam("resolution", "640x480", null);
    	device.setParam("motion_detection", "ON", "ON");
    	device.setParam("audio_detection", "ON", "ON");
    	// The value "30" set for video_recording_duration is the number of seconds added to
    	// currentDate in the expectNew below.
    	device.setParam("alarm_limit", "15", "15");
    	device.setParam("record_video", "ON", "ON");
    	device.setParam("video_recording_duration", "30", "30");
    	device.setParam("event_led_light", "ON", "ON");
    	device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
    	device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
    	// The rtsp_port string "554" reappears as the int 554 in the startRecording expectation.
    	device.setParam("rtsp_port", "554");
    	// validTo is one day after currentDate, so the device has not expired at the moment the
    	// event is processed.
    	Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
    	device.setValidTo(validTo);
    	device.setUser(TestDataUtils.prepareUserEntity());
    	String lanDeviceId = "1";
    	
    	GenericCamera driver = createMock(GenericCamera.class);
    	// Three getDriver calls are expected: two for the illumination switch and one for the
    	// snapshot fetch.
    	expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);
    	byte[] snapshot = new byte[5];
		// Illumination is expected to be set to "ON" twice, with the event_led_light parameter
		// enabled.
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS).times(2);
		// With a null snapshot passed to processEvent, the snapshot comes from the camera at the
		// device's resolution. Its five bytes become imageFileSize 5.
		expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
		
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		// The description string and the propagation constant must match exactly, because EasyMock
		// compares the arguments with equals.
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW))
				.andReturn(transactionStatus);
		// The device is first read under a PESSIMISTIC_READ lock inside the transaction, and later
		// read again without a lock.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(Integer.valueOf(lanDeviceId), LockModeType.PESSIMISTIC_READ))
				.andReturn(device);
    	expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(lanDeviceId))).andReturn(device);
		// getCurrentDate is expected exactly three times and currentTimeMillis twice. Changing how
		// often the service reads the clock breaks these tests even if the output is unchanged.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// A null active event sends the service down the path that creates a new event.
		expect(eventDAO.getActiveEvent(Integer.valueOf(lanDeviceId))).andReturn(null);

        // endDateEvent (10:32:40) is not the computed time (10:30:40 plus 30 s). Because of that
        // difference, the stop date on the created event proves the service used the intercepted
        // Date.
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        // Intercepts new Date(millis) inside EventServiceImpl for the value currentDate plus 30 s
        // × 1000, written as 30 * 1000l so the product is a long.
        PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() + 30 * 1000l}).andReturn(endDateEvent);
		
		// The event the service is expected to build before saving it. Its id is still null, and
		// its start date, request date and event date all equal currentDate.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// The entity createEvent returns. Its id 1 is the value that must appear in the file name,
		// the push payload and startRecording, so those steps have to use the saved copy.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);

		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		// The file name is currentDate formatted as year, month, day, hour, minute and second
		// (20111024103040), then an underscore and the saved event id 1.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>(); 
    	
    	EventNotificationEntity eventNotification = new EventNotificationEntity();
    	eventNotification.setEventnotificationId(1);
    	// The notification's own device fixture is not the event device. Only the token "123" and
    	// the type "APNS" matter to the expected push call.
    	eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
    	eventNotification.setNotificationType("APNS");
    	eventNotification.setToken("123");
    	eventNotifications.add(eventNotification);
    	
		expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(Integer.valueOf(lanDeviceId)))
				.andReturn(eventNotifications);
		
		// Expected APNS payload: loc-args holds the camera name and currentDate shortened to
		// "11.10.24 10:30". cameraid and eventid are both 1, the device id and the saved event id.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"Brickcom\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		iphoneNotificationService.sendMessage("123", payload);
		
		// HashMap equality compares entries, so the service must pass exactly one placeholder and
		// one attachment for the email matchers to succeed.
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		// ByteArrayResource equality compares byte contents, so the attachment matches any
		// resource that wraps the same five zero bytes.
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // One email is expected per email_notification_N parameter. "testLanguage" is not set here
        // and comes with the user fixture.
        expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
        expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
		
		// Recording this void call means the commit must happen once with the status returned by
		// startTransaction.
		transactionUtility.commitTransaction(transactionStatus);
		// Recording is expected to start with the saved event, the device address, the parsed RTSP
		// port, the viewer credentials, path, resolution and encoding, and the trailing flags true
		// and false.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass",
				"video2.mjpg", "640x480", "H264", true, false);
		// replayAll switches every PowerMock-created mock from recording to replay, including
		// expectNew. The driver and TransactionStatus mocks are covered too, because they were
		// also made through PowerMock.createMock.
		replayAll();
		
		//when&then
		eventService.processEvent(
				Integer.valueOf(lanDeviceId),
				"MOTION",
				null,
				"VIDEO",
				null,
				null,
				null
		);
		// verifyAll fails if any recorded call was not made, including void calls such as
		// sendMessage or commitTransaction.
		verifyAll();
    }
    
    // Same flow as the first test, but with an AUDIO trigger and an explicit product, so the
    // expected emails use AUDIO_DETECTION.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndEmptySnapshotForBrickcomCamera() throws Exception {
		//given
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		
    	Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
    	LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
    	device.setVideoEncoding("H264");

    	// The product enables ALARM and ALARM_VIDEORECORDING and gives a 30d validity; this
    	// product setup comes before the upload and push steps expected below.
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
    	Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
    	device.setValidTo(validTo);
    	device.setUser(TestDataUtils.prepareUserEntity());
    	String lanDeviceId = "1";
    	
    	GenericCamera driver = createMock(GenericCamera.class);
    	expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);
    	byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS).times(2);
		expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
		
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW))
				.andReturn(transactionStatus);
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(Integer.valueOf(lanDeviceId), LockModeType.PESSIMISTIC_READ))
				.andReturn(device);
    	expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(lanDeviceId))).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		expect(eventDAO.getActiveEvent(Integer.valueOf(lanDeviceId))).andReturn(null);

        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() + 30 * 1000l}).andReturn(endDateEvent);
		
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		// The trigger string "AUDIO" is expected to map to EventTrigger.AUDIO on both the built
		// entity and the saved entity.
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);

		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		// After saving, the snapshot path is expected to be handed to the events file controller
		// for upload, exactly once.
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
		
        // Push expectations for both platforms are recorded through helpers, using event id 1 and
        // camera name "Brickcom".
        this.handleIphoneNotifications(1, "Brickcom");
        this.handleAndroidNotifications(1, "Brickcom");
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // The trigger selects the email template: AUDIO here, compared with MOTION_DETECTION in
        // the other tests.
        expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
        expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
		
		transactionUtility.commitTransaction(transactionStatus);
		
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass",
				"video2.mjpg", "640x480", "H264", true, false);
		replayAll();
		
		//when&then
		eventService.processEvent(
				Integer.valueOf(lanDeviceId),
				"AUDIO",
				null,
				"VIDEO",
				null,
				null,
				null
		);
		verifyAll();
    }
    
    // Here the snapshot arrives with the request, so no camera fetch is expected. The device also
    // has no audio_detection parameter set.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndNonEmptySnapshotForBrickcomCamera() throws Exception {
		//given
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		
    	Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
    	LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
    	device.setVideoEncoding("H264");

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
    	device.setParam("alarm_limit", "15", "15");
    	device.setParam("record_video", "ON", "ON");
    	device.setParam("video_recording_duration", "30", "30");
    	device.setParam("event_led_light", "ON", "ON");
    	device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
    	device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
    	device.setParam("rtsp_port", "554");
    	Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
    	device.setValidTo(validTo);
    	device.setUser(TestDataUtils.prepareUserEntity());
    	String lanDeviceId = "1";
    	
    	// A GenericLanDevice driver instead of GenericCamera. Only one getDriver call and one
    	// illumination update are expected, and no getCurrentSnapshot.
    	GenericLanDevice driver = createMock(GenericLanDevice.class);
    	expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
    	// This array is both the processEvent argument and the saveFile expectation, so the
    	// service is expected to store the caller's bytes as given.
    	byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);
		
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW))
				.andReturn(transactionStatus);
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(Integer.valueOf(lanDeviceId), LockModeType.PESSIMISTIC_READ))
				.andReturn(device);
    	expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(lanDeviceId))).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		expect(eventDAO.getActiveEvent(Integer.valueOf(lanDeviceId))).andReturn(null);

        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        // The stop time is derived as in the other tests: 30 s after currentDate, replaced by
        // endDateEvent.
        PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() + 30 * 1000l}).andReturn(endDateEvent);
		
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
		// The file name keeps the same timestamp and event-id pattern, whether the bytes came from
		// the camera or from the caller.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
		
        this.handleIphoneNotifications(1, "Brickcom");
        this.handleAndroidNotifications(1, "Brickcom");
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
        expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments))
	        .andReturn(true);
		
		transactionUtility.commitTransaction(transactionStatus);
		
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass",
				"video2.mjpg", "640x480", "H264", true, false);
		replayAll();
		
		//when&then
		eventService.processEvent(
				Integer.valueOf(lanDeviceId),
				"MOTION",
				snapshot,
				"VIDEO",
				null,
				null,
				null
		);
		// Checks every recorded expectation, including that the driver's snapshot method was never
		// called.
		verifyAll();
	}
}
