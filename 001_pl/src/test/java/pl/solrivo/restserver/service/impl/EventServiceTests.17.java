/*
 * Tests how EventServiceImpl.processEvent handles a single camera event when the device has no
 * active event, LED light and video recording are off, and two notification addresses are
 * configured. Each test builds a device entity and records EasyMock expectations on the
 * collaborators held in the fields. It then switches them to replay with PowerMock.replayAll,
 * calls processEvent once and verifies that every recorded call happened. The expected path runs
 * from a new transaction and a locked device lookup, through getting the snapshot and creating the
 * event, to saving and uploading the snapshot file, push and e-mail notifications, and the commit.
 * The tests differ only in the trigger string and in whether the snapshot is passed in or fetched
 * from the camera driver.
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
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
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
 * PowerMockRunner together with PrepareForTest lets the listed classes, including static helpers,
 * be mocked beyond what plain EasyMock allows. A class must be listed here before its static or
 * final methods can be mocked.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

    // The service under test. Each other field is a collaborator on which the tests record
    // expectations and later verify them.
    private EventServiceImpl eventService;

    private LanDeviceDAO lanDeviceDAO;

    private EventDAO eventDAO;

    private DeviceDriverFactory deviceDriverFactory;

    // Only getEventsFilesController is expected on it, so its sole role here is to hand the
    // service the controller used for uploads.
    private VideoRecorderServiceImpl videoRecorderService;

    private SystemSupport systemSupport;

    private EmailNotificationService emailNotificationService;

    // Each test expects it to open exactly one transaction per processEvent call and to commit it
    // with the same TransactionStatus it returned.
    private TransactionUtility transactionUtility;

    // Stubbed to return 60 for LANDEVICE_EVENT_MAX_DUARATION in every test.
    private ParameterService parameterService;

    // Obtained through videoRecorderService. Only uploadFile of the saved snapshot path is
    // expected on it.
    private EventsFilesController eventsFilesController;

    /**
     * (1) Tests for Brickcom camera:
     * 
     * -Event department ALARM enabled
     * -No ongoing events
     * -LED light disabled for MOTION event
     * -Recording video disabled for MOTION event
     * -Snapshot is empty (Brickcom specific)
     * 
     * Expected behaviour for Brickcom camera:
     * 
     * -2 valid e-mail notifications
     * -No hardware LED light
     * -Snapshot file saved
     * -Snapshot file uploaded
     * -No video file uploaded
     */
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithEventLedLightDisabledAndRecordingVideoDisabledAndEmptySnapshotForBrickcomCamera()
            throws Exception {

        /* Expectations */
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        // The mocked clock returns this date, and its digits make up the expected snapshot file
        // name, so changing it means changing that path as well.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);

        ProductBuilder pb = new ProductBuilder(1, "productName", "productCode");
        pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");

        device.setProduct(pb.getProduct());
        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        // The stored value must be 640x480, because the driver expectation below is keyed on
        // exactly that resolution string.
        device.setParam("resolution", "640x480", null);
        device.setParam("motion_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        device.setParam("record_video", "OFF", "OFF");
        device.setParam("video_recording_duration", "30", "30");
        // Recording and LED light are OFF, so no recorder or LED call is recorded. Any such call
        // on a mock would throw during processEvent.
        device.setParam("event_led_light", "OFF", "OFF");
        // Each of the two notification parameters is matched by one sendEmail expectation further
        // down.
        device.setParam("email_notification_0", "first@mail.example", "first@mail.example");
        device.setParam("email_notification_1", "second@mail.example", "second@mail.example");
        // validTo is computed from the same fixed date the mocked clock returns, which keeps the
        // validity check independent of the real time.
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        // processEvent is called with a null snapshot in this test, so the service must ask this
        // driver, obtained from the factory, for one.
        GenericCamera driver = PowerMock.createMock(GenericCamera.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

        // The array has five bytes, and that length is why both expected event entities carry an
        // image file size of 5.
        byte[] snapshot = new byte[5];

        // Returning this same array lets the saveFile and attachment expectations below match what
        // the service passes on.
        EasyMock.expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
        
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // The transaction name and PROPAGATION_REQUIRES_NEW must match exactly, or EasyMock
        // rejects the call as unexpected.
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
                TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
        // The device is fetched twice: once under a pessimistic read lock inside the transaction
        // and once by plain id. Both lookups return the same entity.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
                .andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // currentTimeMillis and getCurrentDate are each expected exactly twice, so an extra or
        // missing clock read in the service fails the test.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // A null active event for device 1 sends the service down the path that creates a new
        // event.
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

        // f1 is the entity createEvent must receive: no id yet, the mocked date, the MOTION
        // trigger and an image size equal to the snapshot length. It is matched by equals, so
        // every field the service sets has to agree.
        EventEntity f1 = new EventEntity();
        f1.setLanDevice(device);
        f1.setEventId(null);
        f1.setDateEvent(currentDate);
        f1.setDateStartRequested(null);
        f1.setDateStopRequested(null);
        f1.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        f1.setImageFileSize(5);
        // f2 stands for the persisted result and carries id 1. That id is what the service appends
        // to the snapshot file name.
        EventEntity f2 = new EventEntity();
        f2.setLanDevice(device);
        f2.setEventId(1);
        f2.setDateEvent(currentDate);
        f2.setDateStartRequested(null);
        f2.setDateStopRequested(null);
        f2.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        f2.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(f1)).andReturn(f2);
        
        // The path is built from the timestamp digits of currentDate, then an underscore, then
        // event id 1 taken from f2, then .jpg. Returning true reports a successful save, and the
        // upload of the same path is expected next.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

        // Calling a void method on a mock that is still recording registers it as an expected
        // call.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        // These helpers run before replayAll, so whatever they record for event 1 and camera name
        // Brickcom becomes part of the expected calls.
        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        /* ----- Send email notification ----- */
        Map<String, String> placeholders = new HashMap<String, String>();
        // The camera name placeholder must equal the name the service uses for this device, the
        // same Brickcom passed to the notification helpers.
        placeholders.put("%CAMERANAME%", "Brickcom");

        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        // ByteArrayResource equality compares content, so the service's attachment matches as long
        // as it wraps the same bytes under the key snapshot.jpg.
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        // The MOTION trigger must produce EmailCode.MOTION_DETECTION, with identical placeholders
        // and attachments, for each address.
        EasyMock.expect(emailNotificationService.sendEmail("first@mail.example",
                EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);

        EasyMock.expect(emailNotificationService.sendEmail("second@mail.example",
                EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);
        
        // The commit must receive the exact status object that startTransaction returned.
        transactionUtility.commitTransaction(transactionStatus);

        // Expectations end here. From now on the mocks answer as recorded and throw on any call
        // that was not recorded.
        PowerMock.replayAll();
        /* End of expectations */

        eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);

        // verifyAll fails if any expected call was not made the required number of times.
        PowerMock.verifyAll();
    }

    /**
     * (2) Tests for Brickcom camera:
     * 
     * -Event department ALARM enabled
     * -No ongoing events
     * -LED light disabled for AUDIO event
     * -Recording video disabled for AUDIO event
     * -Snapshot is empty (Brickcom specific)
     * 
     * Expected behaviour for Brickcom camera:
     * 
     * -2 valid e-mail notifications
     * -No hardware LED light
     * -Snapshot file saved
     * -Snapshot file uploaded
     * -No video file uploaded
     */
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsWithEventLedLightDisabledAndRecordingVideoDisabledAndEmptySnapshotForBrickcomCamera()
            throws Exception {

        /* Expectations */
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // The setup matches the motion test, except that audio detection is also switched on and
        // AUDIO is used as the trigger.
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);

        ProductBuilder pb = new ProductBuilder(1, "productName", "productCode");
        pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");

        device.setProduct(pb.getProduct());
        device.setParam("viewer_user", "viewerUser");
        device.setParam("viewer_pass", "viewerPass");
        device.setParam("path", "video2.mjpg");
        device.setParam("resolution", "640x480", null);
        device.setParam("motion_detection", "ON", "ON");
        // Audio detection is ON here, alongside motion detection, for the AUDIO trigger this test
        // sends.
        device.setParam("audio_detection", "ON", "ON");
        device.setParam("alarm_limit", "15", "15");
        device.setParam("record_video", "OFF", "OFF");
        device.setParam("video_recording_duration", "30", "30");
        device.setParam("event_led_light", "OFF", "OFF");
        device.setParam("email_notification_0", "first@mail.example", "first@mail.example");
        device.setParam("email_notification_1", "second@mail.example", "second@mail.example");
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());

        GenericCamera driver = PowerMock.createMock(GenericCamera.class);
        EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

        byte[] snapshot = new byte[5];

        EasyMock.expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
        
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
                TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
                .andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

        EventEntity f1 = new EventEntity();
        f1.setLanDevice(device);
        f1.setEventId(null);
        f1.setDateEvent(currentDate);
        f1.setDateStartRequested(null);
        f1.setDateStopRequested(null);
        // The AUDIO trigger in f1 and f2 must correspond to the AUDIO string passed to
        // processEvent, or the createEvent match fails.
        f1.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        f1.setImageFileSize(5);
        EventEntity f2 = new EventEntity();
        f2.setLanDevice(device);
        f2.setEventId(1);
        f2.setDateEvent(currentDate);
        f2.setDateStartRequested(null);
        f2.setDateStopRequested(null);
        f2.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        f2.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(f1)).andReturn(f2);
        
        // The file name follows the same rule as in the motion test: date digits, underscore,
        // event id 1.
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        /* ----- Send email notification ----- */
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", "Brickcom");

        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        // The AUDIO trigger selects EmailCode.AUDIO_DETECTION instead of MOTION_DETECTION for both
        // recipients.
        EasyMock.expect(emailNotificationService.sendEmail("first@mail.example",
                EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);

        EasyMock.expect(emailNotificationService.sendEmail("second@mail.example",
                EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);

        // The commit with the same transaction status closes the expected sequence.
        transactionUtility.commitTransaction(transactionStatus);
        
        // Replay starts here, so any collaborator call the service makes beyond those recorded
        // above now fails.
        PowerMock.replayAll();
        /* End of expectations */

        eventService.processEvent(1, "AUDIO", null, "VIDEO", null, null, null);

        // verifyAll confirms that both e-mails, the save, the upload and the commit actually
        // happened.
        PowerMock.verifyAll();
    }

    /**
     * (3) Tests for Brickcom camera:
     * 
     * -Event department ALARM enabled
     * -No ongoing events
     * -LED light disabled for MOTION event
     * -Recording video disabled for MOTION event
     * -Snapshot is not empty (Brickcom specific)
     * 
     * Expected behaviour for Brickcom camera:
     * 
     * -2 valid e-mail notifications
     * -No hardware LED light
     * -Snapshot file saved
     * -Snapshot file uploaded
     * -No video file uploaded
     */
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsWithEventLedLightDisabledAndRecordingVideoDisabledAndNonEmptySnapshotForBrickcomCamera()
            throws Exception {

        /* Expectations */
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);

        ProductBuilder pb = new ProductBuilder(1, "productName", "productCode");
        pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");

        device.setProduct(pb.getProduct());

        // Parameters are supplied as a full list rather than through setParam calls, and they
        // contain no resolution or path entry.
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "first@mail.example",
                "first@mail.example"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "second@mail.example",
                "second@mail.example"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "PLACEHOLDER_PASSWORD",
                "PLACEHOLDER_PASSWORD"));
        // The LED light is OFF in this list too, so no LED call may reach any mock.
        params.add(TestDataUtils.prepareLanDeviceParamEntity(9, "event_led_light", "OFF", "OFF"));

        // This list replaces the device's parameter set, giving the service the detection, alarm,
        // recording and notification settings to read.
        device.setLanDeviceParams(params);

        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
        device.setValidTo(validTo);
        device.setUser(TestDataUtils.prepareUserEntity());
        // No deviceDriverFactory or driver expectation is recorded in this test, so any driver
        // lookup by the service would throw as an unexpected call.
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction",
                TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
                .andReturn(60);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

        EventEntity f1 = new EventEntity();
        f1.setLanDevice(device);
        f1.setEventId(null);
        f1.setDateEvent(currentDate);
        f1.setDateStartRequested(null);
        f1.setDateStopRequested(null);
        f1.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        f1.setImageFileSize(5);
        EventEntity f2 = new EventEntity();
        f2.setLanDevice(device);
        f2.setEventId(1);
        f2.setDateEvent(currentDate);
        f2.setDateStartRequested(null);
        f2.setDateStopRequested(null);
        f2.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        f2.setImageFileSize(5);
        // f2 again supplies event id 1, which the expected file path below depends on.
        EasyMock.expect(eventDAO.createEvent(f1)).andReturn(f2);
        


        // The same array is later passed straight into processEvent. The saved file, the image
        // size of 5 and the attachment therefore all come from this caller-supplied snapshot.
        byte[] snapshot = new byte[5];
        EasyMock.expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

        // The upload must use exactly the path that was saved.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "Brickcom");
        handleAndroidNotifications(1, "Brickcom");

        /* ----- Send email notification ----- */
        Map<String, String> placeholders = new HashMap<String, String>();
        // The placeholder map is rebuilt here with the same camera name, so it equals what the
        // service builds.
        placeholders.put("%CAMERANAME%", "Brickcom");

        Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
        // The attachment wraps the caller's snapshot bytes under the same key as in the other
        // tests.
        attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

        // Each address gets its own MOTION_DETECTION e-mail. A send to any other address or with
        // other content fails the match.
        EasyMock.expect(emailNotificationService.sendEmail("first@mail.example",
                EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);

        EasyMock.expect(emailNotificationService.sendEmail("second@mail.example",
                EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage",
                placeholders, attachments)).andReturn(true);

        // The transaction is committed with the status from startTransaction, closing the expected
        // sequence.
        transactionUtility.commitTransaction(transactionStatus);
        
        // Replay starts here.
        PowerMock.replayAll();
        /* End of expectations */

        eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

        // verifyAll confirms that the passed-in snapshot path produced the same save, upload,
        // notification and commit calls as the fetched one.
        PowerMock.verifyAll();
    }

}
