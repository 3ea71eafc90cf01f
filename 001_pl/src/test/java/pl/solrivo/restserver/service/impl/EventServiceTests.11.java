/*
 * Unit tests drive EventServiceImpl.processEvent for a device that already has an active event,
 * with every collaborator played by an EasyMock/PowerMock mock. Each test first records the calls
 * it expects. A named transaction is started and the device is loaded with a pessimistic read lock
 * and again by id. The clock and the event-duration parameter are then read, and the active event
 * is fetched and updated with a recomputed stop time. A successful update must be followed by a
 * commit and a push of the new stop time to the video recorder, a failed one by a rollback only;
 * verifyAll then fails the test if any recorded call did not happen.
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
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * PrepareForTest lets PowerMock instrument the listed classes, so static or final members of
 * Utils, FileUtils, StringUtils and the service class can be mocked under PowerMockRunner.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests
{

	// Object under test; each test invokes processEvent once, and the expectations on the fields
	// below describe the calls it must make.
	private EventServiceImpl eventService;
	// Device lookups, recorded both with a lock and without; both return the same prepared entity.
	private LanDeviceDAO lanDeviceDAO;
	// Source of the active event and target of the update; what updateEvent returns decides
	// between the commit and rollback paths in these tests.
	private EventDAO eventDAO;
	// Receives the recomputed stop time only on the success path; its void call is recorded by
	// invoking it before replay.
	private VideoRecorderServiceImpl videoRecorderService;
	// Test clock: currentTimeMillis always yields 0 and getCurrentDate the fixed currentDate, with
	// call counts that must match exactly.
	private SystemSupport systemSupport;
	// Transaction start, commit and rollback; the status returned by startTransaction must be the
	// one later passed to commit or rollback.
	private TransactionUtility transactionUtility;
	// Supplies the maximum event duration; repeated expectations for the same code are consumed in
	// recording order.
	private ParameterService parameterService;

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
}
