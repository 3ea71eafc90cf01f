/*
 * Unit tests for EventServiceImpl that wire a fresh service to EasyMock mocks, created through
 * PowerMock, before every test, then check how it lists, reads and removes events. Each test
 * records the calls it expects on the mocks and switches them all to replay with replayAll. It
 * then calls the service and compares the result with objects built from TestDataUtils. It ends
 * with verifyAll, so an expected call the service skipped fails the test. The mocks are default
 * mocks, not nice ones, so an unrecorded call also fails the test; several tests rely on this to
 * prove that file checks or logins do not happen. Date-range expectations come from two helpers at
 * the bottom that read the current clock.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.ERROR;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.FAILED_NODEVICEFOUND;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.FAILED_NOTSUPPORTED;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.SUCCESS;
import static pl.solrivo.restserver.service.EmailNotificationService.EmailCode.AUDIO_DETECTION;
import static pl.solrivo.restserver.service.EmailNotificationService.EmailCode.MOTION_DETECTION;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareBrickcomLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceParamEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareUserEntity;
import static pl.solrivo.restserver.test.rest.Utils.adjustDate;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EmailNotificationService.EmailCode;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.EventServiceImpl.EventTrigger;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PrepareForTest lets PowerMock rewrite the listed classes when loading them, so their final or
 * static members could be mocked.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

  // The real object under test, rebuilt in setUp so that no state or expectations carry from one
  // test to the next.
  private EventServiceImpl eventService;
  private LanDeviceDAO lanDeviceDAO;
  private EventDAO eventDAO;
  private EventNotificationDAO eventNotificationDAO;
  private AuthenticationUtils authUtils;
  private DeviceDriverFactory deviceDriverFactory;
  private PushNotificationGate iphoneNotificationService;
  // In these tests this mock is the only route by which the service reaches eventsFilesController.
  private VideoRecorderServiceImpl videoRecorderService;
  private SystemSupport systemSupport;
  private EmailNotificationService emailNotificationService;
  private TransactionUtility transactionUtility;
  private VideoPostprocessingService videoPostprocessingService;
  private ParameterService parameterService;
  private AndroidNotificationServiceImpl androidNotificationService;
  // Expected camera name of the lan device that TestDataUtils.prepareLanDeviceEntity builds in
  // testGetEvents.
  private static final String CAMERA_NAME = "TC5633-TCSW-0100h";
  private static final String BRICKCOM_CAMERA_NAME = "Brickcom";
  // Created as an AwsS3Controller mock but never set on eventService; tests hand it out through
  // videoRecorderService.getEventsFilesController().
  private EventsFilesController eventsFilesController;
  private GatewayDeviceConnectionService connectionService;
  

  // Builds the service with one mock per collaborator, injected through setters, and gives it a
  // default snapshots path that the getEvent tests replace with "/events/data/".
  @Before
  public void setUp() throws ClassNotFoundException, SQLException {
    eventService = new EventServiceImpl();
    lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
    eventService.setLanDeviceDAO(lanDeviceDAO);
    eventDAO = PowerMock.createMock(EventDAO.class);
    eventService.setEventDAO(eventDAO);
    eventNotificationDAO = PowerMock.createMock(EventNotificationDAO.class);
    eventService.setEventNotificationDAO(eventNotificationDAO);
    authUtils = PowerMock.createMock(AuthenticationUtils.class);
    eventService.setAuthUtils(authUtils);
    deviceDriverFactory = PowerMock.createMock(DeviceDriverFactory.class);
    eventService.setDeviceDriverFactory(deviceDriverFactory);
    iphoneNotificationService = PowerMock.createMock(PushNotificationGate.class);
    eventService.setApnsNotificationGate(iphoneNotificationService);
    videoRecorderService = PowerMock.createMock(VideoRecorderServiceImpl.class);
    eventService.setVideoRecorderService(videoRecorderService);
    systemSupport = PowerMock.createMock(SystemSupport.class);
    eventService.setSystemSupport(systemSupport);
    emailNotificationService = PowerMock.createMock(EmailNotificationService.class);
    eventService.setEmailNotificationService(emailNotificationService);
    transactionUtility = PowerMock.createMock(TransactionUtility.class);
    eventService.setTransactionUtility(transactionUtility);
    videoPostprocessingService = PowerMock.createMock(VideoPostprocessingService.class);
    eventService.setVideoPostprocessingService(videoPostprocessingService);
    parameterService = PowerMock.createMock(ParameterService.class);
    eventService.setParameterService(parameterService);
    eventService.setSnapshotsPath("/events/");
    androidNotificationService = PowerMock.createMock(AndroidNotificationServiceImpl.class);
    eventService.setAndroidNotificationService(androidNotificationService);
    parameterService = PowerMock.createMock(ParameterService.class);
    eventService.setParameterService(parameterService);
    connectionService = PowerMock.createMock(GatewayDeviceConnectionService.class);
    eventService.setConnectionService(connectionService);
    eventsFilesController= PowerMock.createMock(AwsS3Controller.class);
  }


  // Checks that getEvents maps every entity of the logged-in user to an Event, including a
  // hand-built second entity whose fields can be traced one by one.
  @Test
  public void testGetEvents() throws InvalidSessionException {
    List<EventEntity> eventEntities = new ArrayList<EventEntity>();
    eventEntities.add(TestDataUtils.prepareEventEntity());
    EventEntity eventEntity = new EventEntity();
    eventEntity.setEventId(2);
    Date startDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 4, 11, 14, 40, 0);
    // End date is ten minutes after the start date, which sets the expected duration below.
    Date endDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 4, 11, 14, 50, 0);
    eventEntity.setDateEvent(startDate);
    eventEntity.setDateStartRequested(startDate);
    eventEntity.setDateStarted(startDate);
    eventEntity.setDateStopped(endDate);
    eventEntity.setDateStopRequested(endDate);
    eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);
    eventEntity.setVideoFileSize(123);
    eventEntity.setDeletedVideo(false);
    eventEntity.setDeleted(false);
    eventEntity.setLanDevice(TestDataUtils.prepareLanDeviceEntity(true, true, true));
    eventEntity.setImageFileSize(234);
    eventEntities.add(eventEntity);
    // A void call is recorded by making it on the mock; expectLastCall then marks it as expected
    // once.
    authUtils.ensureLoggedIn();
    expectLastCall();
    // getEvents must ask for the current user id exactly twice during one call.
    expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
    expect(eventDAO.findEventsByUserId(1)).andReturn(eventEntities);
    List<Event> expectedResponse = new ArrayList<Event>();
    expectedResponse.add(TestDataUtils.prepareEvent());
    Event event = new Event();
    event.setCameraName(CAMERA_NAME);
    event.setDateEvent(startDate);
    event.setDateStarted(startDate);
    event.setDateStartRequested(startDate);
    event.setDateStopped(endDate);
    event.setDateStopRequested(endDate);
    // 600 is the seconds from 14:40:00 to 14:50:00, so the service must derive duration in seconds
    // from the start and stop dates.
    event.setDuration(600);
    event.setEventId(2);
    event.setEventTrigger("MANUAL");
    event.setImageFileSize(234);
    event.setLanDeviceId(1);
    event.setVideoFileSize(123);
    // The entity never sets a deleted-video date, so the mapped event must carry null.
    event.setDeletedVideoDate(null);
    event.setDeleted(false);
    event.setDeletedVideo(false);
    expectedResponse.add(event);
    // After replayAll no more expectations can be recorded; calls on the mocks are now checked
    // against the recording.
    PowerMock.replayAll();
    List<Event> response = eventService.getEvents();
    // List equality uses Event.equals and order, so the service must keep the DAO's entity order.
    Assert.assertEquals(expectedResponse, response);
    PowerMock.verifyAll();
  }
	
  

  // With non-zero sizes and video not deleted, both files reported present must give both flags
  // true.
  @Test
  public void testGetEventSnapshotFileAndVideoFileExists() throws InvalidSessionException {
	eventService.setSnapshotsPath("/events/data/");
	authUtils.ensureLoggedIn();
	expectLastCall();
	expect(authUtils.getCurrentUserId()).andReturn(1);
	EventEntity event = TestDataUtils.prepareEventEntity();
	event.setImageFileSize(123);
	event.setVideoFileSize(123);
	event.setDeletedVideo(false);
	expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);	
	// The controller is fetched anew for each file check, so the lookup is recorded once per file.
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
	// The snapshot name the service must ask about for the entity from prepareEventEntity.
	expect(eventsFilesController.fileExists("20110411143000_1.jpg")).andReturn(true);
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
	expect(eventsFilesController.fileExists("20110411143000_1.mp4")).andReturn(true);
	PowerMock.replayAll();
	Event response = eventService.getEvent(1);
	Event expectedResponse = TestDataUtils.prepareEvent();
	expectedResponse.setSnapshotExist(true);
	expectedResponse.setVideoExist(true);
	expectedResponse.setImageFileSize(123);
	expectedResponse.setVideoFileSize(123);
	Assert.assertEquals(expectedResponse, response);
	PowerMock.verifyAll();
  }

  
  // Same setup as the previous test, but storage reports both files missing, so both flags must be
  // false while the sizes still pass through.
  @Test
  public void testGetEventSnapshotFileAndVideoFileNotExists() throws InvalidSessionException {
	eventService.setSnapshotsPath("/events/data/");
	authUtils.ensureLoggedIn();
	expectLastCall();
	expect(authUtils.getCurrentUserId()).andReturn(1);
	EventEntity event = TestDataUtils.prepareEventEntity();
	event.setImageFileSize(123);
	event.setVideoFileSize(123);
	event.setDeletedVideo(false);
	expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);	
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
	expect(eventsFilesController.fileExists("20110411143000_1.jpg")).andReturn(false);
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
	expect(eventsFilesController.fileExists("20110411143000_1.mp4")).andReturn(false);
	PowerMock.replayAll();
	Event response = eventService.getEvent(1);
	Event expectedResponse = TestDataUtils.prepareEvent();
	expectedResponse.setSnapshotExist(false);
	expectedResponse.setVideoExist(false);
	expectedResponse.setImageFileSize(123);
	expectedResponse.setVideoFileSize(123);
	Assert.assertEquals(expectedResponse, response);
	PowerMock.verifyAll();
  }
	
  
  
  // With the video marked deleted only the snapshot lookup is recorded, so the service must skip
  // the mp4 check; videoExist stays false although the video size is 123.
  @Test
  public void testGetEventSnapshotFileExsitsAndVideoFileDeleted() throws InvalidSessionException {
	eventService.setSnapshotsPath("/events/data/");
	authUtils.ensureLoggedIn();
	expectLastCall();
	expect(authUtils.getCurrentUserId()).andReturn(1);
	EventEntity event = TestDataUtils.prepareEventEntity();
	event.setImageFileSize(123);
	event.setVideoFileSize(123);
	event.setDeletedVideo(true);
	expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);	
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
	expect(eventsFilesController.fileExists("20110411143000_1.jpg")).andReturn(false);
	PowerMock.replayAll();
	Event response = eventService.getEvent(1);
	Event expectedResponse = TestDataUtils.prepareEvent();
	expectedResponse.setSnapshotExist(false);
	expectedResponse.setVideoExist(false);
	expectedResponse.setImageFileSize(123);
	expectedResponse.setVideoFileSize(123);
	Assert.assertEquals(expectedResponse, response);
	PowerMock.verifyAll();
  }
  
  
  
  // With null sizes no controller calls are recorded, so getEvent must not query storage at all;
  // both flags come out false and the null sizes pass through.
  @Test
  public void testGetEventSnapshotFileSizeIsNullAndVideoFileSizeIsNull() throws InvalidSessionException {
	eventService.setSnapshotsPath("/events/data/");
	
	authUtils.ensureLoggedIn();
	expectLastCall();
	expect(authUtils.getCurrentUserId()).andReturn(1);
	EventEntity event = TestDataUtils.prepareEventEntity();
	event.setImageFileSize(null);
	event.setVideoFileSize(null);
	event.setDeletedVideo(false);
	expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);
	PowerMock.replayAll();
	Event response = eventService.getEvent(1);
	Event expectedResponse = TestDataUtils.prepareEvent();
	expectedResponse.setSnapshotExist(false);
	expectedResponse.setVideoExist(false);
	expectedResponse.setImageFileSize(null);
	expectedResponse.setVideoFileSize(null);
	Assert.assertEquals(expectedResponse, response);
	PowerMock.verifyAll();

  }
  
  
  // A size of zero must behave like null: no storage lookups, both flags false, zeros passed
  // through.
  @Test
  public void testGetEventSnapshotFileSizeIsZeroAndVideoFileSizeIsZero() throws InvalidSessionException {
	eventService.setSnapshotsPath("/events/data/");
	
	authUtils.ensureLoggedIn();
	expectLastCall();
	expect(authUtils.getCurrentUserId()).andReturn(1);
	EventEntity event = TestDataUtils.prepareEventEntity();
	event.setImageFileSize(0);
	event.setVideoFileSize(0);
	event.setDeletedVideo(false);
	event.setDeletedVideo(false);
	event.setVideoFileSize(0);
	expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);
	PowerMock.replayAll();
	Event response = eventService.getEvent(1);
	Event expectedResponse = TestDataUtils.prepareEvent();
	expectedResponse.setSnapshotExist(false);
	expectedResponse.setVideoExist(false);
	expectedResponse.setImageFileSize(0);
	expectedResponse.setVideoFileSize(0);
	Assert.assertEquals(expectedResponse, response);
	PowerMock.verifyAll();

  }
	
  // Checks that removeEvent marks the user's event deleted through updateEvent and reports
  // SUCCESS.
  @Test
  public void testRemoveEvent() throws InvalidSessionException {
    authUtils.ensureLoggedIn();
    expectLastCall();
    expect(authUtils.getCurrentUserId()).andReturn(1);
    expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(TestDataUtils.prepareEventEntity());
    EventEntity deletedEvent = TestDataUtils.prepareEventEntity();
    deletedEvent.setDeleted(true);
    // The argument is matched by equals against a separately built entity with deleted set to
    // true, so the service must flag the found entity and pass it on.
    expect(eventDAO.updateEvent(deletedEvent)).andReturn(deletedEvent);
    PowerMock.replayAll();
    RemoveEventResponse response = eventService.removeEvent(1);
    RemoveEventResponse expectedResponse = new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.SUCCESS);
    Assert.assertEquals(expectedResponse, response);
    PowerMock.verifyAll();
  }

  
  // Checks how getEvents maps its two string arguments to the device id and date range given to
  // eventDAO.findEvents.
  @Test
  public void testGetEventsWithPeriod() throws InvalidSessionException {
 
    // Unlike getEvents(), no ensureLoggedIn is recorded here, so this overload must not call it.
    expect(authUtils.getCurrentUserId()).andReturn(1);
    // times(5) applies to the call recorded just above, so the user id is expected exactly once
    // for each of the five getEvents calls.
    expectLastCall().times(5);
    List<EventEntity> eventEntities = new ArrayList<EventEntity>();
    eventEntities.add(TestDataUtils.prepareEventEntity());
    List<Event> events = new ArrayList<Event>();
    events.add(TestDataUtils.prepareEvent());

    // Both (null, null) and ("0", "any") must reach the DAO with no device id and no range; the
    // two equal expectations are used up one after the other.
    expect(eventDAO.findEvents(1, null, null, null)).andReturn(eventEntities);

    expect(eventDAO.findEvents(1, null, null, null)).andReturn(eventEntities);

    // ("1", "day") must pass device id 1 and a range from today's midnight to today's last
    // millisecond.
    expect(eventDAO.findEvents(1, 1, prepareStartRange(0), prepareEndRange())).andReturn(eventEntities);

    // "week" moves the start back seven days; the end is still the end of today.
    expect(eventDAO.findEvents(1, 1, prepareStartRange(-7), prepareEndRange())).andReturn(eventEntities);

    // "month" moves the start back thirty days, not by one calendar month.
    expect(eventDAO.findEvents(1, 1, prepareStartRange(-30), prepareEndRange())).andReturn(eventEntities);
    PowerMock.replayAll();
 
    // Every period returns the same one-element list, so each result must equal the single mapped
    // event.
    Assert.assertEquals(events, eventService.getEvents(null, null));
    Assert.assertEquals(events, eventService.getEvents("0", "any"));
    Assert.assertEquals(events, eventService.getEvents("1", "day"));
    Assert.assertEquals(events, eventService.getEvents("1", "week"));
    Assert.assertEquals(events, eventService.getEvents("1", "month"));
    PowerMock.verifyAll();

  }
  
  // Same five period mappings as above, but each returned event must also carry file-existence
  // flags checked against storage.
  @Test
  public void testGetEventsWithFileExistanceChecking() throws InvalidSessionException {

    expect(authUtils.getCurrentUserId()).andReturn(1);
    expectLastCall().times(5);
    List<EventEntity> eventEntities = new ArrayList<EventEntity>();
    EventEntity eventEntity= TestDataUtils.prepareEventEntity();
    eventEntity.setImageFileSize(123);
    eventEntity.setVideoFileSize(123);
    eventEntity.setDeletedVideo(false);
    eventEntities.add(eventEntity);
    List<Event> events = new ArrayList<Event>();
    Event expectedResponse=TestDataUtils.prepareEvent();
    expectedResponse.setSnapshotExist(true);
    expectedResponse.setVideoExist(true);
    expectedResponse.setImageFileSize(123);
    expectedResponse.setVideoFileSize(123);
    events.add(expectedResponse);

    expect(eventDAO.findEvents(1, null, null, null)).andReturn(eventEntities);

    expect(eventDAO.findEvents(1, null, null, null)).andReturn(eventEntities);

    expect(eventDAO.findEvents(1, 1, prepareStartRange(0), prepareEndRange())).andReturn(eventEntities);

    expect(eventDAO.findEvents(1, 1, prepareStartRange(-7), prepareEndRange())).andReturn(eventEntities);

    expect(eventDAO.findEvents(1, 1, prepareStartRange(-30), prepareEndRange())).andReturn(eventEntities);
    // The two identical controller expectations, each times(5), add up to ten lookups: one for the
    // snapshot and one for the video in each of the five calls.
    expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController).times(5);
	expect(eventsFilesController.fileExists("20110411143000_1.jpg")).andReturn(true).times(5);
	expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController).times(5);
	expect(eventsFilesController.fileExists("20110411143000_1.mp4")).andReturn(true).times(5);
	PowerMock.replayAll();
    Assert.assertEquals(events, eventService.getEventsWithFileExistanceChecking(null, null));
    Assert.assertEquals(events, eventService.getEventsWithFileExistanceChecking("0", "any"));
    Assert.assertEquals(events, eventService.getEventsWithFileExistanceChecking("1", "day"));
    Assert.assertEquals(events, eventService.getEventsWithFileExistanceChecking("1", "week"));
    Assert.assertEquals(events, eventService.getEventsWithFileExistanceChecking("1", "month"));
    PowerMock.verifyAll();

  }

  // Returns midnight of today shifted by dayAddition days in the default time zone; at 15:20 on a
  // Wednesday, dayAddition -7 gives the previous Wednesday at 00:00:00.000. The value is taken
  // when the expectation is recorded, so it matches the service's date only when both fall on the
  // same calendar day.
  private Date prepareStartRange(int dayAddition) {
    GregorianCalendar endRange = new GregorianCalendar();
    endRange.add(GregorianCalendar.DAY_OF_YEAR, dayAddition);
    endRange.set(GregorianCalendar.HOUR_OF_DAY, 0);
    endRange.set(GregorianCalendar.MINUTE, 0);
    endRange.set(GregorianCalendar.SECOND, 0);
    endRange.set(GregorianCalendar.MILLISECOND, 0);
    return endRange.getTime();
  }

  // Returns the last millisecond of today, 23:59:59.999, in the default time zone; like
  // prepareStartRange, it must fall on the same day the service computes.
  private Date prepareEndRange() {
    GregorianCalendar startRange = new GregorianCalendar();
    startRange.set(GregorianCalendar.HOUR_OF_DAY, 23);
    startRange.set(GregorianCalendar.MINUTE, 59);
    startRange.set(GregorianCalendar.SECOND, 59);
    startRange.set(GregorianCalendar.MILLISECOND, 999);
    return startRange.getTime();
  }

    /*
     * Exercises EventServiceImpl.recordingControl, which starts or stops video recording on a user's
     * LAN device. Each test records the calls it expects on the collaborator mocks, switches them to
     * replay, invokes the method, then verifies that every recorded call happened and compares the
     * returned status. The start path runs as follows: a login check and the current user id, a timing
     * check against lastRecordingOrderDates, and a device lookup. Then come a transaction with a
     * locked re-read, a maximum-duration parameter, an active-event check, event creation, commit or
     * rollback, and finally a hand-off to the video recorder. The tests cover success for several
     * encodings, a throttled repeat, a missing device, a failed save, a disabled feature, and
     * stopping.
     */

    /**
     * EventServiceImpl must be prepared so that PowerMock can intercept the `new Date(...)` it
     * constructs, which is what expectNew relies on in the start tests.
     */

    // Object under test. Its lastRecordingOrderDates map is written directly in the throttle test,
    // so that field must stay visible to this package.

    // On the start path this is queried twice: once to find the device owned by the current user,
    // and once inside the transaction to re-read it under a pessimistic read lock.

    // Supplies the active event for the device and persists new or updated events. A null from
    // createEvent is how the failure test forces a rollback.

    // Opens the transaction named "Manage event transaction" with argument 3. The returned status
    // must be passed back to exactly one of commitTransaction or rollbackTransaction.

    // Supplies LANDEVICE_EVENT_MAX_DUARATION. The value 60 becomes 60000 ms in the Date that
    // expectNew intercepts, so the service multiplies it by 1000 before adding it to the start
    // time.

    @Test
    public void testStartVideoRecordingForNullVideoEncodingSuccessfuly() throws Exception {
        // Calling a void method on a mock in record mode records it as an expected call rather
        // than executing anything.
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // This timestamp is compared with the per-device entry in lastRecordingOrderDates. There
        // is no entry for device 1 here, so the request is not treated as a repeat.
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        // With a null encoding, the recorder is still expected to receive "MJPEG" on port 80, as
        // the startRecording expectation below shows.
        foundDevice.setVideoEncoding(null);
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // Device id 1 comes from the recordingControl argument, and user id 1 comes from
        // getCurrentUserId. A different pair would not match this expectation.
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        // A plain mock is used only as an opaque token that must flow from startTransaction to
        // commitTransaction.
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // Expected exactly twice. The built event carries this same Date as both dateEvent and
        // dateStartRequested.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // A null result means no event is running for device 1, so the service goes on to create
        // one.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        // Worked value: 60 × 1000 = 60000 ms after 10:30:40 gives 10:31:40. Without this
        // interception the service would build its own end Date, and createEvent would not match.
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        // The unsaved event has a null id, so it equals what the service builds before persisting.
        // EasyMock matches the createEvent argument by equals.
        notSavedEvent.setEventId(null);
        // Carries id 1, standing for the persisted row. This instance, not the unsaved one, must
        // reach startRecording.
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        // Recorded as an expectation, so verifyAll fails if the service does not commit on the
        // success path.
        transactionUtility.commitTransaction(transactionStatus);
        // The host comes from the test device, port 80 is used when no rtsp_port parameter is set,
        // and user, password, path and resolution are read from the device parameters set above.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);
        // Switches every mock created through PowerMock from record to replay, so calls made from
        // here on are checked against the expectations.
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        // Fails if any recorded expectation was not consumed by recordingControl.
        verifyAll();
        // The response is compared by equals, so only its status needs to match.
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForMjpegVideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("MJPEG");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // Gives the device a product with VIDEORECORDING set to ON, the same setup under which the
        // disabled test expects FAILED_NOTSUPPORTED for OFF.
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        // With the product present, the maximum-duration parameter is expected to be read twice
        // instead of once.
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // An explicit "MJPEG" encoding yields the same recorder call as the null case, including
        // port 80.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForMpeg4VideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("MPEG4");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // The rtsp_port parameter is what changes the expected recorder port from 80 to 554 for
        // this encoding.
        foundDevice.setParam("rtsp_port", "554");
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // For MPEG4, the recorder receives the rtsp_port value 554 and the encoding string
        // unchanged.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForH264VideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("H264");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // H264 also takes its port from rtsp_port, just like MPEG4.
        foundDevice.setParam("rtsp_port", "554");
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // Identical to the MPEG4 expectation apart from the encoding string.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingTooQuicklyFromPreviousRequest() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        // Seeds a previous order at time 10 for device 1, so that the current time 123 gives a gap
        // of only 113 ms.
        eventService.lastRecordingOrderDates.put(1, 10L);
        // This is the only call expected after the lookup. No transaction, event or recorder call
        // may follow when the gap is this short.
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        // A throttled repeat still reports SUCCESS rather than an error.
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingDeviceNotFound() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // A null lookup must end the call with FAILED_NODEVICEFOUND. No timing, transaction or
        // event expectations are recorded, so any such call would fail the test.
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(FAILED_NODEVICEFOUND);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingFailure() throws Exception {
        authUtils.ensureLoggedIn();
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        // A null from createEvent is the failure signal for this test. It must lead to a rollback,
        // an ERROR status and no startRecording call.
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(null);
        // Rollback takes the same status token that a commit would have taken, and commit is not
        // expected here.
        transactionUtility.rollbackTransaction(transactionStatus);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(ERROR);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingDisabled() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        // With VIDEORECORDING set to OFF, the service must return before reading the clock or
        // opening a transaction, since none of those calls is expected.
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "OFF");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(FAILED_NOTSUPPORTED);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStopVideoReording() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // The device flags differ from the start tests. The stop path expects neither a timing
        // read nor a transaction.
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(false, false, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        EventEntity event = prepareIncompleteEvent(foundDevice);
        // Stopping acts on the currently active event for device 1, which the service then
        // updates.
        expect(eventDAO.getActiveEvent(1)).andReturn(event);
        // The same instance is returned, and the match is by equals, so the service may modify the
        // event before updating it.
        expect(eventDAO.updateEvent(event)).andReturn(event);
        // The recorder is told to stop with argument 1. A void call recorded here must occur
        // during replay.
        videoRecorderService.stopRecording(1);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, false);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        // Here the assertion runs before verifyAll, which only changes which failure is reported
        // first.
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // Builds the event the start path is expected to create: id 1, trigger MANUAL, dateEvent and
    // dateStartRequested both set to startDate, and dateStopRequested set to endDate. Callers
    // clear the id to get the unsaved form.
    private EventEntity prepareIncompleteEvent(LanDeviceEntity device, Date startDate, Date endDate) {
        EventEntity event = new EventEntity();
        event.setEventId(1);
        event.setLanDevice(device);
        event.setDateEvent(startDate);
        event.setDateStartRequested(startDate);
        event.setDateStopRequested(endDate);
        event.setEventtrigger(EventTrigger.MANUAL);
        return event;
    }

    // Variant for the stop test that uses the real clock. That is harmless because the DAO
    // expectations return this same instance, so its dates never have to match service-computed
    // values.
    private EventEntity prepareIncompleteEvent(LanDeviceEntity device) {
        EventEntity event = new EventEntity();
        event.setEventId(1);
        event.setLanDevice(device);
        Date startDate = new Date();
        // 60 * 1000 = 60000 ms, which mirrors the one-minute duration used in the start tests.
        Date endDate = new Date(startDate.getTime() + (60 * 1000));
        event.setDateEvent(startDate);
        event.setDateStartRequested(startDate);
        event.setDateStopRequested(endDate);
        event.setEventtrigger(EventTrigger.MANUAL);
        return event;
    }

	/*
	 * Unit tests for EventServiceImpl.processEvent, run with PowerMock and EasyMock, covering the
	 * rejection paths and a full motion-event path. Each test records the calls processEvent must make
	 * on the collaborator fields and the values those calls return. It then switches every recorded
	 * mock to replay with replayAll and calls processEvent once. It checks the returned response where
	 * there is one, then calls verifyAll so that any recorded call that did not happen fails the test.
	 * The full-path tests pin the transaction, the locked device read, event creation, the snapshot
	 * file, push, email and recording steps, and share the iPhone push expectations through a private
	 * helper.
	 */

	/**
	 * PrepareForTest on EventServiceImpl lets the full-path tests intercept the Date constructor
	 * called inside it through expectNew. Utils, FileUtils and StringUtils are prepared in the same
	 * way so their static members can be mocked.
	 */

	// Service under test. Every collaborator call it makes during processEvent is checked against
	// the expectations recorded on the fields below.

	// Push gate for APNS tokens. Only the void sendMessage is recorded on it, so each recorded
	// call is a required call with an exact token and an exact payload string.

	// Its startRecording call is the last recorded step of the full-path tests. In the MJPEG test
	// it also hands out the events files controller.

	// The tests require startTransaction with a fixed name and REQUIRES_NEW propagation, then
	// commitTransaction with the very status that startTransaction returned.

	// Returned by videoRecorderService.getEventsFilesController in the MJPEG test, where it must
	// receive the path of the saved snapshot.

	// A null trigger with a valid media type must be reported as an invalid trigger. Nothing is
	// recorded, so processEvent is expected to decide from its arguments alone.
	@Test
	public void testProcessUndefinedEventType() {
		
		//when
		replayAll();
		// Arguments in order: device id 1, trigger type, snapshot bytes, media type, then three
		// nulls.
		ProcessEventResponse response = eventService.processEvent(1, null, null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		
		// Compared through ProcessEventResponse.equals against a response built from the expected
		// status alone.
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}

	// MANUAL must also fail as an invalid trigger type. MOTION and AUDIO pass this check in the
	// later tests, so only some trigger names are accepted.
	@Test
	public void testProcessManualEventType() {
		
		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "MANUAL", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	@Test
	public void testProcessUndefinedMediaType() {
		
		//when
		replayAll();
		// The trigger is valid here, so the failure must come from the null media type.
		ProcessEventResponse response = eventService.processEvent(1, "MOTION", null, null, null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDMEDIATYPE);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	// A MOTION trigger on a device whose motion_detection is OFF must return
	// FAILED_MOTIONDETECTIONDISABLED after one clock read, one device lookup and one current-date
	// read.
	@Test 
	public void testProcessMotionEventWithMotionDetectionDisabled() { 
		 
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L);
	 	// Fixed time reported by the mocked getCurrentDate. The validTo date and, in the full-path
	 	// tests, the stop date are derived from it.
	 	Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);
		 
	 	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		// Of the settings below, only motion_detection is OFF, so it is the one setting that
		// separates this case from an accepted motion event.
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("motion_detection", "OFF", "OFF");
		device.setParam("audio_detection", "ON", "ON");
		
		// validTo is one day after the mocked current date (2011-11-24 10:30:40 becomes 2011-11-25
		// 10:30:40), so the device is still inside its validity period at the date the service
		// reads.
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		// Plain lookup, not the locking lookup used on the full path, recorded for exactly one
		// call.
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
 
		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_MOTIONDETECTIONDISABLED);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}  

	@Test 
	public void testProcessAudioEventWithAudioDetectionDisabled() { 
		 
		//expect
	 	expect(systemSupport.currentTimeMillis()).andReturn(0L);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);
		 
	 	LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("motion_detection", "ON", "ON");
		// Mirror of the motion case: motion_detection is ON and audio_detection is OFF, so the
		// AUDIO trigger is the one refused.
		device.setParam("audio_detection", "OFF", "OFF");
		 
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// times(1) is the EasyMock default, so these expectations match the motion test exactly.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(1);

		//when
		replayAll();
		ProcessEventResponse response = eventService.processEvent(1, "AUDIO", null, "VIDEO", null, null, null);
		
		//then
		ProcessEventResponse expectedResponse = new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.FAILED_AUDIODETECTIONDISABLED);
		Assert.assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	// Full motion path with no active event, a null video encoding and two email addresses. Every
	// step from the locked device read to startRecording is recorded and must happen.
	@Test 
	public void testProcessMotionEventWithoutAnyOngoingEventsWithNullVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
		
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// The encoding is null here, yet startRecording below expects MJPEG, so a null encoding
		// must reach the recorder as MJPEG.
		device.setVideoEncoding(null);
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
		
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		
		TransactionStatus  transactionStatus = PowerMock.createMock(TransactionStatus.class);
		// The status mock returned here must be the one later passed to commitTransaction. The
		// transaction name and the REQUIRES_NEW propagation must match exactly.
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
		
		// The device is read under a PESSIMISTIC_READ lock as well as through the plain
		// findLanDeviceById lookup below. Both calls return the same entity.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Exactly three current-date reads on this path, all returning the same fixed date.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// No active event for device 1, which sends processEvent down the new-event branch that
		// calls createEvent.
		expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 32, 40);
		// Intercepts new Date(currentDate + 30000) inside EventServiceImpl. 30000 ms is 30 s, the
		// same figure as video_recording_duration. The constructor returns endDateEvent, which
		// must become the event's stop-requested date.
		PowerMock.expectNew(Date.class, currentDate.getTime()+30000).andReturn(endDateEvent);
		
		byte[] snapshot = new byte[5];
		
		// The entity createEvent must receive, matched by equals: no id yet, event and start dates
		// at the current date, stop date at endDateEvent, a MOTION trigger and an image size of 5,
		// the snapshot's length.
		EventEntity event = new EventEntity(); 
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate); 
		event.setDateStopRequested(endDateEvent);  
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// What createEvent returns: the same values with id 1. That id then appears in the
		// snapshot file name, in the push payload and in the startRecording call.
		EventEntity savedEvent = new EventEntity();  
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);  
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);  
		// The snapshot is saved under /events with a name built from the event timestamp and the
		// saved id 1. The same byte array is passed through unchanged.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true); 
		
		// A single APNS registration with token 123, returned by the lookup by device id alone
		// that this test expects.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		
		expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
		
		// The push payload is matched as an exact string. The alert carries loc-key APN_MSG and
		// loc-args of the camera name and the formatted event date, followed by cameraid 1 and
		// eventid 1. Any change in field order or spacing breaks the match.
		String argsList = "[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]";
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":" + argsList +
			"}},\"cameraid\":1,\"eventid\":1}";
		iphoneNotificationService.sendMessage("123", payload);

		// Placeholders and attachments are matched by map equality, so the service must build
		// exactly this key and a ByteArrayResource over the same snapshot.
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		// One email per email_notification_N parameter, in order 0 and 1, each sent in the user's
		// language and each returning success.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		// A void call recorded as an expectation: the commit must happen, with the same status
		// object.
		transactionUtility.commitTransaction(transactionStatus);

		// Recording starts with the saved event (id 1), the camera address and port, the viewer
		// credentials and path, the resolution, MJPEG encoding and the flags true and false.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false); 
		
		//when
		replayAll();
		// The response is not checked here; the test relies on verifyAll alone.
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		//then
		verifyAll();
	}
	
	// Same path with the device encoding set to MJPEG and a product attached. Unlike the
	// null-encoding test, the snapshot is also uploaded and the push lookups go by notification
	// type through the helpers.
	@Test 
	public void testProcessMotionEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {
		
		//expect
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("MJPEG");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "OFF");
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
		
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());
		
		TransactionStatus  transactionStatus = PowerMock.createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(transactionStatus);
		
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.NOVEMBER, 24, 10, 32, 40);
		PowerMock.expectNew(Date.class, currentDate.getTime()+30000).andReturn(endDateEvent);
		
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
		
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);  
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// The snapshot path saved just above must be handed to the controller that the recorder
		// service returns.
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");
		
		// Push expectations are split by notification type here. The iPhone leg is recorded by
		// handleIphoneNotifications for event id 1.
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		transactionUtility.commitTransaction(transactionStatus);

		// The expected arguments are identical to the null-encoding test, MJPEG included.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false); 
		
		//when
		replayAll();
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		//then
		verifyAll();
	}
	
	// Records the iPhone push leg: one APNS lookup for device 1 that returns the single token 123,
	// then a sendMessage with the exact payload. eventId and cameraName only feed the payload. The
	// lookup id and cameraid are fixed at 1, so the helper fits only device 1.
	private void handleIphoneNotifications(int eventId, String cameraName) {
		
		List<EventNotificationEntity> iphoneEventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		iphoneEventNotifications.add(eventNotification);
		expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(iphoneEventNotifications);
		
		// With cameraName TC5633-TCSW-0100h and eventId 1, this yields the same payload string
		// that the null-encoding test builds inline.
		String argsList = "[\"" + cameraName + "\",\"11.10.24 10:30\"]";
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":" + argsList +
							"}},\"cameraid\":1,\"eventid\":" + eventId +
							"}";
		iphoneNotificationService.sendMessage("123", payload);	
		
	}

  /*
   * Unit tests for EventServiceImpl.processEvent: a MOTION event arrives for device 1 while no event
   * is active, and each test checks that the event is stored, its snapshot saved, notifications sent
   * and video recording started. Each test records expectations on the mocked collaborators in the
   * fields: transaction, DAO lookups, clock, snapshot save, push and email notifications, commit and
   * recording. PowerMock.replayAll then arms them, one processEvent call runs, and verifyAll fails
   * if any expected call did not happen. The three tests differ in video encoding, RTSP port and
   * whether snapshot upload and Android push are expected.
   */

  /**
   * EventServiceImpl must be prepared for test so that PowerMock.expectNew can intercept the Date
   * constructor calls made inside it; the other prepared classes allow static mocking of those
   * utilities.
   */

  // The service under test; all other fields are mocks whose recorded expectations describe the
  // calls processEvent is required to make.

  // Receives the APNS payload; its sendMessage is void, so calling it while recording registers
  // one expected call.

  // Receives C2DM messages; its sendMessage returns a boolean, which is why it is stubbed with
  // andReturn rather than by a plain call.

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

    /**
     * PowerMockRunner loads the prepared classes in its own class loader. Preparing EventServiceImpl
     * is what lets a `new Date(...)` inside it be answered by expectNew below.
     */

    // The object under test; the fields below are the collaborators on which each test records
    // expectations.

    // Push gate expected to receive sendMessage with a device token and a JSON payload string.

    // A concrete class mocked directly; it hands out the events files controller and receives
    // startRecording.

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

    /**
     * PowerMockRunner rewrites the prepared classes, so a constructor call inside EventServiceImpl
     * such as new Date can be intercepted with expectNew. replayAll and verifyAll then act on every
     * mock that PowerMock created.
     */

    // The service under test must hold the mocks below, because every call it makes on them is
    // checked against the recorded expectations.

    // mocks

    // Its getActiveEvent returning null is what sends processEvent down the new-event path, and
    // createEvent is matched against a fully built expected entity.

    // Receives APNS pushes; the MPEG4 test records sendMessage on it directly, with a token and an
    // exact JSON payload.

    // Only getEventsFilesController and, in the video tests, startRecording are expected on it, so
    // any other call fails the test.

    // Supplies the clock and file writes, so time and disk stay under the test's control.

    // This controller is handed out by videoRecorderService rather than used directly; its
    // uploadFile call must receive the same path the snapshot was saved to.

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

	/*
	 * Unit tests for EventServiceImpl.processEvent on an audio-triggered event while the device has no
	 * active event, each with a different video encoding. Each test scripts the calls it expects on
	 * mocked collaborators: opening a new transaction, locking the device, creating the event, saving
	 * the snapshot, pushing mobile notifications, sending emails, committing and starting a recording.
	 * It then replays the mocks, runs processEvent once and verifies that every scripted call
	 * happened. The tests differ only in encoding, in the recording duration passed in, and in whether
	 * the device carries a product.
	 */

	/**
	 * PowerMockRunner is needed because the tests stub static and constructor calls; EventServiceImpl
	 * is prepared so that its own "new Date(long)" call can be intercepted by expectNew.
	 */

	// The service under test; it calls the mocked collaborators declared below and is expected to
	// touch nothing else.

	// Push gate for APNS tokens; in these tests only sendMessage with a token and a JSON payload
	// is expected.

	// The recorder is mocked as the implementation class, so both startRecording and
	// getEventsFilesController can be scripted on it.

	// Returned by the recorder mock in the MJPEG test, where the saved snapshot is also expected
	// to be uploaded.

	// H264 device with the default recording duration: null is passed as the duration, so the
	// service must fall back to the device's video_recording_duration of 30 seconds.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		// Every clock read returns epoch zero, so any elapsed-time arithmetic inside the service
		// yields zero.
		long timeInMilis = 0;

		// times(2) is exact: a third or a missing clock read makes verifyAll fail.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		// Fixed event time; it drives the snapshot file name, the push date text and the event's
		// start dates.
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		// Three-argument setParam overloads are used for the detection, alarm, recording and email
		// settings, and two-argument ones for stream details such as user, path and port.
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		// Stored as text; this is the 30 that the service must fall back to when no duration is
		// passed.
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		// This port reaches startRecording for H264 and MPEG4, but not in the MJPEG test.
		device.setParam("rtsp_port", "554");
		// Validity is pushed past the current date so the device is not treated as expired.
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		// The whole event is handled inside its own REQUIRES_NEW transaction, and the transaction
		// name must match exactly.
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		// The device row is read under a pessimistic read lock with id 1, the same id passed to
		// processEvent.
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		// The maximum event duration of 60 is served through the parameter service.
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		// The current date is read exactly three times; every read returns the same fixed instant,
		// so all derived dates agree.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		// Null means no active event, so the service takes the branch that creates a new event.
		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// Intercepts new Date(now + 30 s) inside the service and returns endDateEvent, which then
		// becomes the event's stop-requested date.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		// Expected unsaved entity: the id is null, and the start date equals the event date; it is
		// matched by equals against what the service builds.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		// What the DAO hands back with id 1; that id feeds the snapshot file name, the push
		// eventid and the recorder call.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		// Matched with EventEntity.equals, so any field the service sets differently from the
		// expected entity makes this expectation miss.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		// The path is the event date as yyyyMMddHHmmss plus the saved id: 2011-10-24 10:30:40 with
		// id 1 gives 20111024103040_1.jpg.
		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		// One subscriber registered for device 1, with type APNS, so it is routed to the iPhone
		// gate.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(EasyMock.eq(1))).andReturn(eventNotifications);

		// loc-args carry the camera name and the event date as yy.MM.dd HH:mm (10:30:40 gives
		// "11.10.24 10:30"); cameraid and eventid are both 1.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		// Calling a void method on a mock in record state registers it as an expected call.
		iphoneNotificationService.sendMessage(EasyMock.eq("123"), EasyMock.eq(payload));

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		// ByteArrayResource compares its bytes in equals, so a fresh wrapper around the same
		// snapshot matches the one the service builds.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// One AUDIO_DETECTION email per configured address, in the user's language, with the
		// camera name placeholder and the snapshot attached.
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		// The transaction status from startTransaction must be committed.
		transactionUtility.commitTransaction(status);

		// Recording is expected for the saved event with the rtsp_port of 554 and H264; the final
		// boolean flags are matched exactly.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		// Switches the mocks created through PowerMock from recording to replay; any unexpected
		// call after this fails the test.
		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);

		// Fails if any scripted call, including the exact repeat counts, was not made.
		PowerMock.verifyAll();

	}

	// MJPEG device with a duration of 120 passed in, which overrides the device's 30-second
	// setting.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithMjpegVideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		long timeInMilis = 0;

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// Under MJPEG the recorder is expected on port 80, and the snapshot is uploaded through
		// the events-files controller.
		device.setVideoEncoding("MJPEG");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// With a duration of 120 the expected end is now plus 120,000 ms: 10:30:40 becomes
		// 10:32:40, which is the endDateEvent returned.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 120 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		// Only in this test is the recorder asked for its files controller.
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);

		// The same path the snapshot was saved to is uploaded.
		eventsFilesController.uploadFile(EasyMock.eq("/events/20111024103040_1.jpg"));

		// Registers the iPhone push expectations for event 1 and the given camera name.
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");

		// Registers the Android push expectations for the same event and camera.
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		transactionUtility.commitTransaction(status);

		// Port 80 and MJPEG are expected here instead of the rtsp_port param.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);

		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		PowerMock.verifyAll();

	}

	// MPEG4 device with a duration of 120; unlike the other tests, the device also carries a
	// product with its own feature settings.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithMpeg4VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		long timeInMilis = 0;

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(timeInMilis).times(2);

		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		// prepare lan device
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("MPEG4");
		// Builds a product with id 1 whose features are attached to the device below.
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		// The product enables the ALARM feature and sets a 30d validity; the expected calls remain
		// those of the H264 case except for the duration.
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
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		//go
		TransactionStatus status = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction(EasyMock.eq("Manage event transaction"), EasyMock.eq(TransactionDefinition.PROPAGATION_REQUIRES_NEW))).andReturn(status);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(EasyMock.eq(1), EasyMock.eq(LockModeType.PESSIMISTIC_READ))).andReturn(device);
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(EasyMock.eq(1))).andReturn(device);

		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		EasyMock.expect(eventDAO.getActiveEvent(EasyMock.eq(1))).andReturn(null);
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);

		// The same 120-second override as in the MJPEG test: 10:30:40 plus 120,000 ms gives
		// 10:32:40.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 120 * 1000L).andReturn(endDateEvent);

		// create event
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(snapshot.length);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(snapshot.length);

		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		EasyMock.expect(systemSupport.saveFile(EasyMock.eq("/events/20111024103040_1.jpg"), EasyMock.eq(snapshot))).andReturn(true);

		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(EasyMock.eq(1))).andReturn(eventNotifications);

		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		iphoneNotificationService.sendMessage(EasyMock.eq("123"), EasyMock.eq(payload));

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q1@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail(EasyMock.eq("q2@mail.example"), EasyMock.eq(EmailNotificationService.EmailCode.AUDIO_DETECTION), EasyMock.eq("testLanguage"), EasyMock.eq(placeholders), EasyMock.eq(attachments))).andReturn(true);

		transactionUtility.commitTransaction(status);

		// Like H264, MPEG4 is expected to record on the rtsp_port of 554.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);

		PowerMock.replayAll();

		//execute
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		// Checks that the product-bearing device produced exactly the scripted calls.
		PowerMock.verifyAll();

	}

	/*
	 * Drives EventServiceImpl.processEvent against mocked collaborators. Each test records with
	 * EasyMock and PowerMock the exact DAO, transaction, file, notification and recording calls its
	 * scenario must produce, then replays and verifies them. Every scenario starts the same way: a
	 * transaction opens, the device is read under a pessimistic read lock, the maximum event duration
	 * is read, and the active event is looked up. The path then splits on media type and on whether
	 * createEvent returns a saved entity. Preparing EventServiceImpl and the listed utility classes
	 * lets PowerMock intercept constructors such as new Date(long) made inside the service.
	 */

	/**
	 * Tests for event processing: audio and motion events, covering recording,
	 * notifications and failure paths.
	 */

	// The instance under test. Every expectation below describes calls it must make on the
	// collaborator fields that follow.

	// beans required for event service

	// Answers the active-event lookup and persists the new event. A null return from createEvent
	// drives the rollback path in the last two tests.

	// Receives push payloads keyed by device token, one call per APNS registration that
	// eventNotificationDAO returns.

	// Starts recording for VIDEO media. For SNAPSHOT media it hands out the files controller used
	// to upload the saved snapshot.

	// Supplies clock values and file writes, so the event times and the snapshot path are fixed by
	// the test.

	// Opens the transaction around processEvent and then either commits it or rolls it back.

	// Reached through videoRecorderService.getEventsFilesController rather than called directly,
	// so that getter must be stubbed before the upload expectation can be met.

	// VIDEO media with a requested duration of 120. The stop date comes from that duration, the
	// snapshot is saved, one push and two emails are sent, the transaction commits, and recording
	// starts with the H264 and rtsp_port settings.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithH264VideoEncodingWithVideoMediaTypeAndVideoRecordingEnabledAndNonDefaultVideoDurationAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		// Expected exactly twice. One more or one fewer clock read by the service fails
		// verification.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		// Each email_notification_N address yields one sendEmail expectation further down, so
		// adding an address here needs a matching expectation.
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		device.setParam("rtsp_port", "554");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		// The label and the value 3 must equal the service's arguments exactly, because EasyMock
		// matches arguments with equals by default.
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads are expected on this VIDEO path, against two on the SNAPSHOT path of
		// the second test. Changing how often the service asks for the date breaks these counts.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// Null means no ongoing event for device 1, which leads to creating a new one.
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event and return it with an identifier
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// The requested duration of 120 becomes 120 * 1000 = 120000 ms added to currentDate. The
		// service's new Date(long) is intercepted and answers endDateEvent, so the stop date on
		// the expected entity is this fixed value.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  120000}).andReturn(endDateEvent);

		// Five bytes, which is why imageFileSize is expected to be 5 on both entities.
		byte[] snapshot = new byte[5];

		// The entity the service must pass to createEvent: no id yet, trigger AUDIO, start at
		// currentDate and stop at the intercepted end date. It is matched with EventEntity.equals.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		// The same fields plus id 1. That id reappears in the snapshot file name and in the push
		// payload.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);
		
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		// The path is /events/ followed by currentDate as yyyyMMddHHmmss (20111024103040), an
		// underscore, the saved id 1 and .jpg.
		EasyMock.expect(systemSupport.saveFile("/events/" + "20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// handling iPhone notifications
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");
		eventNotifications.add(eventNotification);
		// One registration with token 123, so exactly one sendMessage call is expected.
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);
		// loc-args carry the camera name and currentDate 10:30:40 formatted as yy.MM.dd HH:mm,
		// which drops the seconds. cameraid and eventid are both 1, taken from the device and the
		// saved event.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"TC5633-TCSW-0100h\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";
		// Calling a void method on a mock before replay records it as an expectation; the call
		// does not run.
		iphoneNotificationService.sendMessage("123", payload);
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		// Spring's ByteArrayResource compares by byte content. The attachment matches as long as
		// the service wraps the same snapshot bytes under the key snapshot.jpg.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		// The language argument must equal the one the service takes for the device's user. Both
		// addresses use the AUDIO_DETECTION code because the trigger is AUDIO.
		EasyMock.expect(emailNotificationService.sendEmail("q1@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail("q2@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		// commit the transaction
		transactionUtility.commitTransaction(transactionStatus);

		// Recording receives the device address, port 554 from rtsp_port, the viewer credentials,
		// path, resolution and encoding set above. The two boolean flags must also match exactly.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);
		
		// Switches every mock from recording to playback. From here on, any call that was not
		// recorded fails.
		PowerMock.replayAll();
		
		// Device id 1, trigger AUDIO, the five-byte snapshot, media type VIDEO, duration 120 and
		// two null trailing arguments.
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", 120, null, null);

		// Fails if any recorded call, such as the second email or startRecording, was never made.
		PowerMock.verifyAll();
	}

	// SNAPSHOT media: the event has no start or stop dates, so no Date is constructed and only two
	// date reads happen. The snapshot is uploaded through the files controller, and no recording
	// is started.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsWithSnapshotMediaTypeAndVideoRecordingEnabledAndWithEmailNotificationAndWithIpnoneNotification() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("audio_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "ON", "ON");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("email_notification_0", "q1@mail.example", "q1@mail.example");
		device.setParam("email_notification_1", "q2@mail.example", "q2@mail.example");
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Two reads here, one fewer than on the VIDEO path, because no recording window is
		// computed.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event and return it with an identifier
		byte[] snapshot = new byte[5];

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		// These null dates set the SNAPSHOT event apart from the VIDEO one. An entity with dates
		// filled in would not equal this one and would fail the createEvent match.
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
		
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(savedEvent);
		// The file is saved under the same timestamp-and-id name as in the VIDEO test, and the
		// next expectations upload exactly this path.
		EasyMock.expect(systemSupport.saveFile("/events/" + "20111024103040_1.jpg", snapshot)).andReturn(true);
		
		// start uploading snapshot
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		// A void expectation: the upload must receive the same path that saveFile was given.
		eventsFilesController.uploadFile("/events/" + "20111024103040_1.jpg");
		
		// processing iPhone notification
		handleIphoneNotifications(1, "TC5633-TCSW-0100h");

		// processing Android notification
		handleAndroidNotifications(1, "TC5633-TCSW-0100h");

		// processing email notifications
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		
		EasyMock.expect(emailNotificationService.sendEmail("q1@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		EasyMock.expect(emailNotificationService.sendEmail("q2@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		// commit the transaction
		transactionUtility.commitTransaction(transactionStatus);

		PowerMock.replayAll();
		
		// No startRecording is recorded here, so a SNAPSHOT request that tried to record would
		// fail as an unexpected call.
		eventService.processEvent(1, "AUDIO", snapshot, "SNAPSHOT", 120, null, null);

		PowerMock.verifyAll();
	}

	// A motion event whose createEvent returns null. The transaction must be rolled back, and no
	// file save, notification, recording or commit may follow, because none of those calls are
	// recorded.
	@Test
	public void testProcessMotionEventFailureCreateEvent() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// Unlike the earlier tests, the device gets a product with the ALARM feature on and
		// LANDEVICE_VALIDITY set to 30d. Its parameters are supplied as a list of entities instead
		// of setParam calls.
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());

		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
		// Replaces the device's parameter list as a whole. It holds motion detection, recording,
		// both email addresses and the viewer credentials.
		device.setLanDeviceParams(params);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads, as on the other VIDEO path, because the event is created with a start
		// and stop date before the insert fails.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// The duration argument is null, so the offset is 30000 ms: video_recording_duration 30
		// seconds times 1000. The intercepted constructor answers endDateEvent.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  30000}).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		// The trigger is MOTION, matching the string passed to processEvent below.
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// A null result is the failed insert that sends the service down the rollback path.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(null);

		// fail in creating the record, so rollback transaction
		transactionUtility.rollbackTransaction(transactionStatus);
		
		PowerMock.replayAll();

		byte[] picture = new byte[5];
		// VIDEO media with a null duration and null trailing arguments, which is what makes the
		// 30-second recording duration apply.
		eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);

		PowerMock.verifyAll();
	}
	
	// The AUDIO variant of the failure above, which also keeps the returned response.
	@Test
	public void testProcessAudioEventFailureCreateEvent() throws Exception {

		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);

		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());

		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// The list adds audio_detection, so an AUDIO trigger finds its detection setting on.
		params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
		device.setLanDeviceParams(params);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);
		device.setUser(TestDataUtils.prepareUserEntity());

		// start transaction
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// get device input information
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);

		// get the maximum duration of event
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		// try to find active event for device
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);

		// Three date reads, matching the MOTION failure test.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// create an event
		Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 32, 40);
		// Also a null duration, so the offset is again 30 * 1000 = 30000 ms from
		// video_recording_duration.
		PowerMock.expectNew(Date.class, new Object[] {currentDate.getTime() +  30000}).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		event.setImageFileSize(5);
		
		// A failed insert again. The expected AUDIO entity differs from the MOTION one only in its
		// trigger.
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(null);

		// fail in creating the record, so rollback transaction
		transactionUtility.rollbackTransaction(transactionStatus);
		
		PowerMock.replayAll();

		byte[] picture = new byte[5];
		// processEvent still returns a response on the rollback path. It is printed but not
		// asserted, so only the recorded calls are checked.
		ProcessEventResponse resp = eventService.processEvent(1, "AUDIO", picture, "VIDEO", null, null, null);
		System.out.println(resp);
		
		// Confirms that the rollback happened and that nothing outside the recorded calls ran.
		PowerMock.verifyAll();
	}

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

    /**
     * PowerMockRunner with PrepareForTest loads the listed classes, including the service itself and
     * static utility classes, through PowerMock's class loader so they can be altered; the test bodies
     * here use only createMock, replayAll and verifyAll.
     */

    // Service under test; processEvent is the only method exercised on it.

    // Each collaborator below is used as a recorded mock: calls made on it before replayAll become
    // expectations, and verifyAll checks them afterwards.

    // Consulted only in the last test, where it hands back eventsFilesController for the photo
    // upload.

    // Expected only in the video clip test, where it turns the saved clip into a poster image and
    // is then given the clip to hint.

    // Answers LANDEVICE_EVENT_MAX_DUARATION with 60 in every test.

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

    /**
     * Test methods that check how motion and audio events are processed when no event
     * is ongoing and when one already is, with mocked collaborators.
     */

    // The object under test; the fields below are the collaborators whose calls each test records
    // with expect() or direct void calls, so they must be mocks before a test body runs.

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

	/*
	 * Unit tests drive EventServiceImpl.processEvent for a device that already has an active event,
	 * with every collaborator played by an EasyMock/PowerMock mock. Each test first records the calls
	 * it expects. A named transaction is started and the device is loaded with a pessimistic read lock
	 * and again by id. The clock and the event-duration parameter are then read, and the active event
	 * is fetched and updated with a recomputed stop time. A successful update must be followed by a
	 * commit and a push of the new stop time to the video recorder, a failed one by a rollback only;
	 * verifyAll then fails the test if any recorded call did not happen.
	 */

	/**
	 * PrepareForTest lets PowerMock instrument the listed classes, so static or final members of
	 * Utils, FileUtils, StringUtils and the service class can be mocked under PowerMockRunner.
	 */

	// Object under test; each test invokes processEvent once, and the expectations on the fields
	// below describe the calls it must make.

	// Device lookups, recorded both with a lock and without; both return the same prepared entity.

	// Source of the active event and target of the update; what updateEvent returns decides
	// between the commit and rollback paths in these tests.

	// Receives the recomputed stop time only on the success path; its void call is recorded by
	// invoking it before replay.

	// Test clock: currentTimeMillis always yields 0 and getCurrentDate the fixed currentDate, with
	// call counts that must match exactly.

	// Transaction start, commit and rollback; the status returned by startTransaction must be the
	// one later passed to commit or rollback.

	// Supplies the maximum event duration; repeated expectations for the same code are consumed in
	// recording order.

	// Active motion event that started at 10:29:40 while the clock reads 10:50:40; the expected
	// new stop time is start plus the 900 s maximum, 10:29:40 + 900 s = 10:44:40, so the cap wins
	// even though it already lies in the past.
	@Test
	public void testProcessMotionEventWithMotionOrAudioEventOngoingAlreadyDurationLimitExceeded()
		throws Exception
	{
		// build test parameters
		// mock system support
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		// Fixed time returned by the mocked getCurrentDate; the event times below are set relative
		// to it.
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 50, 40);
		// prepare video request device
		LanDeviceEntity videoRequestDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// device feature alarm enabled
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		videoRequestDevice.setProduct(productBuilder.getProduct());
		// device parameters: motion detection on, video recording off
		List<LanDeviceParamEntity> videoRequestDeviceParams = new ArrayList<>();
		// Each parameter entity takes an id, a name and two values; both values are the same
		// string, so whichever the service reads gives the same setting.
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30",
			"30"));
		// device viewer parameters
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB",
			"NgbE78eBUB"));
		videoRequestDevice.setLanDeviceParams(videoRequestDeviceParams);
		// validity and user
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		videoRequestDevice.setValidTo(validTo);
		videoRequestDevice.setUser(TestDataUtils.prepareUserEntity());
		// transaction mock
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		// The transaction name and the value 3 must equal what the service passes, because
		// EasyMock matches arguments with equals.
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3))
			.andReturn(transactionStatus);
		// adquire transactional lock for event
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(
			videoRequestDevice);
		// The locked and the plain lookup return the same entity, so settings read through either
		// path agree.
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceById(1)).andReturn(videoRequestDevice);
		// The service must read the current date exactly twice in this scenario, against three
		// times in the other tests.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		// simulated existing event
		EventEntity existingEvent = new EventEntity();
		existingEvent.setEventId(1);
		existingEvent.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		existingEvent.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		// Start and event times coincide, so the 900 s maximum is counted from 10:29:40.
		existingEvent.setDateStarted(existingEvent.getDateEvent());
		// mock parameter value
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(900);
		// This earlier stop request, 10:30:55, already lies before the current time 10:50:40.
		existingEvent.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		existingEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		// A non-null active event is what puts this test in the ongoing-event case rather than the
		// creation of a new event.
		EasyMock.expect(this.eventDAO.getActiveEvent(1)).andReturn(existingEvent);
		// event after update
		EventEntity existingEventAfterUpdate = new EventEntity();
		existingEventAfterUpdate.setEventId(1);
		existingEventAfterUpdate.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		existingEventAfterUpdate.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		existingEventAfterUpdate.setDateStarted(existingEventAfterUpdate.getDateEvent());
		// 900 secs after event start, the event max duration
		existingEventAfterUpdate.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 44, 40));
		existingEventAfterUpdate.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		// The argument is matched against existingEventAfterUpdate with equals, so the service
		// must pass an event comparing equal to it, including the 10:44:40 stop time; returning it
		// marks the update as successful.
		EasyMock.expect(this.eventDAO.updateEvent(existingEventAfterUpdate)).andReturn(existingEventAfterUpdate);
		// transaction expectation
		transactionUtility.commitTransaction(transactionStatus);
		// updateRequestedStopTime mock
		this.videoRecorderService.updateRequestedStopTime(1, existingEventAfterUpdate.getDateStopRequested());
		// Switches all mocks from recording to replay; calls before this line are expectations,
		// calls after it are checked against them.
		PowerMock.replayAll();

		// test operation
		byte[] picture = new byte[5];
		// Device id 1 matches every recorded lookup; the zero-filled 5-byte picture and the
		// trailing nulls are passed as they stand.
		this.eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);

		// verify results
		PowerMock.verifyAll();
	}

	// Active audio event still inside the 900 s maximum: the stop time moves from 10:30:55 to
	// 10:31:10, 30 s after the current time 10:30:40 and well short of the cap at 10:44:40.
	@Test
	public void testProcessAudioEventWithMotionOrAudioEventOngoingAlready()
		throws Exception
	{
		// build test parameters
		// mock system support
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		// One minute after the event started at 10:29:40 and before its pending stop at 10:30:55.
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
		// prepare video request device
		LanDeviceEntity videoRequestDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// device feature alarm enabled
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		videoRequestDevice.setProduct(productBuilder.getProduct());
		// device parameters: motion and audio detection on, video recording off
		List<LanDeviceParamEntity> videoRequestDeviceParams = new ArrayList<>();
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// Audio detection is switched on alongside motion, matching the AUDIO trigger used below.
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		// The expected new stop time in this test lies exactly this many seconds, 30, after the
		// current time.
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30",
			"30"));
		// device viewer parameters
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB",
			"NgbE78eBUB"));
		videoRequestDevice.setLanDeviceParams(videoRequestDeviceParams);
		// validity and user
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		videoRequestDevice.setValidTo(validTo);
		videoRequestDevice.setUser(TestDataUtils.prepareUserEntity());
		// transaction mock
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3))
			.andReturn(transactionStatus);
		// adquire transactional lock for event
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(
			videoRequestDevice);
		// get existing param
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		// find device
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceById(1)).andReturn(videoRequestDevice);
		// Three current-date reads are expected here, one more than in the first test.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// simulated existing event
		EventEntity existingEvent = new EventEntity();
		existingEvent.setEventId(1);
		existingEvent.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		// 1 min before current
		existingEvent.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		// This test records two reads of LANDEVICE_EVENT_MAX_DUARATION, answered with 60 and then
		// 900 in that order, so the service must query it exactly twice.
		existingEvent.setDateStarted(existingEvent.getDateEvent());
		// mock parameter value
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(900);
		// 15 secs after current
		existingEvent.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		existingEvent.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		EasyMock.expect(this.eventDAO.getActiveEvent(1)).andReturn(existingEvent);
		// event after update
		EventEntity existingEventAfterUpdate = new EventEntity();
		existingEventAfterUpdate.setEventId(1);
		existingEventAfterUpdate.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		existingEventAfterUpdate.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		existingEventAfterUpdate.setDateStarted(existingEventAfterUpdate.getDateEvent());
		// 30 secs after current
		existingEventAfterUpdate.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 10));
		existingEventAfterUpdate.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		// Returning the event marks success, which is why the commit and the recorder update are
		// recorded next.
		EasyMock.expect(this.eventDAO.updateEvent(existingEventAfterUpdate)).andReturn(existingEventAfterUpdate);
		// transaction expectation
		transactionUtility.commitTransaction(transactionStatus);
		// updateRequestedStopTime mock
		this.videoRecorderService.updateRequestedStopTime(1, existingEventAfterUpdate.getDateStopRequested());
		PowerMock.replayAll();

		// test operation
		byte[] picture = new byte[5];
		// The trigger string AUDIO mirrors EventTrigger.AUDIO on the stored event.
		this.eventService.processEvent(1, "AUDIO", picture, "VIDEO", null, null, null);

		// verify results
		PowerMock.verifyAll();
	}

	// Same ongoing motion scenario as the audio test, but updateEvent returns null; the service
	// must then roll back and make neither the commit nor the recorder call, since a default mock
	// rejects calls that were not recorded.
	@Test
	public void testProcessMotionEventWithMotionOrAudioEventOngoingAlreadyFailureUpdateEvent()
		throws Exception
	{
		// build test parameters
		// mock system support
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
		// prepare video request device
		LanDeviceEntity videoRequestDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		// device feature alarm enabled
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		videoRequestDevice.setProduct(productBuilder.getProduct());
		// device parameters: motion detection on, video recording off
		List<LanDeviceParamEntity> videoRequestDeviceParams = new ArrayList<>();
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30",
			"30"));
		// device viewer parameters
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		videoRequestDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB",
			"NgbE78eBUB"));
		videoRequestDevice.setLanDeviceParams(videoRequestDeviceParams);
		// validity and user
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, 5, 1);
		videoRequestDevice.setValidTo(validTo);
		videoRequestDevice.setUser(TestDataUtils.prepareUserEntity());
		// transaction mock
		TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3))
			.andReturn(transactionStatus);
		// adquire transactional lock for event
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(
			videoRequestDevice);
		// get existing param
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		// find device
		EasyMock.expect(this.lanDeviceDAO.findLanDeviceById(1)).andReturn(videoRequestDevice);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
		// simulated existing event
		EventEntity existingEvent = new EventEntity();
		existingEvent.setEventId(1);
		existingEvent.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		// 1 min before current
		existingEvent.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		existingEvent.setDateStarted(existingEvent.getDateEvent());
		// mock parameter value
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(900);
		// 15 secs after current
		existingEvent.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		// The MOTION trigger is set on both the stored and the expected event so the update
		// argument can compare equal.
		existingEvent.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		EasyMock.expect(this.eventDAO.getActiveEvent(1)).andReturn(existingEvent);
		// event after update
		EventEntity existingEventAfterUpdate = new EventEntity();
		existingEventAfterUpdate.setEventId(1);
		existingEventAfterUpdate.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		existingEventAfterUpdate.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		existingEventAfterUpdate.setDateStarted(existingEventAfterUpdate.getDateEvent());
		// 30 secs after current
		existingEventAfterUpdate.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 10));
		// Carries the same 10:31:10 stop time as in the audio test; only the null result of
		// updateEvent changes the outcome.
		existingEventAfterUpdate.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		// update fails
		EasyMock.expect(this.eventDAO.updateEvent(existingEventAfterUpdate)).andReturn(null);
		// transaction expectation
		transactionUtility.rollbackTransaction(transactionStatus);
		// With no commitTransaction or updateRequestedStopTime recorded, either call made after
		// the failed update fails the test during replay.
		PowerMock.replayAll();

		// test operation
		byte[] picture = new byte[5];
		// The call is not wrapped in a try, so the rollback path must finish without throwing for
		// verifyAll to run.
		this.eventService.processEvent(1, "MOTION", picture, "VIDEO", null, null, null);

		// verify results
		PowerMock.verifyAll();
	}

	/*
	 * Tests event processing in the service by recording the calls it must make on its collaborators,
	 * replaying them, calling processEvent once, and then checking that every recorded call happened.
	 * Each test builds a device fixture from a product, parameters, a validity date and a user. It
	 * then stubs a new transaction, a locked device lookup and the currently active event. Next it
	 * records the one path the service must take. In the first test that path updates the active event
	 * and rolls back when the update yields null. In the other two it creates a new event, saves and
	 * uploads the snapshot, sends push notifications and emails, and commits. Arguments are matched by
	 * equality, so changing how the service builds entities, file paths or email arguments breaks
	 * these tests.
	 */

	/**
	 * PowerMockRunner loads the listed classes so their static or final members can be mocked. The
	 * mocks are created through PowerMock, so replayAll and verifyAll switch and check all of them
	 * together.
	 */

	// The service under test. Every other field is a collaborator on which the tests record
	// expectations, so the service must reach these same instances for verifyAll to pass.

	// Used only through getEventsFilesController, which hands back the eventsFilesController mock
	// that receives the upload.

	// Stubs the clock and file writes (currentTimeMillis, getCurrentDate, saveFile), so dates and
	// paths are fixed.

	// Each test expects exactly one startTransaction, followed by either commitTransaction or
	// rollbackTransaction.

	// Stubbed for LANDEVICE_EVENT_MAX_DUARATION. Repeated calls return the recorded values in
	// recording order.

	// An audio event arrives while an AUDIO-triggered event is active. The service is expected to
	// extend that event's stop request rather than create a new event. Because updateEvent yields
	// null, it must roll back, with no file, notification, email or commit calls.
	@Test
	public void testProcessAudioEventWithMotionOrAudioEventOngoingAlreadyFailureUpdateEvent() throws Exception {
		// Both clock reads return 0, so any elapsed time the service computes is zero.
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date dateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		lanDevice.setProduct(productBuilder.getProduct());
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		// Motion and audio detection are both ON, and there are no email_notification entries, so
		// no sendEmail call is recorded in this test.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
		lanDevice.setLanDeviceParams(lanDeviceParams);
		// validTo lies one day after the event date, so the device is still within its validity
		// period when the event arrives.
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(dateEvent, Calendar.DAY_OF_MONTH, 1);
		lanDevice.setValidTo(validTo);
		lanDevice.setUser(TestDataUtils.prepareUserEntity());
		TransactionStatus status = createMock(TransactionStatus.class);
		// Each processEvent call opens its own transaction with PROPAGATION_REQUIRES_NEW. The
		// status mock returned here must then be handed to rollback or commit.
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(status);
		// The device is read first under a PESSIMISTIC_READ lock and then again by plain id. Both
		// reads return the same fixture.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);
		// This parameter is recorded twice in this test, returning 60 and then 900, so the service
		// must ask for it twice. The other tests record it once.
		expect(parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		// There are three current-date reads here, against two in the create-event tests. The
		// count must match exactly or verifyAll fails.
		expect(systemSupport.getCurrentDate()).andReturn(dateEvent).times(3);
		// get active event
		EventEntity event = new EventEntity();
		event.setEventId(1);
		event.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		// The active event started at 10:29:40, one minute before the incoming event at 10:30:40.
		event.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		event.setDateStarted(event.getDateEvent());
		expect(parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(900);
		// Stop was requested for 10:30:55, 15 seconds after the incoming event, so the active
		// event is still running when the audio arrives.
		event.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		event.setEventtrigger(EventTrigger.AUDIO);
		expect(eventDAO.getActiveEvent(1)).andReturn(event);
		// update event - fails, so rollback
		EventEntity eventUpdate = new EventEntity();
		eventUpdate.setEventId(1);
		eventUpdate.setLanDevice(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		eventUpdate.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		eventUpdate.setDateStarted(eventUpdate.getDateEvent());
		// The expected new stop request, 10:31:10, is 30 seconds after the stubbed current date
		// and 15 seconds after the previous stop request. The update must carry exactly this
		// instant to match.
		eventUpdate.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 10));
		eventUpdate.setEventtrigger(EventTrigger.AUDIO);
		// A null result from updateEvent is the failure this test drives. The only call recorded
		// after it is the rollback.
		expect(eventDAO.updateEvent(eventUpdate)).andReturn(null);
		// Calling a void method while recording registers it as expected. No commitTransaction is
		// recorded, so a commit would fail the test.
		transactionUtility.rollbackTransaction(status);
		// Switches every PowerMock-created mock, including status, from recording to replay.
		replayAll();
		// On this rollback path no saveFile is recorded for these bytes, so writing them would
		// fail the test.
		byte[] imageBytes = new byte[5];
		eventService.processEvent(1, "AUDIO", imageBytes, "VIDEO", null, null, null);
		// Fails if any recorded call, such as the second parameter lookup or the rollback, did not
		// happen.
		verifyAll();
	}

	// A motion event arrives while a MANUAL event is active. The service is expected to leave that
	// event untouched and create a separate MOTION event. It must then store and upload the
	// snapshot, notify phones, email both configured addresses and commit.
	@Test
	public void testProcessMotionEventWithManualEventOngoingAlready() throws Exception {
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date dateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		lanDevice.setProduct(productBuilder.getProduct());
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		// Two email_notification entries lead to two sendEmail expectations below, one per
		// address.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
		lanDevice.setLanDeviceParams(lanDeviceParams);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(dateEvent, Calendar.DAY_OF_MONTH, 1);
		lanDevice.setValidTo(validTo);
		lanDevice.setUser(TestDataUtils.prepareUserEntity());
		TransactionStatus status = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(status);
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);
		expect(parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		expect(systemSupport.getCurrentDate()).andReturn(dateEvent).times(2);
		// get active event
		EventEntity event = new EventEntity();
		event.setEventId(1);
		event.setLanDevice(lanDevice);
		event.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		event.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		// Unlike the first test, this active event has no dateStarted and has a MANUAL trigger.
		event.setEventtrigger(EventTrigger.MANUAL);
		expect(eventDAO.getActiveEvent(1)).andReturn(event);
		// create event
		EventEntity eventCreate = new EventEntity();
		// A null id marks the entity handed to createEvent. The DAO's returned copy carries id 2,
		// which the service must use for the file name and the notifications.
		eventCreate.setEventId(null);
		eventCreate.setLanDevice(lanDevice);
		eventCreate.setDateEvent(dateEvent);
		eventCreate.setDateStopRequested(null);
		eventCreate.setEventtrigger(EventTrigger.MOTION);
		// imageFileSize 5 equals imageBytes.length, so the new event must record the snapshot's
		// byte count.
		eventCreate.setImageFileSize(5);
		EventEntity eventAfterCreate = new EventEntity();
		eventAfterCreate.setEventId(2);
		eventAfterCreate.setLanDevice(lanDevice);
		eventAfterCreate.setDateEvent(dateEvent);
		eventAfterCreate.setDateStopRequested(null);
		eventAfterCreate.setEventtrigger(EventTrigger.MOTION);
		eventAfterCreate.setImageFileSize(5);
		expect(eventDAO.createEvent(eventCreate)).andReturn(eventAfterCreate);
		// store file
		byte[] imageBytes = new byte[5];
		// The path is the events directory plus dateEvent written as 14 digits (year through
		// second) plus an underscore and the created id. For example, 20111024103040 with id 2
		// gives 20111024103040_2.jpg.
		expect(systemSupport.saveFile("/events/20111024103040_2.jpg", imageBytes)).andReturn(true);
		// upload file
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_2.jpg");
		// create and send notification
		handleIphoneNotifications(2, "TC5633-TCSW-0100h");
		handleAndroidNotifications(2, "TC5633-TCSW-0100h");
		// send emails
		Map<String, String> placeholders = new HashMap<String, String>();
		// %CAMERANAME% is the only placeholder. The map must equal the one the service builds, so
		// adding a placeholder there breaks this test.
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		// A fresh ByteArrayResource over the same array matches because ByteArrayResource equality
		// compares byte contents.
		attachments.put("snapshot.jpg", new ByteArrayResource(imageBytes));
		// Both recipients get the MOTION_DETECTION template in testLanguage with the same
		// placeholders and attachment.
		expect(emailNotificationService.sendEmail("q1@mail.com", MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		// This commit replaces the rollback of the first test and must be the last transaction
		// call.
		transactionUtility.commitTransaction(status);
		replayAll();
		// The image passed here is the same array used in the saveFile and attachment
		// expectations.
		eventService.processEvent(1, "MOTION", imageBytes, "VIDEO", null, null, null);
		verifyAll();
	}

	// Same flow as the motion test but with an AUDIO trigger. The new event carries AUDIO, and
	// both emails use AUDIO_DETECTION.
	@Test
	public void testProcessAudioEventWithManualEventOngoingAlready() throws Exception {
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
		Date dateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		lanDevice.setProduct(productBuilder.getProduct());
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// This device also enables audio_detection alongside motion detection.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.com", "q1@mail.com"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.com", "q2@mail.com"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
		lanDevice.setLanDeviceParams(lanDeviceParams);
		Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(dateEvent, Calendar.DAY_OF_MONTH, 1);
		lanDevice.setValidTo(validTo);
		lanDevice.setUser(TestDataUtils.prepareUserEntity());
		TransactionStatus status = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", TransactionDefinition.PROPAGATION_REQUIRES_NEW)).andReturn(status);
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDevice);
		expect(parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		expect(systemSupport.getCurrentDate()).andReturn(dateEvent).times(2);
		// get active event
		EventEntity event = new EventEntity();
		event.setEventId(1);
		event.setLanDevice(lanDevice);
		event.setDateEvent(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 29, 40));
		event.setDateStopRequested(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 55));
		event.setEventtrigger(EventTrigger.MANUAL);
		expect(eventDAO.getActiveEvent(1)).andReturn(event);
		// create event
		EventEntity eventCreate = new EventEntity();
		eventCreate.setEventId(null);
		eventCreate.setLanDevice(lanDevice);
		eventCreate.setDateEvent(dateEvent);
		eventCreate.setDateStopRequested(null);
		// The created event's trigger follows the incoming trigger name, not the MANUAL trigger of
		// the active event.
		eventCreate.setEventtrigger(EventTrigger.AUDIO);
		eventCreate.setImageFileSize(5);
		EventEntity eventAfterCreate = new EventEntity();
		eventAfterCreate.setEventId(2);
		eventAfterCreate.setLanDevice(lanDevice);
		eventAfterCreate.setDateEvent(dateEvent);
		eventAfterCreate.setDateStopRequested(null);
		eventAfterCreate.setEventtrigger(EventTrigger.AUDIO);
		eventAfterCreate.setImageFileSize(5);
		expect(eventDAO.createEvent(eventCreate)).andReturn(eventAfterCreate);
		// store file
		byte[] imageBytes = new byte[5];
		// Same path rule as in the motion test: the timestamp digits of dateEvent, then _2 from
		// the created id.
		expect(systemSupport.saveFile("/events/20111024103040_2.jpg", imageBytes)).andReturn(true);
		// upload file
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_2.jpg");
		// create and send notification
		handleIphoneNotifications(2, "TC5633-TCSW-0100h");
		handleAndroidNotifications(2, "TC5633-TCSW-0100h");
		// send emails
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "TC5633-TCSW-0100h");
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(imageBytes));
		// The email code switches to AUDIO_DETECTION. Everything else matches the motion test's
		// email expectations.
		expect(emailNotificationService.sendEmail("q1@mail.com", AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		expect(emailNotificationService.sendEmail("q2@mail.com", AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);
		transactionUtility.commitTransaction(status);
		replayAll();
		eventService.processEvent(1, "AUDIO", imageBytes, "VIDEO", null, null, null);
		// Passing AUDIO here must lead to the AUDIO entity and email code recorded above.
		verifyAll();
	}

    /*
     * Unit tests for EventServiceImpl that drive its event-processing and manual-recording entry
     * points against EasyMock/PowerMock mocks. Each test records the exact collaborator calls it
     * expects: clock reads, a locked device lookup, the active-event query, event creation, and then
     * either a commit or a rollback. It then switches every mock to replay, invokes the service once
     * and verifies that every recorded call happened. Two tests cover an event arriving while a manual
     * event is active, one covers starting recording while a motion event is active, and one covers
     * the full success path with snapshot, upload, notifications and recording.
     */

    /**
     * Preparing EventServiceImpl lets PowerMock intercept the constructors it calls, which the last
     * test needs to substitute the computed stop Date; the other listed classes are prepared so their
     * static methods can be intercepted.
     */

    // Object under test. Every other field is a mock whose recorded expectations define which
    // calls the service must make.

    // Source of the current time and of file writes, mocked so each test fixes "now" and the
    // snapshot save result.

    // In every test, one startTransaction is expected, followed by exactly one rollbackTransaction
    // or commitTransaction on the returned status.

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

	/*
	 * Unit tests for EventServiceImpl.processEvent on a camera device that has no active event, with
	 * every collaborator replaced by EasyMock mocks created through PowerMock. Each test first records
	 * the exact calls it expects: the device lookup and lock, the creation of the event row, the saved
	 * snapshot file, the push and email notifications, the transaction commit and the start of
	 * recording. It then calls replayAll, runs processEvent once and calls verifyAll, so any missing,
	 * extra or differently-argued call fails the test. The mock fields are shared across tests, and
	 * expectations must be recorded before replayAll for the service to meet them.
	 */

	/**
	 * PowerMockRunner with these prepared classes lets the tests intercept constructors and static
	 * calls made inside EventServiceImpl. The expectNew on Date relies on EventServiceImpl being
	 * listed here, because only prepared classes have their constructor calls redirected.
	 */

	// The service under test. Every collaborator it calls during processEvent must be one of the
	// mock fields below, or the recorded expectations never see the calls.

	//mocks

	// Supplies the active-event lookup and persists the new event. createEvent is matched by
	// equals on the expected EventEntity, so every field set on that entity must match what the
	// service builds.

	// Returns the push registrations for the device, which decide whether a push message is sent.

	// Hands out the device driver. The number of getDriver calls expected differs per test with
	// the driver type and with whether a snapshot must be fetched.

	// Push gateway. A void sendMessage call recorded on it becomes an expectation for exactly one
	// message with that token and payload.

	// Receives startRecording for the saved event and, in two of the tests, supplies the
	// EventsFilesController used to upload the snapshot.

	// Source of the current time and date and of file saving. This keeps the event dates, the file
	// name and the notification text fixed at the values the test expects.

	// Opens and commits the transaction around event handling. The tests expect one start with
	// PROPAGATION_REQUIRES_NEW and one commit with the same TransactionStatus.

	// Provides the integer maximum event duration, mocked here as 60.

	// Returned by videoRecorderService.getEventsFilesController; the tests expect it to upload the
	// saved snapshot path once.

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

	/*
	 * Tests for EventServiceImpl.processEvent, checking how it handles one camera event when no
	 * earlier event is still active. Each test first records, in order, every call it expects the
	 * service to make on its collaborators and the values those calls return. These collaborators
	 * cover the device driver, the DAOs, the transaction helper, file saving, push and email
	 * notification, and video recording. It then switches all mocks to replay, runs processEvent once,
	 * and verifies that every recorded call happened. The tests differ in trigger type, whether video
	 * recording is on, and whether a snapshot is passed in or must be fetched from the camera.
	 */

	/**
	 * PowerMockRunner with EventServiceImpl prepared lets expectNew intercept the Date constructor
	 * called inside the service, which plain EasyMock cannot do.
	 */

	// The object under test; every other field is a collaborator whose calls are recorded as
	// expectations.

	// Receives the push payloads, so a void sendMessage call recorded on it is an expectation that
	// the service sends exactly that token and payload.

	// A concrete class rather than an interface, which PowerMock can still mock; startRecording
	// and getEventsFilesController are recorded on it.

	// Wraps the transaction the service opens around event handling; the tests expect one start
	// and one commit per event.

	// The trigger string passed is MOTION, so the expected entity trigger and email code are both
	// MOTION. Recording is on, so start and stop dates are set and startRecording is expected.
	@Test
	public void testProcessUndefinedEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndNonEmptySnapshotForBrickcomCamera()
			throws Exception {

		// The service must read the clock twice; both reads return 0, so no real time leaks into
		// the test.
		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		// The event time. Every date the service derives in this test comes from it, including the
		// file name 20111024103040 and the push text 11.10.24 10:30.
		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480");
		device.setParam("motion_detection", "ON");
		device.setParam("alarm_limit", "15");
		device.setParam("record_video", "ON");
		device.setParam("video_recording_duration", "30");
		device.setParam("email_notification_0", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com");
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("event_led_light", "ON");
		device.setParam("rtsp_port", "554");

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		// The driver mock is returned by the factory for this device. Its only recorded call is
		// switching illumination ON, which reflects event_led_light being ON.
		GenericLanDevice driver = (GenericLanDevice) createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		// The first step of processing; the matching commitTransaction recorded further down must
		// also happen, or verifyAll fails.
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		// The device is loaded under a PESSIMISTIC_READ lock inside the transaction and,
		// separately, once more without a lock below. Both return the same entity.
		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Three current-date reads are expected when recording is on. The recording-disabled test
		// expects only two.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		// Returning null means no event is ongoing, so the service must create a new one rather
		// than extend an existing event.
		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		Date endDateEvent = constructDate(2011, 10, 24, 10, 32, 40);
		// The service is expected to construct a Date from the event time plus 30000 ms, which is
		// 30 × 1000, the same figure as the 30 set for video_recording_duration. Whatever it
		// computes, it receives the prepared endDateEvent, which then becomes the stop-requested
		// date.
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30000L).andReturn(endDateEvent);

		// The entity the service should pass to createEvent, matched by equals. It has no id yet,
		// and its image size is 5 because the snapshot array has 5 bytes.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventTrigger.MOTION);
		event.setImageFileSize(5);

		// What the DAO hands back: the same values with id 1. That id feeds the file name, the
		// push payload eventid and the recording call.
		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		// The file path is the event time formatted as yyyyMMddHHmmss, followed by an underscore
		// and the saved event id: 2011-10-24 10:30:40 with id 1 gives
		// /events/20111024103040_1.jpg.
		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		// One APNS registration with token 123 is returned for device 1, so exactly one push
		// message is expected.
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EventNotificationEntity eventNotification = new EventNotificationEntity();
		eventNotification.setEventnotificationId(1);
		eventNotification.setLanDevice(prepareLanDeviceEntity(false, false, false));
		eventNotification.setNotificationType("APNS");
		eventNotification.setToken("123");

		eventNotifications.add(eventNotification);

		expect(eventNotificationDAO.findEventNotificationsByLanDeviceId(1)).andReturn(eventNotifications);

		// The payload carries a localisation key, the camera name and the event time as yy.MM.dd
		// HH:mm, plus the camera id and event id 1. It is compared as an exact string, so field
		// order and spacing matter.
		String payload = "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\"Brickcom\",\"11.10.24 10:30\"]}},\"cameraid\":1,\"eventid\":1}";

		iphoneNotificationService.sendMessage("123", payload);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		// ByteArrayResource compares its byte contents in equals, so the attachment map the
		// service builds matches this one as long as it wraps an equal 5-byte snapshot under
		// snapshot.jpg.
		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// One email per configured email_notification_N address, each with MOTION_DETECTION, the
		// user's language and the camera-name placeholder.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		// Recording starts with the saved event and the device's address, RTSP port, viewer
		// credentials, path, resolution and encoding. It is recorded after the commit recording.
		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		// Ends the recording phase; any call made after this that was not recorded above fails the
		// test.
		replayAll();

		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);

		// Fails if any recorded call, including the void ones like sendMessage, commitTransaction
		// and startRecording, was not made.
		PowerMock.verifyAll();

	}

	// Same flow as the motion test, but the trigger is AUDIO, so the entity trigger and email code
	// are AUDIO. Push handling is set up through the shared helpers for both platforms.
	@Test
	public void testProcessAudioEventWithoutAnyOngoingEventsAndWithEventLedLightEnabledAndRecordingVideoEnabledAndNonEmptySnapshotForBrickcomCamera()
			throws Exception {

		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		device.setVideoEncoding("H264");

		// The product enables alarm and alarm video recording, and a 30d validity feature, on top
		// of the per-device parameters below.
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

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		GenericLanDevice driver = (GenericLanDevice) createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);

		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		Date endDateEvent = constructDate(2011, 10, 24, 10, 32, 40);
		PowerMock.expectNew(Date.class, currentDate.getTime() + 30000L).andReturn(endDateEvent);

		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(currentDate);
		event.setDateStopRequested(endDateEvent);
		event.setEventtrigger(EventTrigger.AUDIO);
		event.setImageFileSize(5);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(currentDate);
		savedEvent.setDateStopRequested(endDateEvent);
		savedEvent.setEventtrigger(EventTrigger.AUDIO);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		// After the snapshot is saved, the service gets the events files controller from the
		// recorder and uploads the same path to it.
		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

		// Records the push expectations for event 1 with the camera's display name, for each
		// platform.
		handleIphoneNotifications(1, "Brickcom");
		handleAndroidNotifications(1, "Brickcom");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);

		replayAll();

		// Passing AUDIO as the trigger string selects EventTrigger.AUDIO and the AUDIO_DETECTION
		// email template.
		eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);

		PowerMock.verifyAll();

	}

	// record_video is OFF and no snapshot is passed in, so the service must fetch one from the
	// camera itself. No end date is computed and no recording is started.
	@Test
	public void testProcessMotionEventWithoutAnyOngoingEventsWithEventLedLightEnabledAndRecordVideoDisabledAndEmptySnapshotForBrickcomCamera()
			throws Exception {

		expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);

		Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
		LanDeviceEntity device = prepareBrickcomLanDeviceEntity(true, false, false);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass", "viewerPass");
		device.setParam("path", "video2.mjpg");
		device.setParam("resolution", "640x480", null);
		device.setParam("motion_detection", "ON", "ON");
		device.setParam("alarm_limit", "15", "15");
		device.setParam("record_video", "OFF", "OFF");
		device.setParam("video_recording_duration", "30", "30");
		device.setParam("event_led_light", "ON", "ON");
		device.setParam("email_notification_0", "q1@mail.com", "q1@mail.com");
		device.setParam("email_notification_1", "q2@mail.com", "q2@mail.com");

		Date validTo = adjustDate(currentDate, 5, 1);
		device.setValidTo(validTo);

		device.setUser(prepareUserEntity());
		// A GenericCamera driver is needed here because the snapshot is fetched through it. The
		// factory is asked for it three times: light on, snapshot, light off.
		GenericCamera driver = (GenericCamera) createMock(GenericCamera.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver).times(3);

		byte[] snapshot = new byte[5];
		expect(driver.updateSingleSetting(device, "illumination", "ON")).andReturn(UpdateSettingStatus.SUCCESS);
		// Since processEvent receives null for the snapshot, the service pulls a snapshot at the
		// device's resolution parameter. The returned 5 bytes set the image size and are saved and
		// attached as before.
		expect(driver.getCurrentSnapshot(device, "640x480")).andReturn(snapshot);
		// The illumination is switched back OFF in this flow after the snapshot is taken.
		expect(driver.updateSingleSetting(device, "illumination", "OFF")).andReturn(UpdateSettingStatus.SUCCESS);

		TransactionStatus transactionStatus = createMock(TransactionStatus.class);
		expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);

		expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		// Only two current-date reads here, and no expectNew on Date, because no stop date is
		// computed when recording is off.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		expect(eventDAO.getActiveEvent(1)).andReturn(null);

		// Start and stop requested dates are null, which reflects record_video being OFF; the
		// entity still records the event time and the 5-byte image size.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setDateStartRequested(null);
		event.setDateStopRequested(null);
		event.setEventtrigger(EventTrigger.MOTION);
		event.setImageFileSize(5);

		EventEntity savedEvent = new EventEntity();
		savedEvent.setLanDevice(device);
		savedEvent.setEventId(1);
		savedEvent.setDateEvent(currentDate);
		savedEvent.setDateStartRequested(null);
		savedEvent.setDateStopRequested(null);
		savedEvent.setEventtrigger(EventTrigger.MOTION);
		savedEvent.setImageFileSize(5);
		expect(eventDAO.createEvent(event)).andReturn(savedEvent);

		expect(systemSupport.saveFile("/events/20111024103040_1.jpg", snapshot)).andReturn(true);

		expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

		handleIphoneNotifications(1, "Brickcom");
		handleAndroidNotifications(1, "Brickcom");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "Brickcom");

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));

		// The snapshot used for the attachment is the one fetched from the camera, since none was
		// passed in.
		expect(emailNotificationService.sendEmail("q1@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		expect(emailNotificationService.sendEmail("q2@mail.com", EmailNotificationService.EmailCode.MOTION_DETECTION, "testLanguage", placeholders, attachments)).andReturn(true);

		transactionUtility.commitTransaction(transactionStatus);

		replayAll();

		// The null third argument is what forces the service to call getCurrentSnapshot on the
		// driver.
		eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);

		// No startRecording was recorded, so a call to it during processEvent would already have
		// failed the test before this check.
		PowerMock.verifyAll();

	}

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

    /**
     * PrepareForTest lets PowerMock prepare these classes so that their static or final members can be
     * mocked in tests that need it.
     */

    // The service under test; the fields after it are the collaborators on which each test records
    // expected calls before replaying them.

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

    /**
     * PowerMockRunner together with PrepareForTest lets the listed classes, including static helpers,
     * be mocked beyond what plain EasyMock allows. A class must be listed here before its static or
     * final methods can be mocked.
     */

    // The service under test. Each other field is a collaborator on which the tests record
    // expectations and later verify them.

    // Only getEventsFilesController is expected on it, so its sole role here is to hand the
    // service the controller used for uploads.

    // Each test expects it to open exactly one transaction per processEvent call and to commit it
    // with the same TransactionStatus it returned.

    // Stubbed to return 60 for LANDEVICE_EVENT_MAX_DUARATION in every test.

    // Obtained through videoRecorderService. Only uploadFile of the saved snapshot path is
    // expected on it.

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

		/*
		 * Tests EventServiceImpl.processEvent by recording exact calls on its collaborators, replaying
		 * them, running one event and verifying that every recorded call happened. Each test builds lan
		 * device 1 with a product and named parameters, then picks clock and date values that steer the
		 * service down one path. One path is full audio handling: a transaction, a new event row, a saved
		 * and uploaded snapshot, push and email notifications. The other paths stop early because the
		 * account has expired, detection is disabled or a previous event was too recent. With default
		 * EasyMock mocks an unexpected call fails the test, so a missing expectation asserts as much as a
		 * present one.
		 */

		/**
		 * PowerMockRunner with PrepareForTest instruments the listed classes so that their static or final
		 * members can be mocked; PowerMock.replayAll and verifyAll act on every mock created through
		 * PowerMock.
		 */

		// Service under test; the throttling tests write its lastEventDates and lastAlarmDates
		// maps directly to seed per-device history keyed by lan device id 1.

		// Collaborators of the service; every call the service makes on them in a test must be
		// recorded as an expectation before PowerMock.replayAll, or the run fails.

		// Only getEventsFilesController is expected on this one, and only in the audio test, where
		// it hands back eventsFilesController for the snapshot upload.

		// Receives the uploadFile call for the saved snapshot path; calling it before replay
		// records a void expectation rather than running anything.

		// Audio event on a valid Brickcom camera with no active event, event LED off, video
		// recording off and a 5-byte snapshot: one transaction, one new event, saved and uploaded
		// image, push notifications and two emails, then commit.
		@Test
		public void testProcessAudioEventWithoutAnyOngoingEventsWithEventLedLightDisabledAndRecordingVideoDisabledAndNonEmptySnapshotForBrickcomCamera() throws Exception {
			// prepare calls
			
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
			
			Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
			
			// The Brickcom device supplies the camera name Brickcom that the notification helpers
			// and the email placeholder below expect.
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareBrickcomLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			// audio_detection ON lets the AUDIO trigger through, record_video OFF and
			// event_led_light OFF keep video and LED calls out of the expectations, and the two
			// email_notification entries yield the two sendEmail expectations.
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "audio_detection", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(9, "event_led_light", "OFF", "OFF"));
			lanDeviceEntity.setLanDeviceParams(params);
			// validTo is one day after currentDate, so the account is still valid when the service
			// compares it with getCurrentDate.
			Date validTo = pl.solrivo.restserver.test.rest.Utils.adjustDate(currentDate, Calendar.DAY_OF_MONTH, 1);
			lanDeviceEntity.setValidTo(validTo);
			lanDeviceEntity.setUser(TestDataUtils.prepareUserEntity());

			// The same status object returned by startTransaction is expected back in
			// commitTransaction, tying the commit to this transaction.
			TransactionStatus transactionStatus = PowerMock.createMock(TransactionStatus.class);
			EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
		    
		    // The device is expected to be fetched twice: here with a pessimistic read lock and
		    // below by plain id, both returning the same entity.
		    EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(lanDeviceEntity);

		    EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);

		    // getCurrentDate is read twice, and both reads return the same instant, so the
		    // validity check and the event date agree.
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		    // Returning null for the active event drives the service to create a new event instead
		    // of extending one.
		    EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);

	    	// createEvent is matched by equality with this entity: no id yet, date currentDate,
	    	// trigger AUDIO and image size 5, which equals snapshot.length.
	    	final EventEntity ee = new EventEntity();
	    	ee.setLanDevice(lanDeviceEntity);
	    	ee.setEventId(null);
	    	ee.setDateEvent(currentDate);
			ee.setDateStartRequested(null);
			ee.setDateStopRequested(null);
			ee.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
			ee.setImageFileSize(5);
		    // The stored event comes back with id 1, otherwise identical to the one passed in.
		    EventEntity saved = new EventEntity();
		    saved.setLanDevice(lanDeviceEntity);
		    saved.setEventId(1);
		    saved.setDateEvent(currentDate);
		    saved.setDateStartRequested(null);
		    saved.setDateStopRequested(null);
		    saved.setEventtrigger(EventServiceImpl.EventTrigger.AUDIO);
		    saved.setImageFileSize(5);
		    EasyMock.expect(eventDAO.createEvent(ee)).andReturn(saved);

		    // The expected name is the event timestamp 2011 10 24 10:30:40 written as digits, then
		    // _1 and .jpg, under /events.
		    final String imagePath = "/events/20111024103040_1.jpg";
		    // The same array instance is passed to processEvent and expected in saveFile; its
		    // length of 5 is the image size recorded above.
		    final byte[] snapshot = new byte[5];
		    EasyMock.expect(systemSupport.saveFile(imagePath, snapshot)).andReturn(true);

		    // After the file is saved, the service must fetch the files controller and upload
		    // exactly the saved path.
		    EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		    eventsFilesController.uploadFile(imagePath);

		    // The helpers record further expectations for device 1 and camera name Brickcom before
		    // replay.
		    handleIphoneNotifications(1, "Brickcom");
		    handleAndroidNotifications(1, "Brickcom");

		    // Each email must carry a placeholder map with only %CAMERANAME% set to Brickcom and
		    // one snapshot.jpg attachment wrapping the snapshot bytes; both maps are matched by
		    // equality.
		    Map<String, String> emailPlaceholders = new HashMap<String, String>();
			emailPlaceholders.put("%CAMERANAME%", "Brickcom");
	    	final Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
	    	attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		    EasyMock.expect(emailNotificationService.sendEmail("user1@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", emailPlaceholders, attachments)).andReturn(true);
		    EasyMock.expect(emailNotificationService.sendEmail("user2@mail.example", EmailNotificationService.EmailCode.AUDIO_DETECTION, "testLanguage", emailPlaceholders, attachments)).andReturn(true);
		    
		    // Recording the commit last mirrors the flow; with no other transaction call expected,
		    // a rollback would fail the test.
		    transactionUtility.commitTransaction(transactionStatus);
		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "AUDIO", snapshot, "VIDEO", null, null, null);
			
		    // verify
		    PowerMock.verifyAll();
		}
		
		// Expired account: validTo is 10:00:00 and the current date is 10:00:01, one second later.
		// Only the clock, the device lookup and the date are expected, so the motion event must
		// end right after the date is read, with no transaction, event row or notification.
		@Test
		public void testProcessMotionEventForInvalidCameraAccount() {
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L);
			
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "OFF", "OFF"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			lanDeviceEntity.setLanDeviceParams(params);
			// Calendar.OCTOBER is passed as the month here, unlike the raw month number in the
			// audio test.
			lanDeviceEntity.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 0));

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 1));

		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		}

		// Same expired-account setup as the motion case but with an AUDIO trigger. The parameters
		// hold no audio_detection entry, yet nothing past the date read is expected, so the expiry
		// alone must stop processing.
		@Test
		public void testProcessAudioEventForInvalidCameraAccount() {
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L);
			
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "OFF", "OFF"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			lanDeviceEntity.setLanDeviceParams(params);
			lanDeviceEntity.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 0));

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 1));

		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "AUDIO", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		}

		// The current date 09:59:59 is one second before validTo, so the account is valid.
		// motion_detection is OFF and nothing past the date read is expected, so the MOTION event
		// must be dropped at that point.
		@Test
		public void testProcessEventForDisabledMotionDetection() {
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0L);
			
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "OFF", "OFF"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			lanDeviceEntity.setLanDeviceParams(params);
			lanDeviceEntity.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 0));

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 9, 59, 59));

		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		}

		// Seeds an earlier event for device 1 at time 0. The clock then reads 3 ms, and since no
		// other call is expected, the event must be dropped before the device is even loaded.
		@Test
		public void testProcessEventForAlarmLimit0Obtain() throws Exception {
			{
				// Writing the service's map directly sets up the state that an earlier
				// processEvent call for device 1 would leave.
				eventService.lastEventDates.put(1, 0L);
			}
			
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(3L);
			
		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		    
		}

		
		// An earlier alarm for device 1 at time 0 and an alarm_limit of 5; the clock reads 720000
		// ms twice and only the device lookup and date read follow, so the event must stop there
		// without starting a transaction.
		@Test
		public void testProcessEventForAlarmLimit5Obtain() throws Exception {
			{
				// The stored alarm time is 0 with false as its flag, so the elapsed time the
				// service sees equals the clock value.
				eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0L, false));
			}
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(720000L).times(2);
			
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "5", "5"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			lanDeviceEntity.setLanDeviceParams(params);
			lanDeviceEntity.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 0));

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);

		    // Whether the month argument 5 means May or June, this date is before the October 15
		    // validTo, so expiry is not what stops the event.
		    final Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 9, 0, 58);
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		    
		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		}
		
		// The same setup as the limit-5 case with alarm_limit 10 and a clock of 360000 ms; 360000
		// times 10 is again 3600000 ms, and again nothing past the date read is expected.
		@Test
		public void testProcessEventForAlarmLimit10Obtain() throws Exception {
			{
				// Resets device 1's alarm history to time 0 so that the elapsed time equals the
				// 360000 ms clock value.
				eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0L, false));
			}
			
			// prepare calls
			EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(360000L).times(2);
			
			final LanDeviceEntity lanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
			ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
			productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
			productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
			lanDeviceEntity.setProduct(productBuilder.getProduct());
			List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
			params.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "10", "10"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "user1@mail.example", "user1@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "user2@mail.example", "user2@mail.example"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
			params.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASS_PLACEHOLDER", "VIEWER_PASS_PLACEHOLDER"));
			lanDeviceEntity.setLanDeviceParams(params);
			lanDeviceEntity.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, Calendar.OCTOBER, 15, 10, 0, 0));

		    EasyMock.expect(lanDeviceDAO.findLanDeviceById(Integer.valueOf(1))).andReturn(lanDeviceEntity);

		    // This date also falls before the October 15 validTo, keeping the account valid so
		    // that the alarm history decides the outcome.
		    final Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 54, 58);
		    EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		    
		    PowerMock.replayAll();
		    
		    // execute
		    eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		    
		    // verify
		    PowerMock.verifyAll();
		}

	/*
	 * Exercises EventServiceImpl.processEvent for MOTION events on device 1, driving it through mocked
	 * DAOs, clock, parameter service, transaction utility and events file controller. Each test seeds
	 * the service's lastAlarmDates entry where needed, builds a device whose product has the ALARM
	 * feature on, and gives it a parameter list that sets alarm_limit. It then records the exact calls
	 * expected, replays all mocks, runs processEvent and verifies. In the three Obtain tests the
	 * elapsed time equals one hour divided by alarm_limit, and only a device lookup and one date read
	 * are expected. The Limit0 and Limit5 tests expect the full transactional path: locked reload,
	 * event creation, snapshot save and upload, notification lookups and commit.
	 */

	/**
	 * Tests of event processing for motion triggers, covering alarm limit handling
	 * and the related device, parameter and transaction interactions.
	 */

	// Service under test. The tests write to its lastAlarmDates map directly, keyed by device id,
	// to set the time of the previous alarm before each call.

	// Collaborators of the service, used only through recorded EasyMock expectations.
	// PowerMock.replayAll switches them to replay, and verifyAll fails the test if a recorded call
	// did not happen.

	@Test
	public void testProcessEventForAlarmLimit15Obtain() throws Exception{
		// Previous alarm at 0 ms with flag false. With the clock at 240000 ms, the elapsed time is
		// 240000 ms, which is exactly 3600000 / 15 for the alarm_limit of 15 set below.
		eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l,false));
		// times(2) requires processEvent to read the clock exactly twice on this path.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(240000l).times(2);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder pb=new ProductBuilder(1,"productName", "productCode");
		// The product carries the ALARM feature switched on and a 30d validity feature.
		pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(pb.getProduct());
		
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// alarm_limit is the value the elapsed time of 240000 ms is matched against in this test.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "<viewer-password>", "<viewer-password>"));
		device.setLanDeviceParams(lanDeviceParams);
		
		// validTo falls in September 2011, after the currentDate returned below, so the device is
		// still within its validity at the event time.
		device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
		
		// Only the unlocked lookup and one getCurrentDate are recorded. No transaction, locked
		// lookup or event creation is expected, so processEvent must return after these reads.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 51, 58);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		PowerMock.replayAll();
		
		// No snapshot is passed. The trigger string "MOTION" selects the motion path.
		eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testProcessEventForAlarmLimit30Obtain() throws Exception{
		// Same seeded alarm at 0 ms. With 120000 ms from the clock, the elapsed time is 3600000 /
		// 30, matching the alarm_limit of 30 below.
		eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l,false));
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(120000l).times(2);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		
		ProductBuilder pb=new ProductBuilder(1,"productName", "productCode");
		pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(pb.getProduct());
		
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// A limit of 30 pairs with the 120000 ms clock value above.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "<viewer-password>", "<viewer-password>"));
		device.setLanDeviceParams(lanDeviceParams);
		
		device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
		
		// As in the limit 15 case, nothing beyond this lookup and the single date read is
		// recorded.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 50, 58);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		PowerMock.replayAll();

		eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testProcessEventForAlarmLimit60Obtain() throws Exception{
		// Seeded alarm at 0 ms with the clock at 60000 ms gives 3600000 / 60, matching the
		// alarm_limit of 60 below.
		eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l,false));
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(60000l).times(2);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder pb=new ProductBuilder(1,"productName", "productCode");
		pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(pb.getProduct());
		
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", "q2@mail.example"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "<viewer-password>", "<viewer-password>"));
		device.setLanDeviceParams(lanDeviceParams);
		
		device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
		
		// Only the lookup and one date read are expected, so the event is not created at this
		// elapsed time.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 49, 58);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		PowerMock.replayAll();

		eventService.processEvent(1, "MOTION", null,  "VIDEO", null, null, null);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testProcessEventForAlarmLimit0() throws Exception{
		// No lastAlarmDates entry is put for device 1 in this test, and the clock returns 0.
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(0l).times(2);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		ProductBuilder pb=new ProductBuilder(1,"productName", "productCode");
		pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(pb.getProduct());
		
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// alarm_limit is 0, record_video is OFF and no email_notification parameters are given.
		// Correspondingly, no video recording or mail interaction is recorded.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "0", "0"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "<viewer-password>", "<viewer-password>"));
		device.setLanDeviceParams(lanDeviceParams);
		
		device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
		
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 0, 3);
		// The date is read twice here, against once in the Obtain tests. The second read belongs
		// to the event-creation path.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		// Status object returned by startTransaction and expected back in commitTransaction, tying
		// the commit to the transaction that was started.
		TransactionStatus transactionStatus = (TransactionStatus)PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
		// Inside the transaction the device is reloaded with a PESSIMISTIC_READ lock, not through
		// the plain lookup used earlier.
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		// With no active event returned, the test expects a new event to be created through
		// createEvent.
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		// Expected argument to createEvent. EasyMock matches it with equals, so the service must
		// build an entity with a null id, the current date, the MOTION trigger and an image size
		// of 5, the snapshot's length.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		// Entity returned as if persisted, with id 1. That id appears in the snapshot file name
		// below.
		EventEntity eventEntity = new EventEntity();
		eventEntity.setLanDevice(device);
		eventEntity.setEventId(1);
		eventEntity.setDateEvent(currentDate);
		eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		eventEntity.setImageFileSize(5);
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(eventEntity);
		
		byte[] snapshot = new byte[5];
		// The path is /events/ followed by currentDate as yyyyMMddHHmmss, an underscore, the event
		// id and .jpg. For 2011-05-27 08:00:03 and id 1 that gives 20110527080003_1.jpg. The same
		// 5-byte array is expected as content.
		EasyMock.expect(systemSupport.saveFile("/events/20110527080003_1.jpg", snapshot)).andReturn(true);
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		// A void call is recorded by invoking it on the mock before replay. The saved file must
		// then be uploaded under the same path.
		eventsFilesController.uploadFile("/events/20110527080003_1.jpg");

		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		// Empty lists for both APNS and C2DM, so no push notification is expected to be sent.
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
		
		
		// Recorded commit of the status from startTransaction. verifyAll fails if processEvent
		// leaves the transaction uncommitted.
		transactionUtility.commitTransaction(transactionStatus);
		
		PowerMock.replayAll();

		// A 5-byte snapshot is passed here, which drives the image size and the saveFile call.
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testProcessEventForAlarmLimit5() throws Exception{
		// The previous alarm is at 0 ms and the clock is at 720001 ms. That is far past the 60000
		// ms that alarm_limit 60 gives in the limit 60 test, so the full event path is expected.
		eventService.lastAlarmDates.put(1, new EventServiceImpl.LastAlarmDate(0l,false));
		EasyMock.expect(systemSupport.currentTimeMillis()).andReturn(720001l).times(2);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		
		ProductBuilder pb=new ProductBuilder(1,"productName", "productCode");
		pb.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
		pb.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(pb.getProduct());
		
		List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
		// Same limit as the limit 60 Obtain test. Only the larger elapsed time changes the
		// outcome.
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(2, "alarm_limit", "60", "60"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(3, "record_video", "OFF", "OFF"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
		
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
		lanDeviceParams.add(TestDataUtils.prepareLanDeviceParamEntity(8, "viewer_pass", "<viewer-password>", "<viewer-password>"));
		device.setLanDeviceParams(lanDeviceParams);
		
		device.setValidTo(pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 9, 15, 10, 0, 0));
		
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		
		Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 5, 27, 8, 12, 0);
		// 2011-05-27 08:12:00 is read twice. It produces the file name 20110527081200_1.jpg
		// expected below.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		TransactionStatus transactionStatus = (TransactionStatus)PowerMock.createMock(TransactionStatus.class);
		EasyMock.expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(device);
		
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
		// Again no active event, so a new event with id 1 is expected to be created.
		EasyMock.expect(eventDAO.getActiveEvent(1)).andReturn(null);
		
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventId(null);
		event.setDateEvent(currentDate);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		event.setImageFileSize(5);
		
		EventEntity eventEntity = new EventEntity();
		eventEntity.setLanDevice(device);
		eventEntity.setEventId(1);
		eventEntity.setDateEvent(currentDate);
		eventEntity.setEventtrigger(EventServiceImpl.EventTrigger.MOTION);
		eventEntity.setImageFileSize(5);
		EasyMock.expect(eventDAO.createEvent(event)).andReturn(eventEntity);

		byte[] snapshot = new byte[5];
		EasyMock.expect(systemSupport.saveFile("/events/20110527081200_1.jpg", snapshot)).andReturn(true);
		EasyMock.expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
		eventsFilesController.uploadFile("/events/20110527081200_1.jpg");
		
		List<EventNotificationEntity> eventNotifications = new ArrayList<EventNotificationEntity>();
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.APNS)).andReturn(eventNotifications);
		EasyMock.expect(eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(1, EventNotificationType.C2DM)).andReturn(eventNotifications);
		
		// The commit closes the same transaction status as in the limit 0 test.
		transactionUtility.commitTransaction(transactionStatus);
		PowerMock.replayAll();

		// Same call as the limit 0 test, with the same 5-byte snapshot.
		eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, null, null);
		
		PowerMock.verifyAll();
	}

    /*
     * Tests EventServiceImpl.processEvent by recording, on mocked collaborators, every call the
     * service is expected to make, then running it once and verifying those calls. Four alarm-limit
     * tests seed the last-alarm entry for device 1 at time 0 and record the same flow. That flow is
     * clock reads, device lookup, date reads, a transaction, a locked re-read of the device, creation
     * of a new event, saving and uploading the snapshot, two notification lookups and a commit. Only
     * the mocked clock, the event time and the derived file name vary. The last test gives an expired
     * device and records only the lookup and date read.
     */

    /**
     * The runner loads the listed classes through PowerMock's class loader so their static or final
     * members can be mocked, and it lets PowerMock.replayAll and verifyAll act on the mocks created in
     * this class.
     */

    // Service under test. Tests write to its lastAlarmDates map directly, so they rely on that
    // field being visible from this package.

    // Mocked device lookups. The flow expects an unlocked read before the transaction and a locked
    // read inside it.

    // Mocked event store. It is asked for the device's active event and, when there is none, to
    // create one.

    // Mocked notification lookups, queried once per notification type.

    // Mocked only for getEventsFilesController, which hands the service the controller that
    // uploads saved snapshots.

    // Mocked clock and file system. It supplies currentTimeMillis and getCurrentDate and accepts
    // saveFile calls.

    // Mocked transaction control. Every test that opens a transaction must also record the
    // matching commit with the same status object.

    // Mocked parameter source, read here only for the maximum event duration.

    // Upload target returned by the video recorder mock. Its void uploadFile call is recorded by
    // invoking it before replay.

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

    /*
     * Unit tests that drive EventServiceImpl against EasyMock mocks created through PowerMock,
     * covering motion event handling and the per-device recording status map. Each test records the
     * calls it expects on the DAO, system-support, transaction, parameter, notification and recorder
     * mocks, then calls replayAll, invokes the service once and calls verifyAll. Because of that
     * sequence, both an unexpected call and a missing expected call fail the test. Device parameters,
     * including a no-alarm window of start time, end time and weekday mask, are built by private
     * helpers from the real clock and weekday. EventServiceImpl is listed in PrepareForTest so that
     * PowerMock can intercept the Date constructor it calls.
     */

    /**
     * Tests of the event service: motion event processing and recording status query.
     */

    /** tested service */

    /** mocked LAN device DAO */

    /** mocked event DAO */

    /** mocked authentication utils */

    /** mocked video recorder service */

    /** mocked system support */

    /** mocked e-mail notification service */

    /** mocked transaction utility */

    /** mocked parameter service */

    /** mocked events files controller */

    /**
     * Tests {@link EventServiceImpl#processEvent} method
     * for no alarm schedule match.
     */
    @Test
    public void testProcessEventForNoAlarmScheduleMatch() {
        // expectations
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        LanDeviceEntity device = prepareLanDeviceEntity(true, false, false);
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        // The product enables ALARM but, unlike the no-match test, does not enable
        // ALARM_VIDEORECORDING.
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        // The no-alarm window covers the whole current hour on a mask that contains only today, so
        // the present moment of the real clock falls inside it.
        prepareOverlapTerm(params);
        params.add(prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(prepareLanDeviceParamEntity(3, "record_video", "OFF", "OO"));
        params.add(prepareLanDeviceParamEntity(4, "video_recording_duration", "30", "30"));
        params.add(prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", "q1@mail.example"));
        params.add(prepareLanDeviceParamEntity(7, "viewer_user", "viewer", "viewer"));
        params.add(prepareLanDeviceParamEntity(8, "viewer_pass", "VIEWER_PASSWORD", "VIEWER_PASSWORD"));
        device.setLanDeviceParams(params);
        // Validity ends one second after the current date that the system-support mock returns
        // below, so the device has not yet expired.
        device.setValidTo(constructDate(2011, 9, 15, 10, 0, 0));
        // Only this lookup and one date read are recorded. No transaction, event, file or e-mail
        // expectation exists, so any further processing would be an unexpected call and fail the
        // test.
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        expect(systemSupport.getCurrentDate()).andReturn(constructDate(2011, 9, 15, 9, 59, 59));
        // replay
        replayAll();
        // operation
        eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null);
        // verification
        verifyAll();
    }

    /**
     * Tests {@link EventServiceImpl#processEvent} method
     * for no alarm schedule not match.
     *
     * @throws Exception if an error occurs during test
     */
    @Test
    public void testProcessEventForNoAlarmScheduleNoMatch() throws Exception {
        // expectations
        expect(systemSupport.currentTimeMillis()).andReturn(0L).times(2);
        // Fixed current date that the system-support mock returns three times; the event dates and
        // the snapshot file name below are derived from it.
        Date currentDate = constructDate(2011, 10, 24, 10, 30, 40);
        LanDeviceEntity device = prepareLanDeviceEntity(true, false, false);
        device.setVideoEncoding("MPEG4");
        ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.ALARM_VIDEORECORDING, "ON");
        productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
        device.setProduct(productBuilder.getProduct());
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        // Two windows on a weekday mask that leaves out today: one ends a minute before the
        // current time and one starts a minute after it, so neither covers the present moment.
        prepareNotOverlapBeforeTerm(params);
        prepareNotOverlapAfterTerm(params);
        params.add(prepareLanDeviceParamEntity(1, "motion_detection", "ON", "ON"));
        params.add(prepareLanDeviceParamEntity(2, "alarm_limit", "15", "15"));
        params.add(prepareLanDeviceParamEntity(3, "record_video", "ON", "ON"));
        params.add(prepareLanDeviceParamEntity(4, "video_recording_duration", "30", null));
        params.add(prepareLanDeviceParamEntity(5, "email_notification_0", "q1@mail.example", null));
        params.add(prepareLanDeviceParamEntity(6, "email_notification_1", "q2@mail.example", null));
        params.add(prepareLanDeviceParamEntity(7, "viewer_user", "viewerUser", null));
        params.add(prepareLanDeviceParamEntity(8, "viewer_pass", "viewerPass", null));
        params.add(prepareLanDeviceParamEntity(9, "path", "video2.mjpg", null));
        params.add(prepareLanDeviceParamEntity(10, "resolution", "640x480", null));
        params.add(prepareLanDeviceParamEntity(11, "rtsp_port", "554", null));
        device.setLanDeviceParams(params);
        // Validity ends one day after the current date.
        Date validTo = adjustDate(currentDate, Calendar.DATE, 1);
        device.setValidTo(validTo);
        device.setUser(prepareUserEntity());
        // The status returned by startTransaction must be the same object later passed to
        // commitTransaction.
        TransactionStatus transactionStatus = PowerMock
                .createMock(TransactionStatus.class);
        expect(
                transactionUtility.startTransaction(
                        "Manage event transaction",
                        3)).andReturn(
                transactionStatus);
        // The device is loaded with a pessimistic read lock inside the transaction, in addition to
        // the plain lookup by id expected further down.
        expect(
                lanDeviceDAO.findLanDeviceByIdAndLock(1,
                        LockModeType.PESSIMISTIC_READ)).andReturn(device);
        expect(
                parameterService
                        .getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION))
                .andReturn(60);
        expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(3);
        // No active event exists for device 1, so a new event is expected to be created.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = constructDate(2011, 10, 24, 10, 32, 40);
        // PowerMock intercepts new Date(long) inside EventServiceImpl when the argument is the
        // current time plus 30 * 1000 ms, the 30 matching video_recording_duration. It returns
        // endDateEvent, which both event objects use as their stop-requested date.
        PowerMock.expectNew(Date.class, new Object[] {new Long(currentDate.getTime() + 30 * 1000)}).andReturn(endDateEvent);
        // Argument expected by createEvent, still without an id; EasyMock matches it with equals
        // against the entity the service builds.
        EventEntity event = new EventEntity();
        event.setLanDevice(device);
        event.setEventId(null);
        event.setDateEvent(currentDate);
        event.setDateStartRequested(currentDate);
        event.setDateStopRequested(endDateEvent);
        event.setEventtrigger(EventTrigger.MOTION);
        // An image file size of 5 matches the length of the five-byte image passed to
        // processEvent.
        event.setImageFileSize(5);
        // The DAO returns this entity with id 1, and it is this instance, not the one passed in,
        // that startRecording is expected to receive.
        EventEntity savedEvent = new EventEntity();
        savedEvent.setLanDevice(device);
        savedEvent.setEventId(1);
        savedEvent.setDateEvent(currentDate);
        savedEvent.setDateStartRequested(currentDate);
        savedEvent.setDateStopRequested(endDateEvent);
        savedEvent.setEventtrigger(EventTrigger.MOTION);
        savedEvent.setImageFileSize(5);
        expect(eventDAO.createEvent(event)).andReturn(savedEvent);

        // The same array is passed to processEvent, expected by saveFile and wrapped as the e-mail
        // attachment.
        byte[] image = new byte[5];
        // The snapshot path joins the mocked current date, written as year, month, day, hour,
        // minute and second digits, with the saved event id 1.
        expect(systemSupport.saveFile("/events/20111024103040_1.jpg", image))
                .andReturn(true);
        expect(videoRecorderService.getEventsFilesController()).andReturn(eventsFilesController);
        // A void call recorded as an expectation: the saved snapshot is uploaded through the
        // controller obtained from the recorder service.
        eventsFilesController.uploadFile("/events/20111024103040_1.jpg");

        handleIphoneNotifications(1, "TC5633-TCSW-0100h");
        handleAndroidNotifications(1, "TC5633-TCSW-0100h");

        // Both maps must equal what the service passes: the camera name under the %CAMERANAME%
        // placeholder and a snapshot.jpg resource, which ByteArrayResource compares by byte
        // content.
        Map<String, String> placeHoldersMap = new HashMap<String, String>();
        placeHoldersMap.put("%CAMERANAME%", "TC5633-TCSW-0100h");
        Map<String, ByteArrayResource> resourcesMap = new HashMap<String, ByteArrayResource>();
        resourcesMap.put("snapshot.jpg", new ByteArrayResource(image));

        // One e-mail is expected for each email_notification_N parameter, both with the
        // MOTION_DETECTION code and the same language string.
        expect(emailNotificationService.sendEmail("q1@mail.example", EmailCode.MOTION_DETECTION, "testLanguage", placeHoldersMap, resourcesMap)).andReturn(true);
        expect(emailNotificationService.sendEmail("q2@mail.example", EmailCode.MOTION_DETECTION, "testLanguage", placeHoldersMap, resourcesMap)).andReturn(true);

        // The commit is expected with the status returned by startTransaction.
        transactionUtility.commitTransaction(transactionStatus);
        // Recording starts for the saved event with the device address, the rtsp_port value 554,
        // the viewer credentials, path, resolution and MPEG4 encoding set above, followed by the
        // fixed flags true and false.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);
        // replay
        replayAll();
        // operation
        eventService.processEvent(1, "MOTION", image, "VIDEO", null, null, null);
        // verification
        verifyAll();
    }

    /**
     * Tests {@link EventServiceImpl#getRecordingStatus()} method
     * for successful operation.
     *
     * @throws InvalidSessionException if the session is invalid
     */
    @Test
    public void testGetRecordingStatusSuccessfully() throws InvalidSessionException {

        // expectations
        authUtils.ensureLoggedIn();

        // Five devices belong to user 1, and each id becomes a key of the result.
        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        foundDevices.add(new LanDeviceEntity(1));
        foundDevices.add(new LanDeviceEntity(2));
        foundDevices.add(new LanDeviceEntity(3));
        foundDevices.add(new LanDeviceEntity(4));
        foundDevices.add(new LanDeviceEntity(5));

        // The current user id is requested once per DAO query, hence two separate expectations.
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(foundDevices);

        // Devices 1, 3 and 5 have active events.
        List<LanDeviceEntity> deviceWithActiveRecordings = new ArrayList<LanDeviceEntity>();
        deviceWithActiveRecordings.add(new LanDeviceEntity(1));
        deviceWithActiveRecordings.add(new LanDeviceEntity(3));
        deviceWithActiveRecordings.add(new LanDeviceEntity(5));

        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserIdWithActiveEvents(1)).andReturn(deviceWithActiveRecordings);
        // replay
        replayAll();
        // operation
        Map<Integer, Boolean> expectedResponse = new HashMap<Integer, Boolean>();
        // The expected map has an entry for every device found, true only for ids also in the
        // active list: 1, 3 and 5 true, 2 and 4 false.
        expectedResponse.put(1, true);
        expectedResponse.put(2, false);
        expectedResponse.put(3, true);
        expectedResponse.put(4, false);
        expectedResponse.put(5, true);
        Map<Integer, Boolean> response = eventService.getRecordingStatus();
        // verification
        Assert.assertEquals(expectedResponse, response);
        verifyAll();
    }

    /**
     * Tests {@link EventServiceImpl#getRecordingStatus()} method for failure list devices from DB.
     *
     * @throws InvalidSessionException if the session is invalid
     */
    @Test
    public void testGetRecordingStatusFailureListDevices() throws InvalidSessionException {

        // expectations
        authUtils.ensureLoggedIn();

        // No second user id read or active-events query is recorded, so after a null device list
        // the call must stop there.
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(null);
        // replay
        replayAll();
        // operation
        Map<Integer, Boolean> expectedResponse = new HashMap<Integer, Boolean>();
        // A null device list must give an empty map rather than null or an exception.
        Map<Integer, Boolean> response = eventService.getRecordingStatus();
        // verification
        Assert.assertEquals(expectedResponse, response);
        verifyAll();
    }

    /**
     * Tests {@link EventServiceImpl#getRecordingStatus()} method for failure list devices
     * with active recordings from DB.
     *
     * @throws InvalidSessionException if the session is invalid
     */
    @Test
    public void testGetRecordingStatusFailureListDevicesWithActiveRecordings() throws InvalidSessionException {

        // expectations
        authUtils.ensureLoggedIn();

        List<LanDeviceEntity> foundDevices = new ArrayList<LanDeviceEntity>();
        foundDevices.add(new LanDeviceEntity(1));
        foundDevices.add(new LanDeviceEntity(2));
        foundDevices.add(new LanDeviceEntity(3));
        foundDevices.add(new LanDeviceEntity(4));
        foundDevices.add(new LanDeviceEntity(5));

        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(foundDevices);

        expect(authUtils.getCurrentUserId()).andReturn(1);
        // A null active-events list must still produce a result.
        expect(lanDeviceDAO.findLanDevicesByUserIdWithActiveEvents(1)).andReturn(null);
        // replay
        replayAll();
        // operation
        Map<Integer, Boolean> expectedResponse = new HashMap<Integer, Boolean>();
        // Every found id still appears as a key, each mapped to false.
        expectedResponse.put(1, false);
        expectedResponse.put(2, false);
        expectedResponse.put(3, false);
        expectedResponse.put(4, false);
        expectedResponse.put(5, false);
        Map<Integer, Boolean> response = eventService.getRecordingStatus();
        // verification
        Assert.assertEquals(expectedResponse, response);
        verifyAll();
    }

    /**
     * Prepares tested start and stop for overlap term.
     *
     * @param params params to populate
     */
    private void prepareOverlapTerm(List<LanDeviceParamEntity> params) {
        // Uses the real clock, not the system-support mock, so the window follows the machine's
        // current hour.
        GregorianCalendar currentDate = new GregorianCalendar();
        // Year 0, month 0 and day 0 only fill the constructor; the lenient calendar normalises
        // them and only HH:mm is kept. At 14:37 the window is 14:00 to 15:00, and at hour 23 the
        // end hour 24 rolls over to 00:00.
        GregorianCalendar startTime = new GregorianCalendar(0, 0, 0, currentDate.get(Calendar.HOUR_OF_DAY), 0);
        GregorianCalendar endTime = new GregorianCalendar(0, 0, 0, startTime.get(Calendar.HOUR_OF_DAY) + 1, 0);
        params.add(prepareLanDeviceParamEntity(9, "no_alarm_start_time_1", convertDateToText(startTime.getTime(), "HH:mm"), ""));
        params.add(prepareLanDeviceParamEntity(10, "no_alarm_end_time_1", convertDateToText(endTime.getTime(), "HH:mm"), ""));
        params.add(prepareLanDeviceParamEntity(11, "no_alarm_weekdays_1", prepareClashWeekdays(), ""));
    }

    /**
     * Prepares tested start and stop for not overlap (before term).
     *
     * @param params params to populate
     */
    private void prepareNotOverlapBeforeTerm(List<LanDeviceParamEntity> params) {
        GregorianCalendar currentDate = new GregorianCalendar();
        // The window ends one minute before now and starts at the top of the previous hour, so at
        // 14:37 it runs from 13:00 to 14:36. The lenient calendar normalises a minute of -1, so at
        // 14:00 the end becomes 13:59.
        GregorianCalendar endTime = new GregorianCalendar(0, 0, 0, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE) - 1);
        GregorianCalendar startTime = new GregorianCalendar(0, 0, 0, currentDate.get(Calendar.HOUR_OF_DAY) - 1, 0);
        params.add(prepareLanDeviceParamEntity(9, "no_alarm_start_time_1", convertDateToText(startTime.getTime(), "HH:mm"), ""));
        params.add(prepareLanDeviceParamEntity(10, "no_alarm_end_time_1", convertDateToText(endTime.getTime(), "HH:mm"), ""));
        // The weekday mask leaves out today, which is a second reason the window does not cover
        // the present.
        params.add(prepareLanDeviceParamEntity(11, "no_alarm_weekdays_1", prepareNotClashWeekdays(), ""));
    }

    /**
     * Prepares tested start and stop for not overlap (after term).
     *
     * @param params params to populate
     */
    private void prepareNotOverlapAfterTerm(List<LanDeviceParamEntity> params) {
        GregorianCalendar currentDate = new GregorianCalendar();
        // The window starts one minute after now and ends at the top of the next hour, so at 14:37
        // it runs from 14:38 to 15:00. At minute 59 the start minute 60 rolls into the next hour.
        GregorianCalendar startTime = new GregorianCalendar(0, 0, 0, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE) + 1);
        GregorianCalendar endTime = new GregorianCalendar(0, 0, 0, currentDate.get(Calendar.HOUR_OF_DAY) + 1, 0);
        params.add(prepareLanDeviceParamEntity(9, "no_alarm_start_time_1", convertDateToText(startTime.getTime(), "HH:mm"), ""));
        params.add(prepareLanDeviceParamEntity(10, "no_alarm_end_time_1", convertDateToText(endTime.getTime(), "HH:mm"), ""));
        params.add(prepareLanDeviceParamEntity(11, "no_alarm_weekdays_1", prepareNotClashWeekdays(), ""));
    }

    /**
     * Prepares tested weekdays for clash with current weekday.
     *
     * @return Weekdays schedule.
     */
    private String prepareClashWeekdays() {
        GregorianCalendar currentDate = new GregorianCalendar();
        // The seven-digit mask is indexed with Monday as 0 and Sunday as 6, whereas Calendar
        // numbers Sunday as 1, hence the switch. On a Wednesday the result is 0010000.
        int[] weekdays = new int[7];
        int currentDay = currentDate.get(Calendar.DAY_OF_WEEK);
        switch (currentDay) {
            case Calendar.SUNDAY:
                weekdays[6] = 1;
                break;
            case Calendar.MONDAY:
                weekdays[0] = 1;
                break;
            case Calendar.TUESDAY:
                weekdays[1] = 1;
                break;
            case Calendar.WEDNESDAY:
                weekdays[2] = 1;
                break;
            case Calendar.THURSDAY:
                weekdays[3] = 1;
                break;
            case Calendar.FRIDAY:
                weekdays[4] = 1;
                break;
            case Calendar.SATURDAY:
                weekdays[5] = 1;
                break;
        }
        // Digits are joined without separators, giving exactly seven characters.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < weekdays.length; i++) {
            text.append(weekdays[i]);
        }
        return text.toString();
    }

    /**
     * Prepares tested weekdays not for clash with current weekday.
     *
     * @return Weekdays schedule.
     */
    private String prepareNotClashWeekdays() {
        GregorianCalendar currentDate = new GregorianCalendar();
        // Inverse of prepareClashWeekdays: every day is set except today, for example 1101111 on a
        // Wednesday.
        int[] weekdays = new int[]{1, 1, 1, 1, 1, 1, 1};
        int currentDay = currentDate.get(Calendar.DAY_OF_WEEK);
        switch (currentDay) {
            case Calendar.SUNDAY:
                weekdays[6] = 0;
                break;
            case Calendar.MONDAY:
                weekdays[0] = 0;
                break;
            case Calendar.TUESDAY:
                weekdays[1] = 0;
                break;
            case Calendar.WEDNESDAY:
                weekdays[2] = 0;
                break;
            case Calendar.THURSDAY:
                weekdays[3] = 0;
                break;
            case Calendar.FRIDAY:
                weekdays[4] = 0;
                break;
            case Calendar.SATURDAY:
                weekdays[5] = 0;
                break;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < weekdays.length; i++) {
            text.append(weekdays[i]);
        }
        return text.toString();
    }

    /**
     * Converts date to its text form.
     *
     * @param date date to convert
     * @param pattern date text pattern
     * @return Converted date if date and pattern are not null (and pattern length is not zero) - if anything is null, null is returned
     */
    private String convertDateToText(Date date, String pattern) {
        // A null date, a null pattern or an empty pattern yields null instead of a formatted
        // string.
        if (date != null && pattern != null && pattern.length() != 0) {
            // SimpleDateFormat uses the default time zone, the same zone as the default
            // GregorianCalendar instances the helpers build.
            DateFormat formatter = new SimpleDateFormat(pattern);
            return formatter.format(date);
        } else {
            return null;
        }
    }

	/*
	 * Unit tests that drive EventServiceImpl's stopVideoRecording and createSnapshotEvent through each
	 * of their outcomes, using PowerMock with EasyMock in place of the DAOs, services, static helpers
	 * and constructors those methods touch. Every test follows the same record, replay and verify
	 * cycle: it records the exact calls the service is expected to make, switches all mocks to replay,
	 * runs the method once, then checks that every recorded call happened. Together the tests fix the
	 * order of the checks: token first, then the device lookup, the deleted flag and the device class,
	 * and only then connection, event and file work. Each test stops recording at the first check
	 * meant to fail, so a call the service makes beyond that point breaks the test.
	 */

	/**
	 * Static methods of Utils, FileUtils and StringUtils can only be mocked if those classes are
	 * prepared here, and EventServiceImpl must be prepared because the constructor calls expectNew
	 * intercepts are made inside it.
	 */

	// The service under test; its collaborators are the five fields below, which the recorded
	// expectations are set on.

	// A token that is not blank, a live camera, a connected gateway device and an active event
	// should lead to a stop request being stored and passed on, with no exception.
	@Test
	public void testStopVideoRecordingSuccessfully() {
		// isBlank is recorded rather than run, so the test controls the token check directly
		// instead of relying on the token text.
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		// A device that is present but flagged deleted must fail as not found, so the success path
		// needs false here.
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Only the exact class "camera" lets the stop go ahead; any other value ends in
		// UNSUPPORTED_OPERATION, as the later test with "not-a-camera" shows.
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		// The MAC from the database entity is the key used to look up the live gateway connection;
		// a null result means DEVICE_DISCONNECTED.
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		EventEntity activeEvent = (EventEntity) createMock(EventEntity.class);
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		// The active event is found by the numeric device id (123 here), not by the token or the
		// MAC.
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(activeEvent);

		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		// Recording this void call makes the test expect the stop-request time to be set from
		// systemSupport's current date before the event is saved.
		activeEvent.setDateStopRequested(now);
		expect(eventDAO.updateEvent(activeEvent)).andReturn(activeEvent);
    
		Integer eventId = 234;
		expect(activeEvent.getEventId()).andReturn(eventId);
		expect(activeEvent.getDateStopRequested()).andReturn(now);
		// After a save that returns non-null, the recorder is told the event id (234) and the
		// stored stop time read back from the event, so it can act on the stop.
		videoRecorderService.updateRequestedStopTime(eventId, now);
		
		// Calls made after this point are checked against the recording; any call that was not
		// recorded fails the test at once.
		replayAll();
		
		// Stays null unless the service throws StopVideoRecordingException; any other exception
		// escapes and fails the test.
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		// Fails if any recorded call, including the void calls and the static isBlank, did not
		// happen.
		verifyAll();
		
		// A null code means no StopVideoRecordingException was thrown.
		Assert.assertEquals(null, error);
	}
	
	// Same path as the success test, but the DAO fails to save the updated event.
	@Test
	public void testStopVideoRecordingFailedToUpdateEvent() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		EventEntity activeEvent = (EventEntity) createMock(EventEntity.class);
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(activeEvent);

		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		activeEvent.setDateStopRequested(now);
		// A null from updateEvent is the failure signal that turns into ErrorCode.ERROR.
		expect(eventDAO.updateEvent(activeEvent)).andReturn(null);
    
		Integer eventId = 234;
		// Only getEventId is recorded after the failed save, so the recorder must not be told
		// about the stop and getDateStopRequested must not be called.
		expect(activeEvent.getEventId()).andReturn(eventId);
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.ERROR, error);
	}
	
	// Everything up to the lookup of the active event succeeds, but the device has nothing
	// running.
	@Test
	public void testStopVideoRecordingNoActiveRecording() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		// No active event means no date is read and nothing is saved, since none of those calls
		// are recorded.
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(null);
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.NO_ACTIVE_RECORDING, error);
	}
	
	// The camera passes every database check, but the gateway has no live connection for its MAC.
	@Test
	public void testStopVideoRecordingDeviceNotConnected() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
    
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		// The run must end here: no active-event lookup and no DAO update may follow a missing
		// connection.
		expect(connectionService.findById(mac)).andReturn(null);
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.DEVICE_DISCONNECTED,
				error);
	}
	
	// The device exists and is not deleted, but its class is not a camera.
	@Test
	public void testStopVideoRecordingUnsupportedOperation() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Any value other than "camera" is rejected before getMac is read, so no connection lookup
		// is recorded.
		expect(ddEntity.getClassDevice()).andReturn("not-a-camera");
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.UNSUPPORTED_OPERATION, error);
	}
	
	// A deleted device gets the same code as a device that does not exist.
	@Test
	public void testStopVideoRecordingDeviceDeleted() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		// With the flag set to true, getDeviceDesc must not be called; the stop is refused before
		// the device class is read.
		expect(lanDevice.getDeleted()).andReturn(true);    
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.DEVICE_NOT_FOUND, error);
	}
	
	// The token is accepted but matches no device row.
	@Test
	public void testStopVideoRecordingDeviceNotExistsInDatabaseAtAll() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		// A null device must be caught before any getter on it is called.
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(null);
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// The token check comes first; a blank token means the DAO is never queried.
	@Test
	public void testStopVideoRecordingDeviceNoToken() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		// The token text is non-empty, but the recorded isBlank result of true is what the service
		// acts on.
		expect(StringUtils.isBlank(token)).andReturn(true);

		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.NO_TOKEN, error);
	}
	
	// A valid token, a live camera and a non-null snapshot should store a MANUAL event, write the
	// bytes to a file named after the event, and upload that file.
	@Test
	public void testCreateSnapshotEventSuccessfully() throws Exception {
		// FileUtils and Utils are mocked here, but StringUtils is not, so the token check in
		// createSnapshotEvent runs the real isBlank on the token.
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		// The byte values do not matter; only the array and its length of 3 reach the service's
		// calls.
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
		
		EventEntity event = (EventEntity) createMock(EventEntity.class);
		// Makes the service's own new EventEntity() return this mock, so the setter calls made on
		// it can be checked.
		expectNew(EventEntity.class).andReturn(event);
		
		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		event.setDateEvent(now);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);
		event.setLanDevice(lanDevice);
		// The stored image size is the snapshot array's length, 3 in these tests.
		event.setImageFileSize(snapshot.length);
		
		EventEntity eventGotFromBase = (EventEntity) createMock(EventEntity.class);
		// The event returned by the DAO, not the one that was built, supplies the date and the id
		// used for the file name.
		expect(eventDAO.createEvent(event)).andReturn(eventGotFromBase);
		expect(eventGotFromBase.getDateEvent()).andReturn(now);
		// The file name's date part comes from formatting the stored event date with the pattern
		// yyyyMMddHHmmss.
		expect(Utils.formatDate(now, "yyyyMMddHHmmss")).andReturn("timeOfEvent");
		expect(eventGotFromBase.getEventId()).andReturn(123);
		
		File file = (File) createMock(File.class);
		// Built from the parts above: "/events/" + "timeOfEvent" + "_" + 123 + ".jpg", so the
		// directory, separator and extension must match this string exactly for expectNew to
		// match.
		String filepath = "/events/timeOfEvent_123.jpg";
		expectNew(File.class, filepath).andReturn(file);
		// Recording this void static call checks that the snapshot bytes are written to the file
		// object created from the path above.
		FileUtils.writeByteArrayToFile(file, snapshot);
		
		EventsFilesController filesController = (EventsFilesController) createMock(EventsFilesController.class);
		expect(videoRecorderService.getEventsFilesController()).andReturn(filesController);
		// The upload takes the path string, not the File object, and is reached through the files
		// controller held by the video recorder service.
		filesController.uploadFile(filepath);
		
		replayAll();
		
		// Stays null unless CreateSnapshotEventException is thrown; a checked exception from file
		// writing is covered by the method's throws clause.
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(null, error);
	}

	// All checks pass but the DAO fails to create the event.
	@Test
	public void testCreateSnapshotEventFailedToStoreEvent() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
		
		EventEntity event = (EventEntity) createMock(EventEntity.class);
		expectNew(EventEntity.class).andReturn(event);
		
		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		event.setDateEvent(now);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);
		event.setLanDevice(lanDevice);
		event.setImageFileSize(snapshot.length);
		
		EventEntity eventGotFromBase = null;
		// A null from createEvent must stop the service before it formats a date, builds a file or
		// uploads anything.
		expect(eventDAO.createEvent(event)).andReturn(eventGotFromBase);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.ERROR, error);
	}
		
	// A device that is not a camera cannot take snapshots.
	@Test
	public void testCreateSnapshotEventUnsupportedOperation() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Any class other than "camera" causes a rejection before a new EventEntity is built or
		// the date is read.
		expect(ddEntity.getClassDevice()).andReturn("no-camera");
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.UNSUPPORTED_OPERATION, error);
	}

	// A deleted device fails as not found, the same as a missing one.
	@Test
	public void testCreateSnapshotEventDeviceDeleted() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		// With the flag set to true, getDeviceDesc must not be called.
		expect(lanDevice.getDeleted()).andReturn(true);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// No device matches the token.
	@Test
	public void testCreateSnapshotEventNotFoundDevice() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = null;
		// A null device must be caught before any getter on it is called.
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// A null snapshot is rejected before any DAO call, even though the token is set.
	@Test
	public void testCreateSnapshotEventNoSnapshot() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = null;
		
		// No calls are recorded, so the snapshot check must run before the device lookup.
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.NO_SNAPSHOT, error);
	}

	// A null token is rejected before any DAO call, even though a snapshot is supplied.
	@Test
	public void testCreateSnapshotEventNoToken() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		// StringUtils is not mocked in this test, so the real null handling of the token check is
		// what produces NO_TOKEN.
		String token = null;
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.NO_TOKEN, error);
	}
}
