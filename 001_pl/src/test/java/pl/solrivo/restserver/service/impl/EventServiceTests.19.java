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
 * Tests of event processing for motion triggers, covering alarm limit handling
 * and the related device, parameter and transaction interactions.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {
	// Service under test. The tests write to its lastAlarmDates map directly, keyed by device id,
	// to set the time of the previous alarm before each call.
	private EventServiceImpl eventService;
	
	// Collaborators of the service, used only through recorded EasyMock expectations.
	// PowerMock.replayAll switches them to replay, and verifyAll fails the test if a recorded call
	// did not happen.
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private EventNotificationDAO eventNotificationDAO;
	private VideoRecorderServiceImpl videoRecorderService;
	private SystemSupport systemSupport;
	private TransactionUtility transactionUtility;
	private ParameterService parameterService;
	private EventsFilesController eventsFilesController;
	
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

}
