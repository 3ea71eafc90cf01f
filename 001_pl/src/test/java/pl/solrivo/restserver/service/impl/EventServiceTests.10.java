/*
 * Unit tests that drive EventServiceImpl.processEvent for a LAN device with id 1 and pin down
 * which collaborator calls it makes, and with what arguments. Each test records its expected calls
 * on the mocked DAOs, services and system clock, then switches every mock to replay, runs
 * processEvent once, and verifies that each recorded call happened. The first three tests cover a
 * new event: no active event exists, so one is created, its snapshot is saved and uploaded, and
 * notification targets are looked up. The last test covers an active event, which is only
 * extended. Because unrecorded calls fail, each test also proves which steps the service skips on
 * its path.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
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
 * Test methods that check how motion and audio events are processed when no event
 * is ongoing and when one already is, with mocked collaborators.
 */
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
@RunWith(PowerMockRunner.class)
public class EventServiceTests {

    // The object under test; the fields below are the collaborators whose calls each test records
    // with expect() or direct void calls, so they must be mocks before a test body runs.
    private EventServiceImpl eventService;
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private EventNotificationDAO eventNotificationDAO;
    private VideoRecorderServiceImpl videoRecorderService;
    private SystemSupport systemSupport;
    private TransactionUtility transactionUtility;
    private ParameterService parameterService;
    private EventsFilesController eventsFilesController;

    // New motion event with no active event: the service must create, save, upload and look up
    // notifications inside one transaction.
    @Test
    public void testProcessMotionEventWithoutAnyOngoingEventsAndWithSnapshotMediaTypeVideoRecordingDisabledWithDefaultVideoDurationAndWihoutEmailNotificationAndWithoutIpnoneNotificationAndWithoutAndroidNotification()
            throws Exception {
        
        // times(2) makes exactly two clock reads part of the contract; a third or a missing read
        // fails verifyAll.
        expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);
        
        // One fixed instant is shared by getCurrentDate, the expected event date and the expected
        // file name, so all three agree.
        Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
        
        // validTo is set one day after currentDate below, so the device is still valid at the
        // mocked time and the service goes on to create the event.
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        // Only the parameters the event path reads are supplied; record_video OFF matches the
        // test's "video recording disabled" case.
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        // setup valid to date 
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
        device.setValidTo(validTo);
        
        device.setUser(TestDataUtils.prepareUserEntity());
        
        // The status mock is only handed back to commitTransaction, which ties the commit to the
        // transaction this call opened.
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // get landdevice
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // get event max duration
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        // The device is fetched twice, once with a pessimistic read lock and once plainly, and
        // both calls return the same entity.
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // Two date reads on the new-event path; the ongoing-event test expects three.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // get active event
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        // create event
        EventEntity event = new EventEntity();
        // EasyMock matches createEvent's argument with equals, so this entity describes exactly
        // what the service must build: no id yet, the current date, no start or stop request, and
        // the MOTION trigger.
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        // 5 equals the length of the snapshot array passed to processEvent, so the service must
        // record the byte count it received.
        event.setImageFileSize(5);
        
        // The returned copy carries id 1; the service has to use this saved entity from here on,
        // since the file name below needs its id.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(null);
        savedEvent.setDateStopRequested(null);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        // Without this the mock returns null for createEvent and the later steps that need the
        // saved event cannot match.
        expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // save snapshot
        byte[] snapshot = new byte[5]; 
        // The expected path embeds the mocked current date and the saved event id 1, so a change
        // to the naming rule or to the date source breaks this match.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        // store event
        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // Recorded as a void call: the same path written by saveFile must be passed to the
        // controller that videoRecorderService returns.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
        // An empty list means no recipients, so no push is sent and no further notification calls
        // are recorded.
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        // notify UIPhone
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        // Both the APNS and the C2DM lookups are expected even though neither returns recipients.
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        
        // The commit is the last recorded transaction call; no rollback is recorded, so taking a
        // failure path would fail verification.
        transactionUtility.commitTransaction(transactionStatus);
        
        // Switches every mock, including the TransactionStatus, from recording to replay, so later
        // calls are checked against the record.
        PowerMock.replayAll();
        // Media type "SNAPSHOT"; the three trailing nulls leave the optional arguments unset.
        eventService.processEvent(1, "MOTION", snapshot, "SNAPSHOT", null, null, null);
        // Fails if any recorded call, with its count, did not happen.
        PowerMock.verifyAll();
    }

    // Audio event with media type "VIDEO": the recorded calls match the motion case except for the
    // AUDIO trigger, so a VIDEO media type still leads to a saved and uploaded jpg snapshot.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsAndWithVideoMediaTypeVideoRecordingDisabledAndWihoutEmailNotificationAndWithoutIpnoneNotificationAndWithoutAndroidNotification()
            throws Exception {
        
        // Same two clock reads as the motion path.
        expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);
        
        Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
        
        // The device set-up repeats the first test and adds audio_detection ON, which the AUDIO
        // trigger needs.
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        // motion detection enabled
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        // audio detection enabled
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        // setup valid to date 
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
        device.setValidTo(validTo);
        
        device.setUser(TestDataUtils.prepareUserEntity());
        
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        // Same transaction name and argument as every other test, so all event kinds share one
        // transaction set-up.
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // get landdevice
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // get event max duration
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // Two date reads, as on every new-event path.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // get active event
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        // create event
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        // The trigger passed as "AUDIO" must map to EventTrigger.AUDIO, or the equals match on
        // createEvent fails.
        event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        event.setImageFileSize(5);
        
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(null);
        savedEvent.setDateStopRequested(null);
        savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
        // The image size stays 5 for an audio trigger, so the byte count is stored whatever the
        // trigger.
        savedEvent.setImageFileSize(5);
        
        // Returns the saved copy with id 1, which the snapshot path below relies on.
        expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // save snapshot
        byte[] snapshot = new byte[5]; 
        // Same file name as the motion case, because the path depends on the date and event id,
        // not on the trigger.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        // store event
        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // The upload still goes through the controller returned by videoRecorderService.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        // notify UIPhone
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        // The C2DM lookup happens on the audio path too.
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        
        transactionUtility.commitTransaction(transactionStatus);
        
        PowerMock.replayAll();
        // Only the trigger and the media type differ from the first test's call.
        eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);
        PowerMock.verifyAll();
    }

    // Audio event with media type "SNAPSHOT"; it records the same calls as the audio VIDEO test,
    // so the two media types are shown to take one path for an audio trigger.
    @Test
    public void testProcessAudioEventWithoutAnyOngoingEventsAndWithSnapshotMediaTypeVideoRecordingDisabledAndWihoutEmailNotificationAndWithoutIpnoneNotification()
            throws Exception {
        
        // Two clock reads again.
        expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);
        
        Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
        
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        // motion detection enabled
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        // audio detection enabled
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        // setup valid to date 
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
        // A validTo one day after the mocked time keeps the device valid.
        device.setValidTo(validTo);
        
        device.setUser(TestDataUtils.prepareUserEntity());
        
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // get landdevice
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // get event max duration
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // Two date reads on this path too.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // get active event
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        // create event
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(null);
        event.setDateStopRequested(null);
        // AUDIO trigger, with the same empty start and stop fields as the motion case.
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
        // The saved copy again supplies id 1.
        expect(eventDAO.createEvent(event)).andReturn(savedEvent);
        // save snapshot
        byte[] snapshot = new byte[5]; 
        // The same snapshot path as in the other create tests.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
        // store event
        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
        List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
        // notify UIPhone
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
        // The C2DM lookup is recorded here as well, with no recipients.
        expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
        
        transactionUtility.commitTransaction(transactionStatus);
        
        PowerMock.replayAll();
        // Compared with the test above, only the media type argument changes.
        eventService.processEvent(1, "AUDIO", snapshot, "SNAPSHOT", null, null, null);
        PowerMock.verifyAll();
    }    

    // Active-event case: the service must extend the existing event's requested stop time and pass
    // it to the recorder, and must not create, save, upload or notify, since none of those calls
    // are recorded.
    @Test
    public void testProcessMotionEventWithMotionOrAudioEventOngoingAlready() throws Exception {
        
        // Two clock reads, the same as on the create path.
        expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);
        
        Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
        
        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        device.setLanDeviceParams(params);
        // setup valid to date 
        Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
        device.setValidTo(validTo);
        
        device.setUser(TestDataUtils.prepareUserEntity());
        
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        // get landdevice
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
        // get event max duration
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        // Three date reads; the extra read comes from working out the new stop time for the active
        // event.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        // get active event
        EventEntity ongoingMotionEvent = new EventEntity();
        ongoingMotionEvent.setEventId(1);
        // A separate device entity with other flags from the one being processed; the equals match
        // on updateEvent below uses the same set-up.
        ongoingMotionEvent.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
        // The active event began one minute before the mocked current time.
        ongoingMotionEvent.setDateEvent(constructDate(2011, 10, 24, 10, 29, 40));
        ongoingMotionEvent.setDateStarted(ongoingMotionEvent.getDateEvent());
        // This repeats an expectation already recorded with the same key; EasyMock consumes
        // same-argument expectations in order, so the first read returns 60 and the second 900.
        expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(900);
        // The old requested stop is 15 seconds after the mocked current time.
        ongoingMotionEvent.setDateStopRequested(constructDate(2011, 10, 24, 10, 30, 55));
        ongoingMotionEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        expect(eventDAO.getActiveEvent(1)).andReturn(ongoingMotionEvent);
        // update event
        EventEntity ongoingMotionEventUpdate = new EventEntity();
        ongoingMotionEventUpdate.setEventId(1);
        ongoingMotionEventUpdate.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
        ongoingMotionEventUpdate.setDateEvent(constructDate(2011, 10, 24, 10, 29, 40));
        ongoingMotionEventUpdate.setDateStarted(ongoingMotionEventUpdate.getDateEvent());
        // The new stop, 10:31:10, is what the service must compute from the mocked current time
        // 10:30:40, the old stop 10:30:55 and alarm_limit 15; any change in that rule shows up as
        // an argument mismatch.
        ongoingMotionEventUpdate.setDateStopRequested(constructDate(2011, 10, 24, 10, 31, 10));
        ongoingMotionEventUpdate.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
        // Matched by equals, so the service must change the stop time and nothing else on the
        // active event.
        expect(eventDAO.updateEvent(ongoingMotionEventUpdate)).andReturn(ongoingMotionEventUpdate);
        
        // The update runs inside the same transaction set-up and ends in a commit.
        transactionUtility.commitTransaction(transactionStatus);
        
        // The recorder must get the same new stop time as the stored event and the same event id
        // 1; the plain mock does not check whether this happens before or after the commit.
        videoRecorderService.updateRequestedStopTime(1, constructDate(2011, 10, 24, 10, 31, 10));
        
        PowerMock.replayAll();
        byte[] picture = new byte[5];
        // Media type "VIDEO" here; with an event active, the picture is neither saved nor
        // uploaded, since no saveFile or uploadFile call is recorded.
        eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);
        // Also catches the two parameter reads and three date reads that were recorded.
        PowerMock.verifyAll();
    }
}
