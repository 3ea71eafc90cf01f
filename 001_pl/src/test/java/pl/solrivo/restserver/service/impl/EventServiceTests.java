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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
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
  

}
