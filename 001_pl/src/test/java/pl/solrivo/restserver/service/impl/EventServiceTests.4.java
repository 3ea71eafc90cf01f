/*
 * Unit tests for EventServiceImpl.processEvent: a MOTION event arrives for device 1 while no event
 * is active, and each test checks that the event is stored, its snapshot saved, notifications sent
 * and video recording started. Each test records expectations on the mocked collaborators in the
 * fields: transaction, DAO lookups, clock, snapshot save, push and email notifications, commit and
 * recording. PowerMock.replayAll then arms them, one processEvent call runs, and verifyAll fails
 * if any expected call did not happen. The three tests differ in video encoding, RTSP port and
 * whether snapshot upload and Android push are expected.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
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
 * EventServiceImpl must be prepared for test so that PowerMock.expectNew can intercept the Date
 * constructor calls made inside it; the other prepared classes allow static mocking of those
 * utilities.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests
{
  // The service under test; all other fields are mocks whose recorded expectations describe the
  // calls processEvent is required to make.
  private EventServiceImpl eventService;
  private LanDeviceDAO lanDeviceDAO;
  private EventDAO eventDAO;
  private EventNotificationDAO eventNotificationDAO;
  // Receives the APNS payload; its sendMessage is void, so calling it while recording registers
  // one expected call.
  private PushNotificationGate iphoneNotificationService;
  private VideoRecorderServiceImpl videoRecorderService;
  private SystemSupport systemSupport;
  private EmailNotificationService emailNotificationService;
  private TransactionUtility transactionUtility;
  private ParameterService parameterService;
  // Receives C2DM messages; its sendMessage returns a boolean, which is why it is stubbed with
  // andReturn rather than by a plain call.
  private AndroidNotificationServiceImpl androidNotificationService;
  private EventsFilesController eventsFilesController;

  // MPEG4 case: an RTSP port is configured, the device has a product with alarm and
  // alarm-recording features on, and one APNS subscriber and two email addresses are expected to
  // be notified.
  @Test
  public void testProcessMotionEventWithoutAnyOngoingEventsWithMpeg4VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification()
      throws Exception
  {
    //given
    EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);

    Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

    LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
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
    device.setParam("alarm_limit", "15", "15");

    device.setParam("record_video", "ON", "ON");
    device.setParam("video_recording_duration", "30", "30");

    device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
    device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");

    device.setParam("rtsp_port", "554");

    // Valid-to is set one day after the mocked current date, so the device is still valid when the
    // event is processed.
    Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
    device.setValidTo(validTo);

    device.setUser(TestDataUtils.prepareUserEntity());

    // The status has no expectations of its own; it only has to flow from startTransaction to
    // commitTransaction.
    TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
    EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
        TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);

    // The device is loaded under a pessimistic read lock inside the new transaction, and later
    // loaded again without a lock.
    EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

    // The maximum event duration of 60 comes from the parameter service.
    EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
        .andReturn(60);

    EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

    // Exactly three reads of the current date are expected; every one returns the fixed 2011-10-24
    // 10:30:40 instant.
    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

    // A null active event selects the path that creates a new event instead of extending an
    // ongoing one.
    EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

    Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
    // processEvent must construct a Date 30,000 ms after the mocked current date; the mock returns
    // endDateEvent no matter what, so the expected stop date is 10:32:40 and not the computed
    // instant.
    PowerMock.expectNew(Date.class, currentDate.getTime() + 30 * 1000).andReturn(endDateEvent);

    byte[] snapshot = new byte[5];

    // EasyMock compares arguments with equals, so processEvent must build an entity equal to this
    // one: no id yet, start and event dates equal to the mocked date, the intercepted stop date,
    // MOTION trigger, and an image size of 5 taken from the 5-byte snapshot.
    EventEntity event = new EventEntity();
    event.setLanDevice(device);
    event.setEventId(null);
    event.setDateEvent(currentDate);
    event.setDateStartRequested(currentDate);
    event.setDateStopRequested(endDateEvent);
    event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
    event.setImageFileSize(5);

    // The persisted copy carries id 1, which is later used in the snapshot file name, the push
    // payload and startRecording.
    EventEntity savedEvent = new EventEntity();
    savedEvent.setLanDevice(device);
    savedEvent.setEventId(1);
    savedEvent.setDateEvent(currentDate);
    savedEvent.setDateStartRequested(currentDate);
    savedEvent.setDateStopRequested(endDateEvent);
    savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
    savedEvent.setImageFileSize(5);

    EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

    // The file name is the mocked date written as 20111024103040, followed by "_" and the saved
    // event id 1, under /events.
    EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

    List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
    EventNotificationEntity eventNotification = new EventNotificationEntity();
    eventNotification.setEventnotificationId(1);
    eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
    // The subscription is of type APNS with token 123, so it goes to the iPhone gate and not to
    // the Android service.
    eventNotification.setNotificationType("APNS");
    eventNotification.setToken("123");
    eventNotifications.add(eventNotification);

    EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);

    // The loc-args hold the camera name and the mocked date written as yy.MM.dd HH:mm, which drops
    // the seconds; cameraid and eventid are both 1.
    String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
    iphoneNotificationService.sendMessage("123", payload);

    Map<String, String> placeholders = new HashMap<String, String>();
    placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

    // Spring's ByteArrayResource equality compares byte contents, so a new wrapper around the same
    // snapshot still matches the attachment the service builds.
    Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
    attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

    // One email per configured address, both in the user's testLanguage with the camera-name
    // placeholder and the snapshot attached.
    EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);
    EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);

    // The commit is expected as one call; because the mocks are not strict, the order of recording
    // does not force commit to come before startRecording.
    transactionUtility.commitTransaction(transactionStatus);

    // Recording gets the saved event, the device address, port 554 from rtsp_port, the viewer
    // credentials, the stream path, the resolution and the MPEG4 encoding, together with the flags
    // true and false.
    videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg",
        "640x480", "MPEG4", true, false);

    // Switches every PowerMock-created mock from recording to replay; any call not recorded above
    // then fails the test.
    PowerMock.replayAll();

    //when
    eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

    //then 
    PowerMock.verifyAll();
  }

  // The same scenario as the MPEG4 test, but with H264 encoding and no product set on the device;
  // the expected calls are otherwise the same.
  @Test
  public void testProcessMotionEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification()
      throws Exception
  {
    //given        
    EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);

    Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

    LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
    // The encoding set here is what startRecording is expected to receive.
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

    Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
    device.setValidTo(validTo);

    device.setUser(TestDataUtils.prepareUserEntity());

    TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
    EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
        TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);

    EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

    EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
        .andReturn(60);

    EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

    EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

    Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
    // As in the MPEG4 test, the stop date comes from the intercepted constructor call at 30
    // seconds, not from the returned value.
    PowerMock.expectNew(Date.class, currentDate.getTime() + 30 * 1000).andReturn(endDateEvent);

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

    EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

    EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

    List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
    EventNotificationEntity eventNotification = new EventNotificationEntity();
    eventNotification.setEventnotificationId(1);
    eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
    eventNotification.setNotificationType("APNS");
    eventNotification.setToken("123");
    eventNotifications.add(eventNotification);

    EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);

    String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
    iphoneNotificationService.sendMessage("123", payload);

    Map<String, String> placeholders = new HashMap<String, String>();
    placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

    Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
    attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

    EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);
    EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);

    transactionUtility.commitTransaction(transactionStatus);

    // The only difference from the MPEG4 expectations is the H264 encoding argument.
    videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg",
        "640x480", "H264", true, false);

    PowerMock.replayAll();

    //when
    eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

    //then
    PowerMock.verifyAll();
  }

  // MJPEG case with no rtsp_port set; this variant also expects a snapshot upload and both iPhone
  // and Android push notifications.
  @Test
  public void testProcessMotionEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification()
      throws Exception
  {
    //given
    EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);

    Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

    LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
    // With MJPEG and no rtsp_port, the recording below is expected on port 80.
    device.setVideoEncoding("MJPEG");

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

    Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
    device.setValidTo(validTo);

    device.setUser(TestDataUtils.prepareUserEntity());

    TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
    EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
        TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);

    EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

    EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
        .andReturn(60);

    EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

    EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

    Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
    // Two Date constructions are expected here, at 120 and 30 seconds after the mocked date, and
    // both return the same endDateEvent, so the expected stop date does not depend on which one
    // the service uses.
    PowerMock.expectNew(Date.class, currentDate.getTime() + 120 * 1000).andReturn(endDateEvent);

    PowerMock.expectNew(Date.class, currentDate.getTime() + 30 * 1000).andReturn(endDateEvent);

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

    EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

    EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

    // The saved snapshot path is passed on for upload through the controller that the video
    // recorder service exposes.
    EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
    eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

    // Push expectations for event id 1 and this camera name are recorded through the helpers
    // instead of inline.
    handleIphoneNotifications(1, "TC5633-TCSW-0100h");

    handleAndroidNotifications(1, "TC5633-TCSW-0100h");

    Map<String, String> placeholders = new HashMap<String, String>();
    placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

    Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
    attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

    EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);
    EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
        placeholders, attachments)).andReturn(true);

    transactionUtility.commitTransaction(transactionStatus);

    // Port 80 is expected because this device has no rtsp_port parameter.
    videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg",
        "640x480", "MJPEG", true, false);

    // Replay must come after every helper has recorded its expectations, including the Android
    // ones above.
    PowerMock.replayAll();

    //when
    eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

    //then
    PowerMock.verifyAll();
  }

  // Records the Android push path: one C2DM subscription is returned for the device, and one
  // message to its token is expected.
  private void handleAndroidNotifications(int eventId, String cameraName)
  {
    List<EventNotificationEntity> androidEventNotifications = new ArrayList<EventNotificationEntity>();
    EventNotificationEntity eventNotification2 = new EventNotificationEntity();
    eventNotification2.setEventnotificationId(2);
    // The subscription's own device is a separate entity built with all flags false; only the
    // token and type matter to the expectations.
    eventNotification2.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
    eventNotification2.setNotificationType("C2DM");
    eventNotification2.setToken("123-aaa");
    androidEventNotifications.add(eventNotification2);

    // The lookup uses device id 1 and the C2DM type, independent of the eventId argument.
    EasyMock.expect(
        eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(
        androidEventNotifications);

    // The message body is form-encoded: cameraid is fixed at 1, eventid and cameraName come from
    // the arguments, and dateEvent is a fixed millisecond literal. The whole string must equal
    // what the service builds, byte for byte, and the stub returns true to report that it was
    // sent.
    EasyMock.expect(androidNotificationService.sendMessage("123-aaa","data.cameraid=1&data.eventid="+eventId+"&data.cameraName="+cameraName+"&data.dateEvent=1319445040000")).andReturn(true);
  }
}
