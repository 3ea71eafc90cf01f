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
 * PowerMockRunner with PrepareForTest instruments the listed classes so that their static or final
 * members can be mocked; PowerMock.replayAll and verifyAll act on every mock created through
 * PowerMock.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = { EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {

		// Service under test; the throttling tests write its lastEventDates and lastAlarmDates
		// maps directly to seed per-device history keyed by lan device id 1.
		private EventServiceImpl eventService;
		
		// Collaborators of the service; every call the service makes on them in a test must be
		// recorded as an expectation before PowerMock.replayAll, or the run fails.
		private LanDeviceDAO lanDeviceDAO;
		private EventDAO eventDAO;
		// Only getEventsFilesController is expected on this one, and only in the audio test, where
		// it hands back eventsFilesController for the snapshot upload.
		private VideoRecorderServiceImpl videoRecorderService;
		private SystemSupport systemSupport;
		private EmailNotificationService emailNotificationService;
		private TransactionUtility transactionUtility;
		private ParameterService parameterService;
		
		// Receives the uploadFile call for the saved snapshot path; calling it before replay
		// records a void expectation rather than running anything.
		private EventsFilesController eventsFilesController;

		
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

		
	}
