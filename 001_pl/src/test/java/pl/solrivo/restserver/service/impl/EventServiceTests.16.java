/*
 * Tests EventServiceImpl.processEvent for one event from device 1 when no event is active. Each
 * test records on mocked collaborators the calls the service must make: start a transaction, fetch
 * the device with a pessimistic read lock and again by id, read the maximum event duration, create
 * the event row, save and upload the snapshot file, send notifications and one email per
 * configured address, then commit. The audio test that passes no snapshot also expects the camera
 * driver to switch illumination on, take a snapshot and switch it off. The two tests that pass a
 * snapshot record no driver calls. PowerMock.verifyAll fails a test if any recorded call did not
 * happen.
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
 * PrepareForTest lets PowerMock prepare these classes so that their static or final members can be
 * mocked in tests that need it.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

    // The service under test; the fields after it are the collaborators on which each test records
    // expected calls before replaying them.
    private EventServiceImpl eventService;
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private DeviceDriverFactory deviceDriverFactory;
    private VideoRecorderServiceImpl videoRecorderService;
    private SystemSupport systemSupport;
    private EmailNotificationService emailNotificationService;
    private TransactionUtility transactionUtility;
    private ParameterService parameterService;
    private EventsFilesController eventsFilesController;

    // Audio event with no snapshot in the request, so the service has to get the image from the
    // camera driver itself.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsWithEventLedLightEnabledAndRecordVideoDisabledAndEmptySnapshotForBrickcomCamera() throws Exception {
        // times(2) is an exact count: a third call fails as unexpected, and a single call fails at
        // verifyAll.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        // Product features the service may read while handling the event; their values are only
        // test data.
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());

        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        // The snapshot request recorded below uses this resolution value, "640x480".
        device.setParam("resolution", "640x480", null);
        device.setParam("motion_detection", "ON", "ON");
        device.setParam("audio_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        // Video recording is off, so no recorder expectations are set apart from the call that
        // returns the events files controller.
        device.setParam("record_video", "OFF", "OFF");
        device.setParam("video_recording_duration", "30", "30");
        device.setParam("event_led_light", "ON", "ON");
        // Two notification addresses are configured, so two sendEmail calls are recorded, one per
        // address.
        device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
        device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");

        // Puts the device's validity end one day after the mocked current date.
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        GenericCamera driver = PowerMock.createMock(GenericCamera.class);
        // Three driver lookups are expected: illumination on, the snapshot, and illumination off.
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);

        // A 5-byte array stands in as the snapshot; its length is what the event's image size of 5
        // is checked against.
        byte[] snapshot = new byte[5];
        // Illumination must be switched on before the snapshot and off after it. Both calls report
        // SUCCESS here, so failure handling is not exercised.
        EasyMock.expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);
        EasyMock.expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
        EasyMock.expect(driver.updateSingleSetting(device, "illumination", "OFF")).andReturn(UpdateSettingStatus.SUCCESS);

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // All the work below is expected inside this one transaction, which ends with the commit
        // recorded at the end of the test.
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        // The device is expected to be read under a PESSIMISTIC_READ lock. The same entity is also
        // returned for the plain lookup by id.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // Supplies 60 as the maximum event duration parameter.
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // A null active event sends the service down the path that creates a new event rather than
        // extending one.
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        // EasyMock matches createEvent's argument with equals, so this entity has to compare equal
        // to the one the service builds. It has no id yet, the mocked date, no start or stop
        // requests, the AUDIO trigger and an image size of 5.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        event.setImageFileSize(5);
        // The saved copy carries id 1. The expected file name ends in _1, so that name must come
        // from the saved event and not from the unsaved one.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(null);
        savedEvent.setDateStopRequested(null);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // EasyMock compares a byte[] argument with equals, which for arrays means the same object.
        // The service must therefore save the very array the driver returned.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // A void call made while recording registers it as an expected call, so exactly one upload
        // of this path is required.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        // Both notification helpers get device id 1 and the camera name "Brickcom", the same name
        // used in the email placeholder.
        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        // The placeholder and attachment maps are matched by equals. ByteArrayResource compares
        // byte content, so a new wrapper around the same snapshot matches.
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "Brickcom");
        Map<String, ByteArrayResource> attachments = new HashMap<>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // Both recipients get the AUDIO_DETECTION email with the same language, placeholders and
        // attachment.
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        // A single commit is expected. No rollback is recorded, so a rollback call would fail the
        // test.
        transactionUtility.commitTransaction(transactionStatus);

        // Switches the mocks from recording expectations to checking real calls. Every expectation
        // has to be recorded before this point.
        PowerMock.replayAll();

        // The null third argument is the missing snapshot that causes the driver to be used.
        eventService.processEvent(1, "AUDIO", null, "VIDEO", null, null, null);

        // Checks that every recorded call happened the recorded number of times.
        PowerMock.verifyAll();
    }

    // Motion event whose request already carries a snapshot. No driver or factory call is
    // recorded, so the service must not contact the camera even though the event LED setting is
    // on.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithEventLedLightEnabledAndRecordVideoDisabledAndNonEmptySnapshotForBrickcomCamera() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());

        // Parameters are given here as a list of parameter entities rather than set one by one.
        // There is no resolution or audio_detection entry, because no camera snapshot is
        // requested.
        List<LanDeviceParamEntity> params = new ArrayList<>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(9, "event_led_light", "ON", "ON"));
        device.setLanDeviceParams(params);
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // Two date reads are expected, as in the audio test; the event date and the file name both
        // use this mocked date.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        // The MOTION trigger comes from the "MOTION" string passed to processEvent.
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(null);
        savedEvent.setDateStopRequested(null);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // Declared after the expectations that do not use it. The same instance is passed to
        // processEvent, which identity matching on saveFile requires.
        byte[] snapshot = new byte[5];
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "Brickcom");
        Map<String, ByteArrayResource> attachments = new HashMap<>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // Motion events expect the MOTION_DETECTION email code, with the same recipients and
        // attachment as in the audio case.
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        transactionUtility.commitTransaction(transactionStatus);

        PowerMock.replayAll();

        // The snapshot is passed in directly, so the image size 5 and the saved file come from the
        // request, not from the camera.
        eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

        PowerMock.verifyAll();
    }

    // Same flow as the first audio test, except that the snapshot arrives with the request. That
    // removes every driver call, including the illumination switching.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsWithEventLedLightEnabledAndRecordVideoDisabledAndNonEmptySnapshotForBrickcomCamera() throws Exception {
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());

        // The list adds audio_detection ON to the motion test's parameters. Both the motion and
        // audio entries use id 1.
        List<LanDeviceParamEntity> params = new ArrayList<>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(9, "event_led_light", "ON", "ON"));
        device.setLanDeviceParams(params);
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DATE, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // The same two date reads as before, giving the same expected file path.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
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
        // The created event must still equal an AUDIO event with image size 5. The size now comes
        // from the supplied 5-byte array.
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        byte[] snapshot = new byte[5];
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "Brickcom");
        Map<String, ByteArrayResource> attachments = new HashMap<>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
        // Audio events expect the AUDIO_DETECTION email code for both recipients, even though the
        // image was not taken by the service.
        EasyMock.expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        EasyMock.expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
        transactionUtility.commitTransaction(transactionStatus);

        PowerMock.replayAll();

        // The snapshot instance given here is the one the saveFile expectation was recorded with.
        eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);

        PowerMock.verifyAll();
    }
}
