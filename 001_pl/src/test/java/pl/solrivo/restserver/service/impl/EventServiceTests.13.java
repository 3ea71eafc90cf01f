/*
 * Unit tests for EventServiceImpl that drive its event-processing and manual-recording entry
 * points against EasyMock/PowerMock mocks. Each test records the exact collaborator calls it
 * expects: clock reads, a locked device lookup, the active-event query, event creation, and then
 * either a commit or a rollback. It then switches every mock to replay, invokes the service once
 * and verifies that every recorded call happened. Two tests cover an event arriving while a manual
 * event is active, one covers starting recording while a motion event is active, and one covers
 * the full success path with snapshot, upload, notifications and recording.
 */
package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;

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
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * Preparing EventServiceImpl lets PowerMock intercept the constructors it calls, which the last
 * test needs to substitute the computed stop Date; the other listed classes are prepared so their
 * static methods can be intercepted.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

    // Object under test. Every other field is a mock whose recorded expectations define which
    // calls the service must make.
    private EventServiceImpl eventService;
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private AuthenticationUtils authUtils;
    private DeviceDriverFactory deviceDriverFactory;
    private VideoRecorderServiceImpl videoRecorderService;
    // Source of the current time and of file writes, mocked so each test fixes "now" and the
    // snapshot save result.
    private SystemSupport systemSupport;
    private EmailNotificationService emailNotificationService;
    // In every test, one startTransaction is expected, followed by exactly one rollbackTransaction
    // or commitTransaction on the returned status.
    private TransactionUtility transactionUtility;
    private ParameterService parameterService;
    private EventsFilesController eventsFilesController;

    @Test
    public void testProcessMotionEventWithManualEventOngoingAlreadyFailureCreateEvent() throws Exception {

        // The service must read the millisecond clock exactly twice; returning 0 keeps any
        // elapsed-time arithmetic at zero.
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        // Fixed "now" returned by getCurrentDate; the dates of the ongoing event and of the new
        // event are laid out relative to it.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        // The product enables ALARM and sets a validity feature, and validTo is moved forward from
        // currentDate, so the device passes any alarm and validity checks before reaching event
        // handling.
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());

        // Motion detection is ON and record_video is OFF, so no recording is expected; the two
        // email entries would only matter if the flow reached notifications.
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // The name and the 3 must match exactly, or EasyMock rejects the call as unexpected.
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

        // The device is loaded under a JPA pessimistic read lock inside the transaction; a second
        // plain lookup by id is also expected below.
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // Maximum event duration supplied as 60. No call beyond this expectation shows how the
        // service uses it.
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // The active manual event began 60 seconds before currentDate and its stop was requested
        // 15 seconds after, so it is still running when the motion event arrives.
        EventEntity ongoingManualEvent = new EventEntity();
        ongoingManualEvent.setEventId(1);
        ongoingManualEvent.setLanDevice(device);
        ongoingManualEvent.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
        ongoingManualEvent.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
        ongoingManualEvent.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);

        expect(eventDAO.getActiveEvent(1)).andReturn(ongoingManualEvent);

        // Matched against the argument by equals: id null, stop date null, trigger MOTION, and
        // image size 5, which is the length of the 5-byte picture passed to processEvent.
        EventEntity motionEvent = new EventEntity();
        motionEvent.setEventId(null);
        motionEvent.setLanDevice(device);
        motionEvent.setDateEvent(currentDate);
        motionEvent.setDateStopRequested(null);
        motionEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        motionEvent.setImageFileSize(5);
        // createEvent returning null is the failure case. Only a rollback is recorded after it, so
        // any file save, email or commit would fail the test as an unexpected call.
        expect(eventDAO.createEvent(motionEvent)).andReturn(null);

        // Calling a void method on a mock during recording registers it as an expected single
        // call.
        transactionUtility.rollbackTransaction(transactionStatus);

        // Ends recording. From here, calls on the mocks are checked against the expectations
        // above.
        PowerMock.replayAll();
        byte[] picture = new byte[5];
        // Device id 1 matches every id-based expectation; the picture supplies the image bytes so
        // no snapshot is requested from a driver.
        eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);

        // Fails if any recorded expectation, such as the rollback, was not met.
        PowerMock.verifyAll();
    }

    // Same scenario as the motion test, but the incoming event type is AUDIO and the device also
    // has audio_detection ON.
    @Test
    public void testProcessAudioEventWithManualEventOngoingAlreadyFailureCreateEvent() throws Exception {

        // Two clock reads again, both returning 0.
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());

        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        // This entry reuses id 1, which is also given to motion_detection; the flow shown does not
        // depend on the ids being unique.
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        // Two date reads, as in the motion variant.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        EventEntity ongoingManualEvent = new EventEntity();
        ongoingManualEvent.setEventId(1);
        ongoingManualEvent.setLanDevice(device);
        ongoingManualEvent.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
        ongoingManualEvent.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
        ongoingManualEvent.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);

        expect(eventDAO.getActiveEvent(1)).andReturn(ongoingManualEvent);

        // Despite the variable name, the expected entity carries the AUDIO trigger, which is what
        // the service must build from the "AUDIO" type.
        EventEntity motionEvent = new EventEntity();
        motionEvent.setEventId(null);
        motionEvent.setLanDevice(device);
        motionEvent.setDateEvent(currentDate);
        motionEvent.setDateStopRequested(null);
        motionEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        motionEvent.setImageFileSize(5);
        expect(eventDAO.createEvent(motionEvent)).andReturn(null);

        // As before, the null from createEvent must lead to a rollback and nothing after it.
        transactionUtility.rollbackTransaction(transactionStatus);

        PowerMock.replayAll();
        byte[] picture = new byte[5];
        // Only the event type string differs from the motion test call.
        eventService.processEvent(1, "AUDIO", picture, "VIDEO", null, null, null);

        PowerMock.verifyAll();
    }

    @Test
    public void testStartManualVideoRecordingWithMotionEventOngoing() throws Exception {

        // Recorded as an expected void call, so the service must check the login before doing
        // anything else with this request.
        authUtils.ensureLoggedIn();

        // Only one clock read on this path.
        expect(systemSupport.currentTimeMillis()).andReturn(123L);

        expect(authUtils.getCurrentUserId()).andReturn(1);

        // The device returned by the ownership check has VIDEORECORDING enabled. It is a separate
        // instance from the one returned by the locked lookup, although both share the same
        // product.
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);

        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());

        // Ownership check: device 1 must belong to the current user id 1 returned above.
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // Device returned from the locked lookup inside the transaction; its params have no email
        // entries because no notification is expected on this path.
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);

        device.setProduct(productBuilder.getProduct());

        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        // Exactly one date read, fewer than in the event-processing tests.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(1);

        // Only the id and the MOTION trigger are set; finding an active non-manual event is enough
        // for the expected outcome.
        EventEntity currentMotionEvent = new EventEntity();
        currentMotionEvent.setEventId(1);
        currentMotionEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        expect(eventDAO.getActiveEvent(1)).andReturn(currentMotionEvent);

        // A rollback with no createEvent and no startRecording means the request to start
        // recording is refused while the motion event runs.
        transactionUtility.rollbackTransaction(transactionStatus);

        PowerMock.replayAll();

        // Device 1, start = true.
        eventService.recordingControl(1, true);

        PowerMock.verifyAll();
    }

    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndEmptySnapshotForBrickcomCamera()
            throws Exception {

        // Two clock reads, as in the other processEvent tests.
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // Built by a different TestDataUtils factory; its camera name and address appear below in
        // the notification and recording expectations.
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);

        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        // Params set one by one. Viewer credentials, path, resolution, encoding and rtsp_port
        // reappear in the startRecording expectation; record_video ON and event_led_light ON
        // enable recording and illumination.
        device.setVideoEncoding("H264");
        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        device.setParam("resolution", "640x480");
        device.setParam("motion_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        device.setParam("record_video", "ON", "ON");
        device.setParam("video_recording_duration", "30", "30");
        device.setParam("event_led_light", "ON", "ON");
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");
        device.setParam("rtsp_port", "554");

        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        GenericCamera driver = PowerMock.createMock(GenericCamera.class);
        // The factory is asked three times in total, while the driver is asked twice to set
        // illumination and once for a snapshot.
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);

        byte[] snapshot = new byte[5];
        // Illumination is set to ON twice with the same arguments, each returning SUCCESS.
        expect(driver.updateSingleSetting(device, "illumination", "ON"))
                .andReturn(UpdateSettingStatus.SUCCESS).times(2);
        // Because processEvent receives a null picture, the image comes from the driver at the
        // configured 640x480 resolution; its 5 bytes give imageFileSize 5.
        expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

        // Three date reads are expected on this success path.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

        // No active event, so a new motion event is started.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);

        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
        // video_recording_duration "30" becomes 30 × 1000 = 30000 ms added to currentDate.
        // Intercepting that Date constructor returns a distinct endDateEvent, so the expected
        // entity proves the stop date came from this computation.
        PowerMock.expectNew(Date.class, currentDate.getTime() + 30000L).andReturn(endDateEvent);

        // Expected argument to createEvent: start and event dates are currentDate, the stop date
        // is endDateEvent, and the id is null because nothing is stored yet.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);

        // Same fields with id 1, as returned by the DAO; later expectations use this id and this
        // instance.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(currentDate);
        savedEvent.setDateStopRequested(endDateEvent);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);

        expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // The file name is currentDate formatted as year through seconds, then an underscore and
        // the saved event id 1, under /events.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // The saved snapshot is uploaded through the controller obtained from the recorder
        // service, using the same path.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        // Called during recording, so any expectations they register must also be met before
        // verifyAll passes.
        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        // Both email_notification recipients get the MOTION_DETECTION email with the camera name
        // placeholder and the snapshot attached as snapshot.jpg; matching relies on the equals of
        // these maps and their values.
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "Brickcom");
        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        expect(
                emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                        placeholders, attachments)).andReturn(true);
        expect(
                emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                        placeholders, attachments)).andReturn(true);

        // Success path: the transaction is committed, not rolled back.
        transactionUtility.commitTransaction(transactionStatus);

        // Recording must start for the saved event with port 554 taken from rtsp_port, plus the
        // viewer credentials, path, resolution and H264 encoding set on the device.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554,
                "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

        PowerMock.replayAll();

        // A null picture is what forces the driver snapshot fetch recorded above.
        eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);

        PowerMock.verifyAll();
    }

}
