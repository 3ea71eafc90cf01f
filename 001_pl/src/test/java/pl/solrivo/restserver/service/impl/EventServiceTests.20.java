/*
 * Tests EventServiceImpl.processEvent by recording, on mocked collaborators, every call the
 * service is expected to make, then running it once and verifying those calls. Four alarm-limit
 * tests seed the last-alarm entry for device 1 at time 0 and record the same flow. That flow is
 * clock reads, device lookup, date reads, a transaction, a locked re-read of the device, creation
 * of a new event, saving and uploading the snapshot, two notification lookups and a commit. Only
 * the mocked clock, the event time and the derived file name vary. The last test gives an expired
 * device and records only the lookup and date read.
 */
package pl.solrivo.restserver.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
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
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * The runner loads the listed classes through PowerMock's class loader so their static or final
 * members can be mocked, and it lets PowerMock.replayAll and verifyAll act on the mocks created in
 * this class.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

    // Service under test. Tests write to its lastAlarmDates map directly, so they rely on that
    // field being visible from this package.
    private EventServiceImpl eventService;

    // Mocked device lookups. The flow expects an unlocked read before the transaction and a locked
    // read inside it.
    private LanDeviceDAO lanDeviceDAO;

    // Mocked event store. It is asked for the device's active event and, when there is none, to
    // create one.
    private EventDAO eventDAO;

    // Mocked notification lookups, queried once per notification type.
    private EventNotificationDAO eventNotificationDAO;

    // Mocked only for getEventsFilesController, which hands the service the controller that
    // uploads saved snapshots.
    private VideoRecorderServiceImpl videoRecorderService;

    // Mocked clock and file system. It supplies currentTimeMillis and getCurrentDate and accepts
    // saveFile calls.
    private SystemSupport systemSupport;

    // Mocked transaction control. Every test that opens a transaction must also record the
    // matching commit with the same status object.
    private TransactionUtility transactionUtility;

    // Mocked parameter source, read here only for the maximum event duration.
    private ParameterService parameterService;

    // Upload target returned by the video recorder mock. Its void uploadFile call is recorded by
    // invoking it before replay.
    private EventsFilesController eventsFilesController;

    @Test
    public void testProcessEventForAlarmLimit10() throws Exception {
        // Seeds device 1's last alarm at time 0, so the elapsed time the service sees equals the
        // mocked clock value.
        eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l, false));
        // 360001 ms is one millisecond past six minutes since the seeded alarm. The service must
        // read the clock exactly twice, or verification fails.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(360001L).times(2);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        // ALARM is switched ON here, while the invalid-device test leaves this feature unset.
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        // Each parameter gets identical third and fourth arguments, so whichever of the two the
        // service reads yields the same value.
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        // The valid-to date lies months after the mocked current date below. In the invalid-device
        // test, the current date is one day past it instead.
        device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // This date becomes both the event date and the timestamp in the snapshot file name.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 6, 0);
        // getCurrentDate must be called exactly twice on this path.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // The status object only links the transaction start to its commit. The service is
        // expected to pass back the same instance it received.
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        // The transaction description and the 3 must match exactly for the call to be accepted.
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        // Inside the transaction the device is read again with a pessimistic read lock. The same
        // entity is returned, so both reads see identical data.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // Supplies 60 as the maximum event duration for the service to use.
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(Integer.valueOf(60));
        // A null active event is the case in which this test goes on to expect a brand-new event
        // via createEvent.
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        // EasyMock compares this expected argument with equals. It describes what the service
        // should pass in: device 1, no id, the mocked date, trigger MOTION and image size 5.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        // The image size of 5 equals the length of the snapshot array created below.
        event.setImageFileSize(5);
        // The DAO's reply carries id 1, which the service uses from here on.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // An all-zero 5-byte array is enough: only its length and identity matter to the
        // expectations.
        byte[] snapshot = new byte[5];
        // Worked file name: the date 2011-05-27 08:06:00 in yyyyMMddHHmmss form gives
        // 20110527080600, and _1 follows it. The suffix equals both the device id and the saved
        // event id, so this test does not tell the two apart.
        EasyMock.expect(systemSupport.saveFile("/events/20110527080600_1.jpg", snapshot)).andReturn(true);
        // The controller is fetched from the video recorder service on each event, not held by the
        // service under test.
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // Recorded void call: the service must upload exactly the path it just saved.
        eventsFilesController.uploadFile("/events/20110527080600_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        // Both notification lookups return the same empty list, so there is no notification entry
        // for the service to act on.
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        // Recorded void call: the commit must receive the status returned by startTransaction.
        transactionUtility.commitTransaction(transactionStatus);
        // Switches the PowerMock-created mocks from recording to replay. From here, calls are
        // checked against the expectations above.
        PowerMock.replayAll();

        // Device id 1 and trigger text "MOTION" correspond to EventTrigger.MOTION in the expected
        // entity.
        this.eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
        // Fails if any recorded call was not made the expected number of times.
        PowerMock.verifyAll();
    }

    @Test
    public void testProcessEventForAlarmLimit15() throws Exception {
        // Same seed as the other alarm-limit tests. Only the clock and event time differ.
        eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l, false));
        // 240001 ms is one millisecond past four minutes since the seeded alarm at 0.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(240001L).times(2);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // At 08:04:00, the expected file name below becomes 20110527080400_1.jpg.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 4, 0);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(Integer.valueOf(60));
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        byte[] snapshot = new byte[5];
        // The path must carry the same timestamp as the mocked current date, or saveFile does not
        // match.
        EasyMock.expect(systemSupport.saveFile("/events/20110527080400_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20110527080400_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        transactionUtility.commitTransaction(transactionStatus);
        PowerMock.replayAll();

        // Same call as in the other alarm-limit tests. Only the recorded expectations differ.
        this.eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }

    @Test
    public void testProcessEventForAlarmLimit30() throws Exception {
        // The last alarm is again seeded at 0 for device 1.
        eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l, false));
        // 120001 ms is one millisecond past two minutes since the seeded alarm.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(120001L).times(2);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // At 08:02:00, the expected file name becomes 20110527080200_1.jpg.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 2, 0);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(Integer.valueOf(60));
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        byte[] snapshot = new byte[5];
        // The timestamp part comes from the mocked date, and _1 from the id.
        EasyMock.expect(systemSupport.saveFile("/events/20110527080200_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20110527080200_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        transactionUtility.commitTransaction(transactionStatus);
        PowerMock.replayAll();

        // Uses the same arguments as the other alarm-limit tests.
        this.eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }

    @Test
    public void testProcessEventForAlarmLimit60() throws Exception {
        // The seed matches the other alarm-limit tests.
        eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l, false));
        // 60001 ms is one millisecond past one minute since the seeded alarm, the smallest gap of
        // the four tests.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(60001L).times(2);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // At 08:01:00, the expected file name becomes 20110527080100_1.jpg.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 1, 0);
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
        EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(
                transactionStatus);
        // Unlike the other three alarm-limit tests, no expectation for the maximum event duration
        // parameter is recorded between the locked read and the active-event check.
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        event.setImageFileSize(5);
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        byte[] snapshot = new byte[5];
        // The saved path follows the same yyyyMMddHHmmss_1 pattern as in the other tests.
        EasyMock.expect(systemSupport.saveFile("/events/20110527080100_1.jpg", snapshot)).andReturn(true);
        EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20110527080100_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        transactionUtility.commitTransaction(transactionStatus);
        PowerMock.replayAll();

        // The call is identical to the other alarm-limit tests.
        this.eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }

    // No last-alarm entry is seeded here, so any prior contents of lastAlarmDates stay as they
    // are.
    @Test
    public void testProcessEventForInvalidLanDevice() throws Exception {
        // The clock is read exactly once, compared with twice in the alarm-limit tests.
        EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L);
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        // Only the validity feature is set here; ALARM is not configured.
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        // The device expires at 2011-09-15 00:00.
        device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 0, 0, 0));
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // The mocked current date of 2011-09-16 00:00 is exactly one day past the valid-to date.
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 16, 0, 0, 0);
        // A single date read is recorded. No transaction, DAO write, file save or notification
        // lookup is recorded for this case.
        EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
        PowerMock.replayAll();

        // A null snapshot is passed, because no file save is expected on this path.
        this.eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
        // Checks that the device lookup and the single clock and date reads took place.
        PowerMock.verifyAll();
    }
}
