/*
 * Unit tests of EventServiceImpl.processEvent for a motion event on a device that has no active
 * event, run once each for the MJPEG, MPEG4 and H264 video encodings. Each test builds a device
 * entity with its parameters and records every call the service is expected to make on the shared
 * mocks, with fixed return values. These calls cover the transaction, the locked device lookup,
 * event creation, the snapshot file, push and email notifications, the commit and the recording
 * start. The clock is pinned through systemSupport and a mocked Date constructor, so dates, file
 * names and payload text are exact. The test then replays, calls processEvent once and verifies,
 * so any unrecorded or missing call fails it.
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
 * PowerMockRunner loads the prepared classes in its own class loader. Preparing EventServiceImpl
 * is what lets a `new Date(...)` inside it be answered by expectNew below.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

    // The object under test; the fields below are the collaborators on which each test records
    // expectations.
    private EventServiceImpl eventService;
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private EventNotificationDAO eventNotificationDAO;
    // Push gate expected to receive sendMessage with a device token and a JSON payload string.
    private PushNotificationGate iphoneNotificationService;
    // A concrete class mocked directly; it hands out the events files controller and receives
    // startRecording.
    private VideoRecorderServiceImpl videoRecorderService;
    private SystemSupport systemSupport;
    private EmailNotificationService emailNotificationService;
    private TransactionUtility transactionUtility;
    private ParameterService parameterService;
    private EventsFilesController eventsFilesController;

    // MJPEG case: the product enables ALARM and ALARM_VIDEORECORDING and no rtsp_port is set, so
    // recording is expected on port 80 with MJPEG, and the snapshot is also expected to be
    // uploaded through the events files controller.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotificationAndWithAndroidNotification() throws Exception{
        // Exactly two clock reads are expected; a third read during processEvent would fail
        // verification.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        // Pinned event time 2011-10-24 10:30:40; it feeds the expected file name, the stop date
        // and the payload time text.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");        
        device.setProduct(productBuilder.getProduct());
        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        device.setParam("resolution", "640x480");
        // The three-argument setParam supplies two values, and these tests keep both values equal.
        device.setParam("motion_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        device.setParam("record_video", "ON", "ON");
        device.setParam("video_recording_duration", "30", "30");
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
        // The validity end is derived from the pinned date, so the outcome does not depend on the
        // real clock.
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());
        
        // Created through PowerMock so that replayAll and verifyAll include it; no calls are
        // recorded on it, so any call the service makes on the status would fail.
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // The name and the value 3 must match exactly, because EasyMock compares arguments with
        // equals.
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // The device is read under PESSIMISTIC_READ inside the transaction started above.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // A second, unlocked lookup returns the same instance, so parameters set above are seen by
        // both.
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(device);
        // Two date reads on this path; the MPEG4 and H264 tests expect three.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // Returning null selects the branch that creates a new event.
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        // 10:30:40 plus 120 × 1000 ms gives 10:32:40. The 120 comes from the duration argument
        // passed to processEvent, and the stub returned becomes the stop date.
        PowerMock.expectNew(Date.class, new Object[]{currentDate.getTime() + 120*1000}).andReturn(endDateEvent);
        byte[] snapshot = new byte[5];
        // Expected argument to createEvent: the id is still null, the three dates and the MOTION
        // trigger are set, and the image size is 5 from the snapshot length. It matches only if
        // EventEntity.equals accepts what the service builds.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(snapshot.length);
        // What the DAO hands back, with id 1; the file name, the notifications and startRecording
        // all use this object or its id.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(Integer.valueOf(1));
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(currentDate);
        savedEvent.setDateStopRequested(endDateEvent);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(snapshot.length);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // Path = event time as yyyyMMddHHmmss (20111024103040), then an underscore and the saved
        // id 1.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // Calling a void method on the mock while recording expects exactly one such call during
        // replay.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
        
        // Records push expectations for device id 1 and the same camera name that appears in the
        // email placeholders.
        handleIphoneNotifications(1, "TC5633-TCSW-0100h");
        // Android notification
        handleAndroidNotifications(1, "TC5633-TCSW-0100h");
        
        // Built fresh and matched by equals; the camera name is the only placeholder.
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
        // The snapshot bytes are expected as the single attachment under the name snapshot.jpg.
        Map<String, ByteArrayResource> attachements = new HashMap<String, ByteArrayResource>();
        attachements.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // Both addresses from email_notification_0 and email_notification_1 get the same
        // MOTION_DETECTION mail in testLanguage.
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        // Expected once, with the same status object that startTransaction returned.
        transactionUtility.commitTransaction(transactionStatus);
        // Port 80 and MJPEG for this device; the last two flags must be true and false.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);
        // Switches every mock created through PowerMock from recording to replay.
        PowerMock.replayAll();                  
        // Duration 120 and media type VIDEO; the two trailing arguments are null.
        eventService.processEvent(1, "MOTION", snapshot, "VIDEO", 120, null, null);
        // Fails if any recorded call did not happen the recorded number of times.
        PowerMock.verifyAll();
    }

    // MPEG4 case: rtsp_port 554 is set and the product has LANDEVICE_VALIDITY 30d instead of
    // ALARM_VIDEORECORDING. The test expects a max-duration parameter read, three date reads and
    // an inline APNS push, and it records no snapshot upload.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithMpeg4VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        // The encoding set here is the one expected in startRecording.
        device.setVideoEncoding("MPEG4");
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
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
        device.setParam("rtsp_port", "554");
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());
        
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // The parameter is read once and returns 60, yet the expected stop date below is still the
        // start plus the 120 s argument.
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(device);
        // Three date reads on this path, one more than in the MJPEG test.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        PowerMock.expectNew(Date.class, new Object[]{currentDate.getTime() + 120*1000}).andReturn(endDateEvent);
        byte[] snapshot = new byte[5];
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(snapshot.length);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(Integer.valueOf(1));
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(currentDate);
        savedEvent.setDateStopRequested(endDateEvent);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(snapshot.length);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
               
        // One APNS registration with token 123 returned for device 1; its own device entity is a
        // separate fixture.
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EventNotificationEntity eventNotification = new EventNotificationEntity();
        eventNotification.setEventnotificationId(1);
        eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
        eventNotification.setNotificationType("APNS");
        eventNotification.setToken("123");
        eventNotifications.add(eventNotification);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
        
        // Exact payload string: the localisation key, the camera name and the event time as
        // yy.MM.dd HH:mm (11.10.24 10:30), then camera id 1 and saved event id 1.
        String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
        // Expected once, with the token from the registration and the payload above.
        iphoneNotificationService.sendMessage("123", payload);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
        Map<String, ByteArrayResource> attachements = new HashMap<String, ByteArrayResource>();
        attachements.put("snapshot.jpg", new ByteArrayResource(snapshot));
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        transactionUtility.commitTransaction(transactionStatus);
        // Port 554 comes from rtsp_port and the encoding is MPEG4; the other arguments match the
        // MJPEG test.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);
        PowerMock.replayAll();        
        eventService.processEvent(1, "MOTION", snapshot, "VIDEO", 120, null, null);
        PowerMock.verifyAll();
    }

    // H264 case: the same expectations as the MPEG4 test, but no product is attached here and H264
    // is expected in startRecording.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        // H264 here is the only encoding-specific value checked, in startRecording.
        device.setVideoEncoding("H264");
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
        device.setParam("rtsp_port", "554");
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());
        
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // The max-duration read is expected even though this test sets no product.
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(device);
        // Three date reads, as in the MPEG4 path.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        PowerMock.expectNew(Date.class, new Object[]{currentDate.getTime() + 120*1000}).andReturn(endDateEvent);
        byte[] snapshot = new byte[5];
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(snapshot.length);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(Integer.valueOf(1));
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(currentDate);
        savedEvent.setDateStopRequested(endDateEvent);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(snapshot.length);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // The same file name rule as above: 20111024103040 followed by _1.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
               
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EventNotificationEntity eventNotification = new EventNotificationEntity();
        eventNotification.setEventnotificationId(1);
        eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
        eventNotification.setNotificationType("APNS");
        eventNotification.setToken("123");
        eventNotifications.add(eventNotification);
        // The single APNS registration yields exactly one sendMessage call.
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
        
        // Identical to the MPEG4 payload, since the device, the time and the saved id are the
        // same.
        String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
        iphoneNotificationService.sendMessage("123", payload);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
        Map<String, ByteArrayResource> attachements = new HashMap<String, ByteArrayResource>();
        attachements.put("snapshot.jpg", new ByteArrayResource(snapshot));
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachements)).andReturn(true);
        transactionUtility.commitTransaction(transactionStatus);
        // Only the encoding argument differs from the MPEG4 expectation.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);
        PowerMock.replayAll();        
        // Same call as in the other tests, so any differences come only from the device setup.
        eventService.processEvent(1, "MOTION", snapshot, "VIDEO", 120, null, null);
        PowerMock.verifyAll();
    }

}
