/*
 * Tests EventServiceImpl.processEvent against recorded PowerMock/EasyMock collaborators and check
 * the exact calls it makes. Each test records expectations in its given block: a transaction is
 * opened, the device is read with a pessimistic lock, the clock is read, an event row is created,
 * the media file is saved, notifications are looked up and the transaction is committed. replayAll
 * then switches every mock to replay, processEvent runs once, and verifyAll fails if an expected
 * call was skipped or made a different number of times. The cases differ in whether the request
 * carries an event date, whether that date is recent or stale, whether a video clip replaces the
 * photo, and which uploads and notification lookups follow.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner with PrepareForTest loads the listed classes, including the service itself and
 * static utility classes, through PowerMock's class loader so they can be altered; the test bodies
 * here use only createMock, replayAll and verifyAll.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

    // Service under test; processEvent is the only method exercised on it.
    private EventServiceImpl eventService;

    // Each collaborator below is used as a recorded mock: calls made on it before replayAll become
    // expectations, and verifyAll checks them afterwards.
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private EventNotificationDAO eventNotificationDAO;
    // Consulted only in the last test, where it hands back eventsFilesController for the photo
    // upload.
    private VideoRecorderServiceImpl videoRecorderService;
    private SystemSupport systemSupport;
    private TransactionUtility transactionUtility;
    // Expected only in the video clip test, where it turns the saved clip into a poster image and
    // is then given the clip to hint.
    private VideoPostprocessingService videoPostprocessingService;
    // Answers LANDEVICE_EVENT_MAX_DUARATION with 60 in every test.
    private ParameterService parameterService;
    private EventsFilesController eventsFilesController;

    // A photo event whose supplied date, 10:28:40, is two minutes before the mocked server time of
    // 10:30:40. The expected entity and file name keep the supplied date rather than the server
    // time.
    @Test
    public void testProcessEventWithEventDate()
            throws Exception {
        // given
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        // Server time, returned by getCurrentDate below.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        Date eventDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 28, 40);

        LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();

        // Each parameter is a name plus two values. Motion detection is on and record_video is
        // off, which matches the absence of any recording expectation in this test.
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD_PLACEHOLDER", "VIEWER_PASSWORD_PLACEHOLDER"));

        lanDevice.setLanDeviceParams(lanDeviceParams);

        // validTo is derived from the same currentDate that getCurrentDate returns, so device
        // validity is set relative to the mocked clock rather than to real time.
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        lanDevice.setValidTo(validTo);

        lanDevice.setUser(TestDataUtils.prepareUserEntity());

        // Only passed through: startTransaction returns this instance, and commitTransaction must
        // receive the same one.
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);

        // Arguments must match exactly, so changing the transaction name or the 3 inside the
        // service makes this call unexpected.
        expect(transactionUtility
                .startTransaction("Manage event transaction", 3))
                .andReturn(transactionStatus);

        // The device is fetched first with a pessimistic read lock and then again by plain id
        // below. Both calls return the same fixture.
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);

        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);

        // times(2) means getCurrentDate must be called exactly twice during processEvent; one call
        // or three fails verifyAll.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

        // null reports no active event for device 1, and the service then goes on to createEvent
        // below.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);

        // Expected argument to createEvent: the id is still null, the date comes from the request,
        // and the image size of 5 matches the 5-byte photo. EasyMock compares arguments with
        // equals, so any field the service sets differently makes the call unexpected.
        EventEntity eventEntity = new EventEntity();
        eventEntity.setLanDevice(lanDevice);
        eventEntity.setEventId(null);
        eventEntity.setDateEvent(eventDate);
        eventEntity.setDateStartRequested(null);
        eventEntity.setDateStopRequested(null);
        eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntity.setImageFileSize(5);

        // What the DAO hands back: the same event with id 1, which then feeds the file name.
        EventEntity eventEntityWithId = new EventEntity();
        eventEntityWithId.setLanDevice(lanDevice);
        eventEntityWithId.setEventId(1);
        eventEntityWithId.setDateEvent(eventDate);
        eventEntityWithId.setDateStartRequested(null);
        eventEntityWithId.setDateStopRequested(null);
        eventEntityWithId.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntityWithId.setImageFileSize(5);

        expect(eventDAO.createEvent(eventEntity)).andReturn(eventEntityWithId);

        byte[] photo = new byte[5];
        // The expected path is /events/ followed by the event date as yyyyMMddHHmmss, an
        // underscore and the id. 2011-10-24 10:28:40 with id 1 gives 20111024102840_1.jpg.
        expect(systemSupport.saveFile("/events/20111024102840_1.jpg", photo)).andReturn(true);

        List<EventNotificationEntity> eventNotificationEntities = new ArrayList<EventNotificationEntity>();

        // An empty list, so no per-notification calls are recorded after the lookup.
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotificationEntities);

        // Calling a void method while still recording registers it as an expected call; the commit
        // must receive the same transactionStatus.
        transactionUtility.commitTransaction(transactionStatus);

        // when
        replayAll();

        // Device 1, trigger MOTION, the photo, media type VIDEO, a null, the two-minute-old event
        // date and no video clip.
        eventService.processEvent(1, "MOTION", photo, "VIDEO", null, eventDate, null);

        // then
        verifyAll();
    }

    /**
     * Test ensures that when event date provided within event request is older than minimal
     * time difference compared to time currently according to server, then event date is
     * simply ignored.
     *
     * @throws Exception If something goes wrong during test run
     */
    @Test
    public void testProcessEventWithObsoleteEventDate()
            throws Exception {
        // given
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        // Server time is 10:30:40 again.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // 10:20:39 is 10 minutes 1 second before server time, far enough back that the service
        // drops it and uses server time instead.
        Date eventDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 20, 39);

        LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();

        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD_PLACEHOLDER", "VIEWER_PASSWORD_PLACEHOLDER"));

        lanDevice.setLanDeviceParams(lanDeviceParams);

        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        lanDevice.setValidTo(validTo);

        lanDevice.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = createMock(TransactionStatus.class);

        expect(transactionUtility
                .startTransaction("Manage event transaction", 3))
                .andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);

        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);

        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

        expect(eventDAO.getActiveEvent(1)).andReturn(null);

        EventEntity eventEntity = new EventEntity();
        eventEntity.setLanDevice(lanDevice);
        eventEntity.setEventId(null);
        // Because the supplied date is ignored, the expected entity carries currentDate, not
        // eventDate.
        eventEntity.setDateEvent(currentDate);
        eventEntity.setDateStartRequested(null);
        eventEntity.setDateStopRequested(null);
        eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntity.setImageFileSize(5);

        EventEntity eventEntityWithId = new EventEntity();
        eventEntityWithId.setLanDevice(lanDevice);
        eventEntityWithId.setEventId(1);
        eventEntityWithId.setDateEvent(currentDate);
        eventEntityWithId.setDateStartRequested(null);
        eventEntityWithId.setDateStopRequested(null);
        eventEntityWithId.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntityWithId.setImageFileSize(5);

        expect(eventDAO.createEvent(eventEntity)).andReturn(eventEntityWithId);

        byte[] photo = new byte[5];
        // The file name now comes from server time: 10:30:40 with id 1 gives 20111024103040_1.jpg.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", photo)).andReturn(true);

        List<EventNotificationEntity> eventNotificationEntities = new ArrayList<EventNotificationEntity>();

        expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotificationEntities);

        transactionUtility.commitTransaction(transactionStatus);

        // when
        replayAll();

        // The stale eventDate is still passed in. Only its age relative to 10:30:40 changes the
        // outcome from the first test.
        eventService.processEvent(1, "MOTION", photo, "VIDEO", null, eventDate, null);

        // then
        verifyAll();
    }

    // A video clip in place of a photo. The clip is saved as .mp4, a poster image is made from it,
    // and the event row is then updated with the poster's size.
    @Test
    public void testProcessEventWithVideoClip()
            throws Exception {
        // given
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        Date eventDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 28, 40);
        // 10 bytes, matching videoFileSize 10 in the expected entities.
        byte[] videoClip = new byte[10];

        LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        // Passed through as the last argument of convertToPoster.
        lanDevice.setVideoEncoding("H264");

        List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();

        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD_PLACEHOLDER", "VIEWER_PASSWORD_PLACEHOLDER"));
        // Supplies 640x480 to convertToPoster; its second value is null.
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "resolution", "640x480", null));

        lanDevice.setLanDeviceParams(lanDeviceParams);

        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        lanDevice.setValidTo(validTo);

        lanDevice.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = createMock(TransactionStatus.class);

        expect(transactionUtility
                .startTransaction("Manage event transaction", 3))
                .andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);

        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);

        // No getActiveEvent expectation is recorded in this test, unlike the photo tests.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

        // Expected new event: videoFileSize 10 from the clip, deletedVideo false and no image
        // size, since no photo was sent.
        EventEntity eventEntity = new EventEntity();
        eventEntity.setLanDevice(lanDevice);
        eventEntity.setEventId(null);
        eventEntity.setDateEvent(eventDate);
        eventEntity.setDateStartRequested(null);
        eventEntity.setDateStopRequested(null);
        eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntity.setVideoFileSize(10);
        eventEntity.setDeletedVideo(false);

        EventEntity eventEntityWithId = new EventEntity();
        eventEntityWithId.setLanDevice(lanDevice);
        eventEntityWithId.setEventId(1);
        eventEntityWithId.setDateEvent(eventDate);
        eventEntityWithId.setDateStartRequested(null);
        eventEntityWithId.setDateStopRequested(null);
        eventEntityWithId.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntityWithId.setVideoFileSize(10);
        eventEntityWithId.setDeletedVideo(false);

        expect(eventDAO.createEvent(eventEntity)).andReturn(eventEntityWithId);

        // .mp4 replaces .jpg; the name follows the same date-and-id pattern, 20111024102840_1.
        expect(systemSupport.saveFile("/events/20111024102840_1.mp4", videoClip)).andReturn(true);

        List<EventNotificationEntity> eventNotificationEntities = new ArrayList<EventNotificationEntity>();

        expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotificationEntities);

        transactionUtility.commitTransaction(transactionStatus);

        // Reads the saved .mp4 and writes a .jpg with the same base name, using the device
        // resolution and the H264 encoding. The returned 123 becomes the image size.
        expect(videoPostprocessingService
                .convertToPoster("/events/20111024102840_1.mp4", "/events/20111024102840_1.jpg", "640x480", "H264"))
                .andReturn(123L);

        // Expected updateEvent argument: the created event plus imageFileSize 123 from
        // convertToPoster, compared with equals like createEvent's argument.
        EventEntity eventEntityWithId2 = new EventEntity();
        eventEntityWithId2.setLanDevice(lanDevice);
        eventEntityWithId2.setEventId(1);
        eventEntityWithId2.setDateEvent(eventDate);
        eventEntityWithId2.setDateStartRequested(null);
        eventEntityWithId2.setDateStopRequested(null);
        eventEntityWithId2.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntityWithId2.setVideoFileSize(10);
        eventEntityWithId2.setDeletedVideo(false);
        eventEntityWithId2.setImageFileSize(123);

        expect(eventDAO.updateEvent(eventEntityWithId2)).andReturn(eventEntityWithId2);

        // The saved clip path is also handed to hintVideoFile.
        expect(videoPostprocessingService.hintVideoFile("/events/20111024102840_1.mp4"))
                .andReturn(true);

        // when
        replayAll();

        // The photo is null and the clip is the last argument.
        eventService.processEvent(1, "MOTION", null, "VIDEO", null, eventDate, videoClip);

        // then
        verifyAll();
    }

    // A motion event with no date in the request and no active event. Server time names the file,
    // the saved photo is uploaded through the controller obtained from videoRecorderService, and
    // notifications are looked up once for each type.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsAndWithVideoMediaTypeVideoRecordingDisabledWithDefaultVideoDurationAndWihoutEmailNotificationAndWithoutIpnoneNotification()
            throws Exception {
        // given
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        // Only this test attaches a product to the device, with ALARM set ON and
        // LANDEVICE_VALIDITY set to 30d.
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");

        lanDevice.setProduct(productBuilder.getProduct());

        List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();

        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD_PLACEHOLDER", "VIEWER_PASSWORD_PLACEHOLDER"));

        lanDevice.setLanDeviceParams(lanDeviceParams);

        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        lanDevice.setValidTo(validTo);

        lanDevice.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = createMock(TransactionStatus.class);

        expect(transactionUtility
                .startTransaction("Manage event transaction", 3))
                .andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);

        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);

        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

        expect(eventDAO.getActiveEvent(1)).andReturn(null);

        EventEntity eventEntity = new EventEntity();
        eventEntity.setLanDevice(lanDevice);
        eventEntity.setEventId(null);
        // No event date is passed, so the expected entity uses currentDate.
        eventEntity.setDateEvent(currentDate);
        eventEntity.setDateStartRequested(null);
        eventEntity.setDateStopRequested(null);
        eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntity.setImageFileSize(5);

        EventEntity eventEntityWithId = new EventEntity();
        eventEntityWithId.setLanDevice(lanDevice);
        eventEntityWithId.setEventId(1);
        eventEntityWithId.setDateEvent(currentDate);
        eventEntityWithId.setDateStartRequested(null);
        eventEntityWithId.setDateStopRequested(null);
        eventEntityWithId.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        eventEntityWithId.setImageFileSize(5);

        expect(eventDAO.createEvent(eventEntity)).andReturn(eventEntityWithId);

        byte[] photo = new byte[5];
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", photo)).andReturn(true);

        // The controller comes from videoRecorderService, and the path of the file just saved must
        // be handed to uploadFile. That void call is recorded as an expectation.
        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        List<EventNotificationEntity> eventNotificationEntities = new ArrayList<EventNotificationEntity>();

        // Lookups are made by type here, one for APNS and one for C2DM, instead of the single
        // findEventNotificationsByLanDeviceId used in the other tests. Both return the same empty
        // list.
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS))
                .andReturn(eventNotificationEntities);

        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM))
                .andReturn(eventNotificationEntities);

        transactionUtility.commitTransaction(transactionStatus);

        // when
        replayAll();

        // eventDate is null, and the expected file name 20111024103040_1.jpg shows that server
        // time is used for it.
        eventService.processEvent(1, "MOTION", photo, "VIDEO", null, null, null);

        // then
        verifyAll();
    }
}
