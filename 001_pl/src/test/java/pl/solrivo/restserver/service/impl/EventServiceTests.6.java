/*
 * Unit tests drive EventServiceImpl.processEvent for a camera device that has no active event, and
 * check every call it makes on its collaborators. Each test records expectations on mocks for the
 * transaction, the device lookups, event creation, snapshot saving and upload, push and email
 * notifications and, for video media, the start of recording. It then replays the mocks, runs a
 * single processEvent call and verifies that each expected call happened with equal arguments and
 * the stated count. A fixed clock from systemSupport and an intercepted Date constructor make the
 * file name, stop time and push payload predictable. The three tests differ in trigger, media type
 * and video encoding.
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
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner rewrites the prepared classes, so a constructor call inside EventServiceImpl
 * such as new Date can be intercepted with expectNew. replayAll and verifyAll then act on every
 * mock that PowerMock created.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

    // The service under test must hold the mocks below, because every call it makes on them is
    // checked against the recorded expectations.
    private EventServiceImpl eventService;
    // mocks
    private LanDeviceDAO lanDeviceDAO;
    // Its getActiveEvent returning null is what sends processEvent down the new-event path, and
    // createEvent is matched against a fully built expected entity.
    private EventDAO eventDAO;
    private EventNotificationDAO eventNotificationDAO;
    // Receives APNS pushes; the MPEG4 test records sendMessage on it directly, with a token and an
    // exact JSON payload.
    private PushNotificationGate iphoneNotificationService;
    // Only getEventsFilesController and, in the video tests, startRecording are expected on it, so
    // any other call fails the test.
    private VideoRecorderServiceImpl videoRecorderService;
    // Supplies the clock and file writes, so time and disk stay under the test's control.
    private SystemSupport systemSupport;
    private EmailNotificationService emailNotificationService;
    private TransactionUtility transactionUtility;
    private ParameterService parameterService;
    // This controller is handed out by videoRecorderService rather than used directly; its
    // uploadFile call must receive the same path the snapshot was saved to.
    private EventsFilesController eventsFilesController;

    // Motion trigger with SNAPSHOT media and a duration argument of 120. No Date is intercepted
    // and startRecording is not expected, even though record_video is ON, so the event's start and
    // stop requests stay null.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithSnapshotMediaTypeAndVideoRecordingEnabledAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
        // Exactly two millisecond clock reads are allowed; a third call fails during replay, and
        // fewer fail at verify.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        // Fixed event time whose fields reappear as 20111024103040 in the expected snapshot path.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        // The lookups below expect id 1 and the notifications expect the name TC5633-TCSW-0100h,
        // so the prepared entity must carry those values.
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,false,false);
        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        device.setParam("motion_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        device.setParam("record_video", "ON", "ON");
        device.setParam("video_recording_duration", "30", "30");
        // Each numbered email parameter yields one sendEmail expectation below, with identical
        // placeholders and attachment.
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
        // Validity is derived from the fixed date, so the outcome never depends on the real clock.
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        // sendEmail is matched with the language "testLanguage", so the prepared user must carry
        // it.
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // processEvent must open its transaction with exactly this name and the value 3. The
        // commit expected later must receive this same status object.
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // The device is read once under a pessimistic read lock and once plainly. Both reads
        // return the same object, so the parameters set above reach every step.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        // Both date reads return the fixed date, so the event time and the file name agree.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // A null here means no ongoing event, so the service must create a new one.
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

        // The snapshot is five zero bytes; its length, 5, is what imageFileSize must record.
        byte[] snapshot = new byte[5];

        // This is the expected argument to createEvent, and EasyMock matches it with equals. It
        // must therefore mirror what the service builds: no id yet, the fixed date, no start or
        // stop request for a snapshot, the MOTION trigger and size 5.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);

        // The DAO's return value; its id of 1 is what the service uses afterwards for the file
        // name and the notifications.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(null);
        savedEvent.setDateStopRequested(null);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);

        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // The path joins the timestamp 20111024103040 and the saved event id 1 under /events with
        // a .jpg suffix.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // Calling a void method on a mock before replay records it as expected exactly once.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        // The helpers record push expectations for camera id 1 and its name.
        handleIphoneNotifications(1, "TC5633-TCSW-0100h");
        handleAndroidNotifications(1, "TC5633-TCSW-0100h");

        // This map is compared with equals, so the service's placeholders must contain only the
        // camera name entry.
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

        // ByteArrayResource equality compares byte content, so the attachment matches when the
        // service attaches the same five bytes as snapshot.jpg.
        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        // A motion trigger selects MOTION_DETECTION; the audio tests expect AUDIO_DETECTION
        // instead.
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

        transactionUtility.commitTransaction(transactionStatus);

        // From here on, calls count as real calls and are matched against the recording.
        PowerMock.replayAll();
        // The arguments are device id 1, trigger, image bytes, media type, duration 120 and two
        // nulls.
        eventService.processEvent(1, "MOTION", snapshot, "SNAPSHOT", 120, null, null);
        // Fails if any recorded call was not made the stated number of times.
        PowerMock.verifyAll();
    }

    // Audio trigger with VIDEO media and MJPEG encoding. The event gets a start request at the
    // current time and a stop request from an intercepted Date, and recording is expected on port
    // 80.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,false,false);
        // MJPEG goes with port 80 in the startRecording expectation, whereas the MPEG4 test
        // supplies rtsp_port 554.
        device.setVideoEncoding("MJPEG");
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        // Unlike the snapshot test, the device carries a product with ALARM and
        // ALARM_VIDEORECORDING set to ON and a validity of 30d.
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
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        // Three date reads are expected here, against two in the snapshot test.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        // Intercepts new Date(long) inside the service. With a null duration argument, the
        // expected value is the current time plus 30000 ms, which is video_recording_duration 30
        // times 1000. Whatever Date is returned becomes dateStopRequested.
        PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() + 30000}).andReturn(endDateEvent);

        byte[] snapshot = new byte[5];

        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        // The start request equals the event time, and the stop request is the intercepted Date.
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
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

        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "TC5633-TCSW-0100h");
        handleAndroidNotifications(1, "TC5633-TCSW-0100h");

        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

        transactionUtility.commitTransaction(transactionStatus);

        // startRecording is expected with the saved event, the device address and port 80, and the
        // viewer credentials, path, resolution and encoding taken from the parameters.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);

        PowerMock.replayAll();
        // VIDEO media with a null duration, so the device's own duration setting applies.
        eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }

    // Same scenario as the MJPEG test but with MPEG4 and an rtsp_port. The APNS expectation is
    // recorded inline rather than through the helpers, and no Android expectation is recorded.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsWithMpeg4VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,false,false);
        device.setVideoEncoding("MPEG4");
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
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
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
        // This value, 554, becomes the port in the startRecording expectation.
        device.setParam("rtsp_port", "554");
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() + 30000}).andReturn(endDateEvent);

        byte[] snapshot = new byte[5];

        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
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

        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

        // A single registered APNS entry with token "123" is returned for device id 1, so exactly
        // one push is expected.
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EventNotificationEntity eventNotification = new EventNotificationEntity();
        eventNotification.setEventnotificationId(1);
        eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false,false,false));
        eventNotification.setNotificationType("APNS");
        eventNotification.setToken("123");
        eventNotifications.add(eventNotification);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
        // loc-args hold the camera name and the event time at minute precision, so 2011-10-24
        // 10:30:40 appears as 11.10.24 10:30. cameraid and eventid are the device id and saved
        // event id, both 1. The payload is matched as an exact string, so key order and spacing
        // matter.
        String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
        iphoneNotificationService.sendMessage("123", payload);

        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        transactionUtility.commitTransaction(transactionStatus);

        // Port 554 from rtsp_port replaces the 80 used for MJPEG.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);

        PowerMock.replayAll();
        // The same call as in the MJPEG test; only the encoding and the port differ in the
        // outcome.
        eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }
}
