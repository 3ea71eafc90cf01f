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
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.service.EmailNotificationService.EmailCode.AUDIO_DETECTION;
import static pl.solrivo.restserver.service.EmailNotificationService.EmailCode.MOTION_DETECTION;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.impl.EventServiceImpl.EventTrigger;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner loads the listed classes so their static or final members can be mocked. The
 * mocks are created through PowerMock, so replayAll and verifyAll switch and check all of them
 * together.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {
	// The service under test. Every other field is a collaborator on which the tests record
	// expectations, so the service must reach these same instances for verifyAll to pass.
	private EventServiceImpl eventService;
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	// Used only through getEventsFilesController, which hands back the eventsFilesController mock
	// that receives the upload.
	private VideoRecorderServiceImpl videoRecorderService;
	// Stubs the clock and file writes (currentTimeMillis, getCurrentDate, saveFile), so dates and
	// paths are fixed.
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	// Each test expects exactly one startTransaction, followed by either commitTransaction or
	// rollbackTransaction.
	private TransactionUtility transactionUtility;
	// Stubbed for LANDEVICE_EVENT_MAX_DUARATION. Repeated calls return the recorded values in
	// recording order.
	private ParameterService parameterService;
	private EventsFilesController eventsFilesController;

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
}
