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
package pl.solrivo.restserver.service.impl;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceParamEntity;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareUserEntity;
import static pl.solrivo.restserver.test.rest.Utils.adjustDate;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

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
import org.junit.Assert;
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
import pl.solrivo.restserver.service.EmailNotificationService.EmailCode;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.EventServiceImpl.EventTrigger;
import pl.solrivo.restserver.util.Utils;

/**
 * Tests of the event service: motion event processing and recording status query.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class})
public class EventServiceTests {

    /** tested service */
    private EventServiceImpl eventService;
    /** mocked LAN device DAO */
    private LanDeviceDAO lanDeviceDAO;
    /** mocked event DAO */
    private EventDAO eventDAO;
    /** mocked authentication utils */
    private AuthenticationUtils authUtils;
    /** mocked video recorder service */
    private VideoRecorderServiceImpl videoRecorderService;
    /** mocked system support */
    private SystemSupport systemSupport;
    /** mocked e-mail notification service */
    private EmailNotificationService emailNotificationService;
    /** mocked transaction utility */
    private TransactionUtility transactionUtility;
    /** mocked parameter service */
    private ParameterService parameterService;
    /** mocked events files controller */
    private EventsFilesController eventsFilesController;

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

}
