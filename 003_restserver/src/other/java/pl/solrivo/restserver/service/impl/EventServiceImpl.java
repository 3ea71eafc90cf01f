/*
 * Stores and serves camera events for the logged-in user: it lists, converts and soft-deletes
 * events, accepts alarm reports from devices, and starts, prolongs and stops recordings. An
 * incoming alarm first passes processEvent's checks in a fixed order: throttles, expiry, product
 * features, detection switches, the hourly limit and the no-alarm schedule. Then manageEvent
 * decides, inside its own transaction, whether to create a new event, prolong the active one or do
 * nothing. processEvent acts on that decision by handling uploaded clips and driving
 * videoRecorderService. Media files are named from the event date and id under snapshotsPath and
 * uploaded through the recorder's files controller. Three in-memory maps keyed by lan device id
 * hold the throttle and alarm-limit state that all calls share.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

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
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;
import pl.solrivo.restserver.service.AndroidNotificationService;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.util.Utils;

/**
 * A singleton Spring bean, so the throttle and alarm-limit maps declared below are instance state
 * shared by every request that reaches this service.
 */
@Service
public class EventServiceImpl implements EventService {


	/**
	 * Orders dates by calendar day only, in the JVM default time zone. For example, 10:00 and
	 * 23:30 on the same day compare as 0, which lets isLanDeviceValid treat a device as valid for
	 * the whole of its validTo day.
	 */
	class DateWithoutTimeComparator implements Comparator<Date> {

		/**
		 * returns > 0 if date1 is after date2, 0 it they are equals (without
		 * time) < 0 otherwise
		 */
		@Override
		public int compare(Date date1, Date date2) {
			return truncateTime(date1).compareTo(truncateTime(date2));
		}

		/**
		 * Returns a new Date at 00:00:00.000 of the given date's day; the Date passed in is not
		 * modified, because only the Calendar copy is changed.
		 */
		private Date truncateTime(Date date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			return calendar.getTime();
		}
	}

	/**
	 * The code compares getEventtrigger() with these constants' name() strings, so the constant
	 * names themselves are the values being matched.
	 */
	public enum EventTrigger {
		MANUAL, MOTION, AUDIO
	}
	
	/**
	 * Kinds of event a token-authenticated client can ask createEvent for; getEventType matches
	 * them against request text ignoring case.
	 */
	public enum EventType {
		SNAPSHOT, VIDEO
	}
	
	/**
	 * Sorts ascending by dateEvent; used to put merged lists of own and shared events back into
	 * date order.
	 */
	private class EventsByDateComparator implements Comparator<EventEntity> {
		/**
		 * Compare events by dateEvent field
		 */
		@Override
		public int compare(EventEntity o1, EventEntity o2) {
			return o1.getDateEvent().compareTo(o2.getDateEvent());
		}
	}

	/**
	 * Results of manageEvent. Callers start the recorder only on START_RECORDING, and push a new
	 * stop time to it only on PROLONG_RECORDING.
	 */
	private enum ManageEventStatus {
		START_RECORDING, PROLONG_RECORDING, NOTHING, ERROR
	};
	

	/**
	 * Parsed from processEvent's mediaType text ignoring case. Only VIDEO combined with
	 * record_video ON makes a live alarm start recording.
	 */
	private enum MediaType {
		SNAPSHOT, VIDEO
	}

	/**
	 * Bounds passed straight to eventDAO.findEvents. The no-argument constructor leaves both null,
	 * the same null bounds getEvents() passes when no date filter applies.
	 */
	private class DateRange {

		private Date startRage;
		private Date endRange;

		public DateRange() {
		}

		public DateRange(Date startRage, Date endRange) {
			this.startRage = startRage;
			this.endRange = endRange;
		}

		public Date getStartRage() {
			return startRage;
		}

		public Date getEndRange() {
			return endRange;
		}
	}

	/**
	 * One weekly window in which alarms are dropped. getNoAlarmPeriods builds it from a triple of
	 * parameters: no_alarm_start_time_X, no_alarm_end_time_X and no_alarm_weekdays_X.
	 */
	private class NoAlarmPeriod {
		private Date startTime;
		private Date endTime;
		private List<Integer> weekdays;

		/**
		 * Times are parsed with the HH:mm pattern, which gives a Date on 1 January 1970 in the
		 * default time zone, or null when the text does not parse. isAlarmOutOfPeriod moves the
		 * current time onto that same day before comparing.
		 */
		public NoAlarmPeriod(String startTime, String endTime, String weekdays) {
			this.startTime = convertTextToDate(startTime, "HH:mm");
			this.endTime = convertTextToDate(endTime, "HH:mm");
			this.weekdays = prepareWeekdays(weekdays);
		}

		/**
		 * Elements 1 to 7 of the split text are read in order as Monday to Sunday, and a day is
		 * included only when its element equals "1". The result holds Calendar DAY_OF_WEEK
		 * constants, so it can be matched directly against Calendar.get(DAY_OF_WEEK).
		 */
		private List<Integer> prepareWeekdays(String weekdays) {
			List<Integer> result = new ArrayList<Integer>();
			String[] s = (" " + weekdays).split(""); // seven digits, Monday first; element 0 is the pad
			if (s[1].equals("1"))
				result.add(GregorianCalendar.MONDAY);
			if (s[2].equals("1"))
				result.add(GregorianCalendar.TUESDAY);
			if (s[3].equals("1"))
				result.add(GregorianCalendar.WEDNESDAY);
			if (s[4].equals("1"))
				result.add(GregorianCalendar.THURSDAY);
			if (s[5].equals("1"))
				result.add(GregorianCalendar.FRIDAY);
			if (s[6].equals("1"))
				result.add(GregorianCalendar.SATURDAY);
			if (s[7].equals("1"))
				result.add(GregorianCalendar.SUNDAY);
			return result;
		}
	}

	/**
	 * Pair returned by manageEvent. The event is null in three cases: a MANUAL order during a
	 * MOTION or AUDIO event, the fall-through case at the end of manageEvent, and a failed insert.
	 * In every other case it holds the created or prolonged event.
	 */
	private class ManageEventResult {
		private EventEntity event;
		private ManageEventStatus status;

		private ManageEventResult(EventEntity event, ManageEventStatus status) {
			this.event = event;
			this.status = status;
		}
	}

	private static Logger log = Logger.getLogger(EventServiceImpl.class);

	// ------------------------------ FIELDS ------------------------------

	private SystemSupport systemSupport;

	private EventDAO eventDAO;
	private AuthenticationUtils authUtils;
	/**
	 * Directory prefix for every event file, defaulting to ./events. It is joined to file names by
	 * plain string concatenation, except in createSnapshotEvent, which adds a slash when one is
	 * missing.
	 */
	private String snapshotsPath;
	private EmailNotificationService emailNotificationService;
	private EventNotificationDAO eventNotificationDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private PushNotificationGate apnsNotificationGate;
	/**
	 * Concrete recorder used to start, stop and retime recordings. Through
	 * getEventsFilesController it also checks for and uploads event files.
	 */
	private VideoRecorderServiceImpl videoRecorderService;
	/**
	 * Used only by manageEvent, which opens, commits and rolls back a programmatic transaction
	 * around its event changes.
	 */
	private TransactionUtility transactionUtility;
	private AndroidNotificationService androidNotificationService;
	private VideoPostprocessingService videoPostprocessingService;
	private ParameterService parameterService;
	private LanDeviceService lanDeviceService;
	private GatewayDeviceConnectionService connectionService;

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setEmailNotificationService(
			EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	/**
	 * The property placeholder falls back to ./events when lanDevice.snapshotsPath is not
	 * configured.
	 */
	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(
			EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	/**
	 * The qualifier selects the bean named apnsNotificationGateImpl among the PushNotificationGate
	 * implementations; sendIphoneNotifications sends every APNS payload through it.
	 */
	@Autowired
	@Required
	@Qualifier(value = "apnsNotificationGateImpl")
	public void setApnsNotificationGate(PushNotificationGate apnsNotificationGate) {
		this.apnsNotificationGate = apnsNotificationGate;
	}

	@Autowired
	@Required
	public void setVideoRecorderService(
			VideoRecorderServiceImpl videoRecorderService) {
		this.videoRecorderService = videoRecorderService;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setTransactionUtility(TransactionUtility transactionUtility) {
		this.transactionUtility = transactionUtility;
	}

	@Autowired
	@Required
	public void setAndroidNotificationService(
			AndroidNotificationService androidNotificationService) {
		this.androidNotificationService = androidNotificationService;
	}
	
	@Autowired
	@Required
	public void setVideoPostprocessingService(
			VideoPostprocessingService videoPostprocessingService) {
		this.videoPostprocessingService = videoPostprocessingService;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}
	
	@Autowired
	@Required
	public void setConnectionService(GatewayDeviceConnectionService connectionService) {
		this.connectionService = connectionService;
	}

	// --------------------- Interface EventService ---------------------

	/**
	 * Method return events of this cameras which belong to current user or
	 * are shared with him.
	 */
	@Override
	public List<Event> getEvents() throws InvalidSessionException {
		log.debug("start getEvents()");

		// Login is checked first. The same current user id then drives both the own-event query
		// and the shared-device query.
		authUtils.ensureLoggedIn();
		List<EventEntity> eventEntities = eventDAO
				.findEventsByUserId(authUtils.getCurrentUserId());
		
		log.trace("Found own events: " + eventEntities);

		// Only devices of class camera that are shared with the user are read. Each one's events
		// are fetched under its owner's user id with no date bounds and appended to the list the
		// DAO returned, so that list must be mutable.
		List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), "camera");
		log.trace("Found shared events: " + eventEntities);
		for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
			List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(),  lanDeviceEntity.getLanDeviceId(), null, null);
			if (foundEvents != null)
				eventEntities.addAll(foundEvents);
		}
		// Merging own and shared lists breaks date order, so the combined list is sorted ascending
		// by dateEvent before it is converted without file checks.
		eventEntities = sortEventsByDate(eventEntities);

		return convertToDTOs(eventEntities);
	}

	/**
	 * Method returns events of this cameraId which belong to current user. The
	 * date range is: all he past (period = any), one day before current date
	 * and ends in current date (period = day), week before current date and
	 * ends in current date (period = week), month before current date and ends
	 * in current date (period = month)
	 */
	@Override
	@Transactional
	public List<Event> getEvents(String cameraId, String period)
			throws InvalidSessionException {
		log.debug("start getEvents(cameraId=" + cameraId + ", period=" + period
				+ ")");

		Integer lanDeviceId = null;
		Integer userId = authUtils.getCurrentUserId();
		// A null camera id or "0" means all cameras: lanDeviceId stays null and userId stays the
		// current user. Any other value must parse as an integer; otherwise Integer.parseInt
		// throws NumberFormatException.
		if (cameraId != null && !cameraId.trim().equals("0")) {
			lanDeviceId = Integer.parseInt(cameraId);
			// Access is checked through lanDeviceService, and an unknown or inaccessible camera
			// yields an empty list. An accessible shared camera is queried under its owner's id,
			// so the owner's events for that camera are found.
			LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
			if (lanDevice == null) {
				return convertToDTOs(new ArrayList<EventEntity>(), false);
			}
			userId = lanDevice.getUser().getId();
		} 
		
		// The date bounds are computed once and reused for the own query and every shared query,
		// so all parts of the result share one time window.
		DateRange dateRange = prepareDateRange(period);
		if (dateRange == null) {
			return convertToDTOs(new ArrayList<EventEntity>(), false);
		}
		List<EventEntity> eventEntities = eventDAO.findEvents(userId,  lanDeviceId, dateRange.getStartRage(), dateRange.getEndRange());

		// Shared cameras are added only in the all-cameras case; a request for a single camera is
		// already covered by the owner-id query above.
		if (lanDeviceId == null) {
			List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, "camera");
			for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
				List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(),  lanDeviceEntity.getLanDeviceId(), dateRange.getStartRage(), dateRange.getEndRange());
				if (foundEvents != null)
					eventEntities.addAll(foundEvents);
			}
		}
		eventEntities = sortEventsByDate(eventEntities);

		return convertToDTOs(eventEntities);
	}


	/**
	 * Method returns events of this cameraId which belong to current user. The
	 * date range is: all he past (period = any), one day before current date
	 * and ends in current date (period = day), week before current date and
	 * ends in current date (period = week), month before current date and ends
	 * in current date (period = month).
	 * 
	 * Also checks media files for eventw.
	 * 
	 */
	@Override
	@Transactional
	public List<Event> getEventsWithFileExistanceChecking(String cameraId, String period)
		throws InvalidSessionException {
		log.debug("start getEvents(cameraId=" + cameraId + ", period=" + period
				+ ")");
		
		// Selects events exactly as getEvents(cameraId, period) does. The only difference is the
		// true flag at conversion, which makes each DTO report whether its jpg and mp4 files
		// exist.
		Integer lanDeviceId = null;
		Integer userId = authUtils.getCurrentUserId();
		if (cameraId != null && !cameraId.trim().equals("0")) {
			lanDeviceId = Integer.parseInt(cameraId);
			LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
			if (lanDevice == null) {
				return convertToDTOs(new ArrayList<EventEntity>(), false);
			}
			userId = lanDevice.getUser().getId();
		} 
		
		DateRange dateRange = prepareDateRange(period);
		if (dateRange == null) {
			return convertToDTOs(new ArrayList<EventEntity>(), false);
		}
		List<EventEntity> eventEntities = eventDAO.findEvents(userId,  lanDeviceId, dateRange.getStartRage(), dateRange.getEndRange());

		if (lanDeviceId == null) {
			List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, "camera");
			for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
				List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(),  lanDeviceEntity.getLanDeviceId(), dateRange.getStartRage(), dateRange.getEndRange());
				if (foundEvents != null)
					eventEntities.addAll(foundEvents);
			}
		}
		eventEntities = sortEventsByDate(eventEntities);

		// Passing true costs one file-existence lookup for each event with a non-zero image size,
		// and another for each event with a non-zero video size that is not flagged deleted.
		return convertToDTOs(eventEntities, true);
	}



	/**
	 * Sorts the given list in place and returns the same instance, so the caller's list reference
	 * stays valid.
	 */
	private List<EventEntity> sortEventsByDate(List<EventEntity> eventEntities) {
		Collections.sort(eventEntities, new EventsByDateComparator());
		return eventEntities;
	}

	/**
	 * "day" starts at today's midnight, "week" at midnight seven days back and "month" at midnight
	 * thirty days back; all three end today at 23:59:59.999. A null period or "any" gives null
	 * bounds, meaning no date filter.
	 */
	private DateRange prepareDateRange(String period) {
		log.debug("start prepareDateRange(period=" + period + ")");

		if (period == null || period.equals("any")) {
			return new DateRange();
		} else if (period.equals("day")) {
			return new DateRange(prepareStartRange(0), prepareEndRange());
		} else if (period.equals("week")) {
			return new DateRange(prepareStartRange(-7), prepareEndRange());
		} else if (period.equals("month")) {
			return new DateRange(prepareStartRange(-30), prepareEndRange());
		} else {
			return null;
		}
	}

	/**
	 * Shifts the current moment by dayAddition days, then clears the time of day. For example, -7
	 * called on the 15th at 14:20 gives the 8th at 00:00:00.000 in the default time zone.
	 */
	private Date prepareStartRange(int dayAddition) {
		GregorianCalendar endRange = new GregorianCalendar();
		endRange.add(Calendar.DAY_OF_YEAR, dayAddition);
		endRange.set(Calendar.HOUR_OF_DAY, 0);
		endRange.set(Calendar.MINUTE, 0);
		endRange.set(Calendar.SECOND, 0);
		endRange.set(Calendar.MILLISECOND, 0);
		return endRange.getTime();
	}

	/**
	 * The last millisecond of today, so an event stamped 23:59:59.998 today still falls before it.
	 */
	private Date prepareEndRange() {
		GregorianCalendar startRange = new GregorianCalendar();
		startRange.set(Calendar.HOUR_OF_DAY, 23);
		startRange.set(Calendar.MINUTE, 59);
		startRange.set(Calendar.SECOND, 59);
		startRange.set(Calendar.MILLISECOND, 999);
		return startRange.getTime();
	}

	@Override
	public Event getEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start getEvent(eventId=" + eventId + ")");

		authUtils.ensureLoggedIn();
		EventEntity eventEntity = eventDAO.findEventById(eventId);
		if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) {
			return null;
		}
		// Unlike the list methods, a single event is converted with file-existence checking
		// switched on.
		return convertToDTO(eventEntity, true);
	}
	
	
	/**
	 * An event is visible exactly when the access-verified lookup in lanDeviceService returns its
	 * device. An event without a device passes a null id to that lookup.
	 */
	private boolean canCurrentUserAccessEvent(EventEntity event) throws InvalidSessionException {
		Integer lanDeviceId = event.getLanDevice() != null ? event.getLanDevice().getLanDeviceId() : null;
		LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (lanDevice != null) {
			return true;
		}
		return false;
	}

	/**
	 * Delete event from database. If the given event is during recording, stop recording.
	 */
	@Override
	public RemoveEventResponse removeEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start removeEvent(eventId=" + eventId + ")");

		authUtils.ensureLoggedIn();
		EventEntity eventEntity = eventDAO.findEventById(eventId);
		// A missing event and an inaccessible one get the same FAILED_EVENTNOTFOUND status, so
		// callers cannot tell the two apart.
		if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) {
			return new RemoveEventResponse(
					RemoveEventResponse.RemoveEventStatus.FAILED_EVENTNOTFOUND);
		}
		
		// Any running or requested recording is ended through the recorder service first. The
		// event is then soft-deleted by setting its deleted flag; the row is not removed.
		forceStopRecordingIfRequired(eventEntity);
		
		eventEntity.setDeleted(true);
		// A null from updateEvent is treated as a failed write and reported as ERROR.
		EventEntity updatedEvent = eventDAO.updateEvent(eventEntity);
		if (updatedEvent == null) {
			return new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.ERROR);
		}
		return new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.SUCCESS);
	}
	
	
	/**
	 * Check if the event is during recording.
	 * The event is during recording the recording has been started but not yet stopped.
	 * This method stops the event's recording.
	 */
	private void forceStopRecordingIfRequired(EventEntity eventEntity) {
		// Covers both a recording already running (dateStarted set) and one only requested
		// (dateStartRequested set), as long as dateStopped is still empty; finished recordings are
		// left alone.
		if ((eventEntity.getDateStarted() != null ||
				eventEntity.getDateStartRequested() != null) &&
				eventEntity.getDateStopped() == null) {
			videoRecorderService.forceStopRecordingAndDeleteEvent(eventEntity.getEventId());
		}
	}

	public Event convertToDTO(EventEntity eventEntity, boolean checkFileExistence) {
		Event dto = new Event();

		LanDeviceEntity lanDevice = eventEntity.getLanDevice();
		Integer userId = authUtils.getCurrentUserId();
		
		// The camera name is resolved with getNameForUserId for the viewing user, not taken from
		// the owner's device name.
		dto.setCameraName(lanDevice.getNameForUserId(userId));
		dto.setDateEvent(eventEntity.getDateEvent());
		dto.setDateStarted(eventEntity.getDateStarted());
		dto.setDateStartRequested(eventEntity.getDateStartRequested());
		dto.setDateStopped(eventEntity.getDateStopped());
		dto.setDateStopRequested(eventEntity.getDateStopRequested());
		dto.setDuration(computeDuration(eventEntity));
		dto.setEventId(eventEntity.getEventId());
		dto.setEventTrigger(eventEntity.getEventtrigger().toString());
		dto.setImageFileSize(eventEntity.getImageFileSize());
		dto.setLanDeviceId(eventEntity.getLanDevice().getLanDeviceId());
		dto.setVideoFileSize(eventEntity.getVideoFileSize());
		dto.setDeletedVideo(eventEntity.getDeletedVideo());
		dto.setDeletedVideoDate(eventEntity.getDeletedVideoDate());
		dto.setDeleted(eventEntity.getDeleted());
		
		if (checkFileExistence) {
			// check if image exists
			if (eventEntity.getImageFileSize() == null || eventEntity.getImageFileSize() == 0) {
				dto.setSnapshotExist(Boolean.FALSE);
			} else {
				// Only the bare file name, without snapshotsPath, is passed on to the files
				// controller.
				dto.setSnapshotExist(existFile(prepareEventFileName(eventEntity, "jpg")));
			}
			
			// check if video exists
			if (eventEntity.getVideoFileSize() == null || eventEntity.getVideoFileSize() == 0
					|| eventEntity.getDeletedVideo()) {
				dto.setVideoExist(Boolean.FALSE);
			} else {
				dto.setVideoExist(existFile(prepareEventFileName(eventEntity, "mp4")));
			}
		}
		
		return dto;
	}

	/**
	 * Delegates to the recorder's events files controller; a null or empty name returns false
	 * without any lookup.
	 */
	private boolean existFile(String filename) {
		log.debug("start existFile(filename=" + filename + ")");
		if (filename == null || filename.length() == 0) {
			return false;
		}
		
		return videoRecorderService.getEventsFilesController().fileExists(filename);
	}

	/**
	 * Seconds from the actual start to the requested stop, truncated by integer division; for
	 * example, a start at 10:00:00 and a requested stop at 10:01:30.9 give 90. Events not yet
	 * started, or without a requested stop, report 0.
	 */
	private Integer computeDuration(EventEntity event) {
		if (event != null) {
			if (event.getDateStarted() != null
					&& event.getDateStopRequested() != null) {
				return (int) ((event.getDateStopRequested().getTime() - event
						.getDateStarted().getTime()) / 1000);
			}
		}
		return 0;
	}

	public List<Event> convertToDTOs(List<EventEntity> eventEntities) {
		return convertToDTOs(eventEntities, false);
	}
	
	/**
	 * Never returns null: a null input list yields an empty list. The Boolean flag is unboxed once
	 * per event, so it must not be null when the list has entries.
	 */
	public List<Event> convertToDTOs(List<EventEntity> eventEntities, Boolean fileExistanceChecking) {
		List<Event> events = new ArrayList<Event>();
		if (eventEntities != null) {
			for (EventEntity eventEntity : eventEntities) {
				events.add(convertToDTO(eventEntity, fileExistanceChecking));
			}
			return events;
		} else
			return events;
	}

	/**
	 * Time of the last accepted manual start order for each lan device id, in systemSupport
	 * milliseconds. The concurrent map lets request threads read and write it at the same time.
	 */
	Map<Integer, Long> lastRecordingOrderDates = new ConcurrentHashMap<Integer, Long>();

	/**
	 * Check if last recording order for device has occured less than 500 ms ago.
	 */
	private boolean blockProcessingRecordingOrder(Integer deviceId) {
		log.debug("start blockProcessingRecordingOrder(landeviceId=" + deviceId
				+ ")");

		// Only accepted orders refresh the stored time, so the 500 ms window runs from the last
		// accepted order. With an order accepted at 10,000 ms, one at 10,400 is blocked and one at
		// 10,600 is accepted and stored.
		Long lastRecodingTimestamp = lastRecordingOrderDates.get(deviceId);
		long currentTimestamp = systemSupport.currentTimeMillis();

		log.debug("lastRecodingTimestamp for device with landeviceId="
				+ deviceId + ": " + lastRecodingTimestamp + ".");

		if (lastRecodingTimestamp != null
				&& (currentTimestamp - lastRecodingTimestamp.longValue()) <= 500) {
			return true;
		} else {
			lastRecordingOrderDates.put(deviceId, currentTimestamp);
			return false;
		}
	}

	@Override
	public RecordingControlResponse recordingControl(Integer lanDeviceId,
			boolean isRecording) throws InvalidSessionException {
		log.debug("start recordingControl(lanDeviceId=" + lanDeviceId
				+ ", isRecording=" + isRecording + ")");

		authUtils.ensureLoggedIn();
		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		
		if (device == null) {
			return new RecordingControlResponse(
					RecordingControlResponse.RecordingControlStatus.FAILED_NODEVICEFOUND);
		}
		
		// Devices whose product lacks the VIDEORECORDING feature are refused before any throttling
		// or event handling.
		if (!isProductSupportRecording(device)) {
			log.info("Device with mac address '" + device.getMac()
					+ "' has product without recording support.");
			return new RecordingControlResponse(
					RecordingControlResponse.RecordingControlStatus.FAILED_NOTSUPPORTED);
		}

		Date eventDate;
		ManageEventResult result;

		if (isRecording) {
			// blokuj czestsze niz co 500ms rozkazy rozpoczecia nagrania. Nie blokuj zatrzymania.
			if (blockProcessingRecordingOrder(lanDeviceId)) {
				log.warn("Recording order for device with lanDeviceId="
						+ lanDeviceId + " has been blocked.");
				return new RecordingControlResponse(
						RecordingControlResponse.RecordingControlStatus.SUCCESS);
			}
			
			// Manual recordings are dated by the server clock; dates supplied by devices only
			// enter through processEvent.
			eventDate = systemSupport.getCurrentDate();
			
			// With MANUAL and VIDEO, manageEvent creates a recording event when no event is
			// active. It returns NOTHING when a MOTION, AUDIO or MANUAL event is already active.
			result = manageEvent(device.getLanDeviceId(), EventTrigger.MANUAL,
					null, MediaType.VIDEO, null, eventDate, null);
	
			if (result.status == ManageEventStatus.START_RECORDING) {
				log.info("Starting manual video recording for lan device with landeviceId="
						+ lanDeviceId + ".");
				// The recorder is started only after manageEvent has committed, so the event it
				// receives already carries its generated id.
				startVideoRecording(device, result.event);
				return new RecordingControlResponse(
						RecordingControlResponse.RecordingControlStatus.SUCCESS);
			} else if (result.status == ManageEventStatus.NOTHING) {
				return new RecordingControlResponse(
						RecordingControlResponse.RecordingControlStatus.SUCCESS);
			} else {
				return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.ERROR);
			}
		} else {
			// Stopping is not throttled. Whatever event is active for the device, whatever its
			// trigger, is handed to stopRecording; when none is active the result is
			// FAILED_NORECORDING.
			EventEntity currentEvent = eventDAO.getActiveEvent(device.getLanDeviceId());
			log.info("Stopping manual video recording for lan device with landeviceId="
					+ lanDeviceId + ".");
			return stopRecording(currentEvent);
		}

	};

	/**
	 * Try to manage event by creating new event or prolong last suitable event.
	 * 
	 * @param eventTrigger
	 *            EventTrigger value
	 * @param snapshot
	 *            snapshot, can be null
	 * @param mediaType
	 *            value of MediaType
	 * @param videoDuration
	 *            Duration of video recording
	 * @param eventDate
	 *            date of the event
	 * @return ManageEventStatus.START_RECORDING when a new event is created
	 *         and video should be recorded. ManageEventStatus.PROLONG_RECORDING
	 *         when an active MOTION/AUDIO event was prolonged by a MOTION/AUDIO
	 *         event. ManageEventStatus.NOTHING when an event was created
	 *         without recording or nothing happened (e.g. MANUAL event during
	 *         MOTION/AUDIO event). ManageEventStatus.ERROR during errors.
	 */
	private ManageEventResult manageEvent(Integer lanDeviceId,
			EventTrigger eventTrigger, byte[] snapshot, MediaType mediaType,
			Integer videoDuration, Date eventDate, byte[] videoClip) {

		// Programmatic transaction around the lookups and writes below; every return path either
		// commits it or rolls it back. The second argument is passed through as given.
		TransactionStatus transactionStatus = transactionUtility
				.startTransaction("Manage event transaction", 3);
		try {

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);

		// For MOTION or AUDIO this is the explicit clip duration or the device's
		// video_recording_duration; for MANUAL it is the configured maximum event duration. Only
		// the prolong branch below uses it.
		int timeAddition = prepareTimeAddition(device, eventTrigger,
				videoDuration);
		EventEntity currentEvent = null;
		// An uploaded video clip always becomes a separate event: the active-event lookup is
		// skipped, so currentEvent stays null and the create branch runs.
		if (videoClip == null) {
			currentEvent = eventDAO.getActiveEvent(device.getLanDeviceId());
		}

		// create new event
		if (currentEvent == null) {
			// recordVideoAllowed is true here, so createEvent sets requested start and stop dates
			// whenever isVideoRecording holds.
			EventEntity event = createEvent(device, eventTrigger, mediaType,
					videoDuration, snapshot, true, eventDate, videoClip);

			if (event == null) {
				log.warn("Event for device with deviceId="
						+ device.getLanDeviceId() + " and eventTrigger="
						+ eventTrigger.name() + " was not saved.");
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(null, ManageEventStatus.ERROR);
			}

			// save snapshot
			if (snapshot != null) {
				log.debug("Saving snapshot for event " + event + "");

				if (!saveEventFile(snapshot, event, "jpg")) {
					log.warn("Snapshot has not been saved for event " + event
							+ ".");
				} else {
					// The upload uses the full path under snapshotsPath, the same path
					// saveEventFile wrote to.
					String filename = snapshotsPath
							+ prepareEventFileName(event, "jpg");
					videoRecorderService.getEventsFilesController().uploadFile(
							filename);
				}

			}

			// send notifications
			if (eventTrigger == EventTrigger.MOTION
					|| eventTrigger == EventTrigger.AUDIO) {

				// Notifications go out only for MOTION and AUDIO events not created from an
				// uploaded clip. They are sent before the transaction commits.
				if (videoClip == null) {
					sendEmailNotifications(device, eventTrigger, snapshot);
					sendIphoneNotifications(event);
					sendAndroidNotifications(event);
				}
			}

			transactionUtility.commitTransaction(transactionStatus);

			// START_RECORDING is returned only after commit, and only for live alarms without a
			// clip whose trigger, media and settings call for recording. Callers then start the
			// recorder themselves.
			if (videoClip == null && isVideoRecording(device, eventTrigger, mediaType)) {
				return new ManageEventResult(event, ManageEventStatus.START_RECORDING);
			} else {
				return new ManageEventResult(event, ManageEventStatus.NOTHING);
			}

		} // MANUAL event during active MOTION or AUDIO event does nothing
		else if (eventTrigger == EventTrigger.MANUAL
				&& (currentEvent.getEventtrigger().equals(
						EventTrigger.MOTION.name()) || currentEvent.getEventtrigger()
						.equals(EventTrigger.AUDIO.name()))) {
			// A MANUAL order while a MOTION or AUDIO event is active leaves that event untouched
			// and rolls back; recordingControl reports this as SUCCESS.
			log.debug("Detect MANUAL event during MOTION/AUDIO event");
			transactionUtility.rollbackTransaction(transactionStatus);
			return new ManageEventResult(null, ManageEventStatus.NOTHING);
		} else if ((eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO)
				&& currentEvent.getEventtrigger().equals(EventTrigger.MANUAL.name())) {
			// The alarm is still stored as its own event, but with recordVideoAllowed false. No
			// recording dates are set and the manual recording keeps running, while the snapshot
			// is saved, the notifications are sent and the result is NOTHING.
			log.debug("Detect MOTION/AUDIO event during MANUAL event");
			// give priority to Manual event
			EventEntity event = createEvent(device, eventTrigger, mediaType,
					videoDuration, snapshot, false, eventDate, videoClip);
			if (event == null) {
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(event, ManageEventStatus.ERROR);
			}

			if (saveEventFile(snapshot, event, "jpg")) {
				String filename = snapshotsPath + prepareEventFileName(event, "jpg");
				videoRecorderService.getEventsFilesController().uploadFile(filename);
			}
			
			sendEmailNotifications(device, eventTrigger, snapshot);
			sendIphoneNotifications(event);
			sendAndroidNotifications(event);
			

			transactionUtility.commitTransaction(transactionStatus);
			return new ManageEventResult(event, ManageEventStatus.NOTHING);
		} // prolong event MOTION for MOTION/AUDIO or prolong event AUDIO for
			// MOTION/AUDIO
		else if ((eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO)
				&& (currentEvent.getEventtrigger().equals(EventTrigger.MOTION.name()) 
							|| currentEvent.getEventtrigger().equals(EventTrigger.AUDIO.name()))) {

			// Two live alarms in a row merge: the active event's requested stop time moves
			// forward, capped by the maximum event duration, and processEvent then forwards the
			// new stop time to the recorder.
			log.debug("Detect MOTION/AUDIO event during MOTION/AUDIO event");
			// prolongation
			try {
				currentEvent.setDateStopRequested(increaseDateWithLimit(
						timeAddition, currentEvent));
			} catch (Exception e) {
				// Any exception from the limit calculation, such as an event with neither start
				// date set, rolls back and yields ERROR with the event still attached.
				log.warn("Exception during increaseDateWithLimit for eventId = "
						+ currentEvent.getEventId() + " and mac = "
						+ currentEvent.getLanDevice().getMac());
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(currentEvent,
						ManageEventStatus.ERROR);
			}
			if (eventDAO.updateEvent(currentEvent) == null) {
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(currentEvent,
						ManageEventStatus.ERROR);
			}
			transactionUtility.commitTransaction(transactionStatus);
			return new ManageEventResult(currentEvent,
					ManageEventStatus.PROLONG_RECORDING);
		}
		// The remaining case, typically a MANUAL order during an active MANUAL event, changes
		// nothing and commits the empty transaction.
		transactionUtility.commitTransaction(transactionStatus);
		return new ManageEventResult(null, ManageEventStatus.NOTHING);
		} catch (RuntimeException e) {
			if (!transactionStatus.isCompleted()) {
				transactionUtility.rollbackTransaction(transactionStatus);
			}
			throw e;
		}
	}

	private EventEntity createEvent(LanDeviceEntity device,
			EventTrigger eventTrigger, MediaType mediaType,
			Integer videoDuration, byte[] snapshot,
			boolean recordVideoAllowed, Date eventDate, byte[] videoClip) {
		
		// Builds and inserts one event and returns whatever eventDAO.createEvent returns;
		// manageEvent treats a null result as a failed insert.
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventtrigger(eventTrigger);
		event.setDateEvent(eventDate);
		if (snapshot != null)
			event.setImageFileSize(snapshot.length);
		// Live recording: the start is requested at the current server time and the stop at that
		// time plus the trigger's duration. A 30-second video_recording_duration at 12:00:00, for
		// instance, requests a stop at 12:00:30.
		if (videoClip == null && recordVideoAllowed && isVideoRecording(device, eventTrigger, mediaType)) {
			Date currentDate = systemSupport.getCurrentDate();
			event.setDateStartRequested(currentDate);
			int timeAddition = prepareTimeAddition(device, eventTrigger, videoDuration);
			event.setDateStopRequested(increaseDate(currentDate, timeAddition));
		} else if (videoClip != null) {
			// filmik jest juz nagrany - data startu liczona wstecz od daty eventu
			event.setDateStopRequested(eventDate);
			event.setDateStopped(eventDate);
			String videoClipDurationValue = device.getParamValue("videoclip_duration");
			int videoClipDuration = videoClipDurationValue == null ? 0 : Integer.parseInt(videoClipDurationValue);
			Date startDate = increaseDate(eventDate, -videoClipDuration);
			event.setDateStarted(startDate);
			event.setDateStartRequested(startDate);
		}
		return eventDAO.createEvent(event);
	}

	/**
	 * If video recording is enabled (parameter 'record_video') and mediatype is
	 * VIDEO or eventTrigger is MANUAL
	 */
	private boolean isVideoRecording(LanDeviceEntity device,
			EventTrigger eventTrigger, MediaType mediaType) {
		// MANUAL always wins here, regardless of the record_video setting or the media type.
		if ((isVideoRecordingEnabled(device) && mediaType == MediaType.VIDEO)
				|| eventTrigger == EventTrigger.MANUAL) {
			return true;
		} else {
			return false;
		}
	}

	private void startVideoRecording(LanDeviceEntity device, EventEntity event) {
		log.debug("start startVideoRecording(device with lanDeviceId="
				+ device.getLanDeviceId() + ", event with eventId="
				+ event.getEventId() + ".");

		// The event light is switched on only for MOTION and AUDIO events; manual recordings never
		// touch it here.
		if (isMotionOrAudioEvent(event) && isEventLedLightEnabled(device))
			switchIllumination(device, true);

		String path = device.getParamValue("path");
		String viewerUsername = device.getParamValue("viewer_user");
		String viewerPassword = device.getParamValue("viewer_pass");
		String resolution = device.getParamValue("resolution");
		// A missing encoding is treated as MJPEG, which streams from the device's own port. Any
		// other encoding requires a numeric rtsp_port parameter.
		String videoEncoding = device.getVideoEncoding() == null ? "MJPEG" : device.getVideoEncoding();
		int port = videoEncoding.equals("MJPEG") ? device.getPort() : Integer.parseInt(device.getParamValue("rtsp_port"));
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		// The driver is consulted only for this capability flag, which is passed to the recorder
		// along with the other stream settings.
		boolean supportsRtcpOverRtsp = driver.isRtcpOverRtspSupported();
		boolean audioEnabled = cameraHasAudioEnabled(device);

		videoRecorderService.startRecording(event, device.getIpAddress(), port,
				viewerUsername, viewerPassword, path, resolution, videoEncoding, supportsRtcpOverRtsp, audioEnabled);
	}

	private boolean cameraHasAudioEnabled(LanDeviceEntity device) {
		// Audio is recorded only for non-MJPEG streams on devices that have a mute control
		// (has_mute_audio ON) with mute not switched on (mute_audio not ON).
		if (!"MJPEG".equals(device.getVideoEncoding())
				&& "ON".equals(device.getParamValue("has_mute_audio"))
				&& !"ON".equals(device.getParamValue("mute_audio"))) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isMotionOrAudioEvent(EventEntity event) {
		// Compares the stored trigger text with the enum names; a null trigger counts as neither
		// MOTION nor AUDIO.
		if (event.getEventtrigger() != null &&
				(event.getEventtrigger().equals(EventTrigger.MOTION.name()) ||
				event.getEventtrigger().equals(EventTrigger.AUDIO.name()))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if event_led_light is set to ON
	 */
	private boolean isEventLedLightEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("event_led_light"));
	}

	/**
	 * Enable or disable illumination
	 * 
	 * @param enable
	 *            illumination is enabled when 'enable' is true
	 */
	private void switchIllumination(LanDeviceEntity device, boolean enable) {
		log.trace("start switchIllumination(deviceId=" + device.getLanDeviceId()
				+ ", enable=" + enable + ")");
		// The resulting status is only logged; a failed update does not stop the recording or
		// snapshot that asked for the light.
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		
		UpdateSettingStatus status;
		if (enable) {
			log.debug("Turn on illumiantion.");
			status = driver.updateSingleSetting(device, "illumination", "ON");
		} else {
			log.debug("Turn off illumiantion.");
			status = driver.updateSingleSetting(device, "illumination", "OFF");
		}
		
		log.debug("Turn on/off illumiantion status: " + status);
	}


	/**
	 * stop currently active recording if exist
	 */
	private RecordingControlResponse stopRecording(EventEntity event) {
		if (event == null) {
			log.debug("start stopRecording(event=null)");
			return new RecordingControlResponse(
					RecordingControlResponse.RecordingControlStatus.FAILED_NORECORDING);
		}
		
		log.debug("start stopRecording(event with eventId=" + event.getEventId() + ")");

		// The event is written back with no changes made here before the stop is requested. If
		// that write fails, ERROR is returned and the recorder is never told to stop.
		EventEntity updatedEvent = eventDAO.updateEvent(event);
		if (updatedEvent == null) {
			return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.ERROR);
		}
		
		// Stopping is delegated to the recorder by event id, taken from the entity the update
		// returned.
		videoRecorderService.stopRecording(updatedEvent.getEventId());
		return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.SUCCESS);
	}

	@Override
	public Map<Integer, Boolean> getRecordingStatus() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();

		// Every device the user owns or has shared, of any device class, starts out as false in
		// the map.
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), null);
		
		// When the owned list is null, the shared list is used as it is; otherwise the shared
		// devices are appended to the owned list.
		if (devices == null)
			devices = sharedDevices;
		else if (sharedDevices != null)
			devices.addAll(sharedDevices);
		
		if (devices == null)
			return states;
		else {
			for (LanDeviceEntity device : devices) {
				states.put(device.getLanDeviceId(), false);
			}
		}
				
		// Devices with an active event are then set to true, overwriting their false entries.
		// Owned cameras 3 and 5 with only 5 recording give {3=false, 5=true}.
		List<LanDeviceEntity> devicesWithActiveEvents = lanDeviceDAO
				.findLanDevicesByUserIdWithActiveEvents(authUtils
						.getCurrentUserId());
		List<LanDeviceEntity> sharedDevicesWithActiveEvents = lanDeviceDAO
				.findLanDevicesSharedWithUserWithActiveEvents(authUtils
						.getCurrentUserId(), null);
		
		if (devicesWithActiveEvents == null)
			devicesWithActiveEvents = sharedDevicesWithActiveEvents;
		else if (sharedDevicesWithActiveEvents != null)
			devicesWithActiveEvents.addAll(sharedDevicesWithActiveEvents);
		
		if (devicesWithActiveEvents == null)
			return states;
		else {
			for (LanDeviceEntity device : devicesWithActiveEvents) {
				states.put(device.getLanDeviceId(), true);
			}
			return states;
		}
	}

	/**
	 * Return duration of event - how long event will be recording
	 * 
	 * @param videoDuration
	 *            can be null
	 */
	private int prepareTimeAddition(LanDeviceEntity device,
			EventTrigger eventTrigger, Integer videoDuration) {
		log.debug("start prepareTimeAddition(device with lanDeviceId="
				+ device.getLanDeviceId() + ", eventTrigger=" + eventTrigger
				+ ", videoDuration=" + videoDuration + ")");
		if (eventTrigger == null) {
			log.warn("Unexpected event trigger: " + eventTrigger + ".");
			return 0;
		}

		if (device == null || device.getLanDeviceParams() == null) {
			log.warn("Incorrect lan device. Device is null or params are null");
			return 0;
		}

		// For MOTION and AUDIO an explicit videoDuration wins over the device's
		// video_recording_duration parameter; MANUAL always uses the global maximum event
		// duration.
		if (eventTrigger == EventTrigger.MOTION
				|| eventTrigger == EventTrigger.AUDIO) {
			return videoDuration == null ? getVideoRecordingDuration(device)
					: videoDuration;
		} else {
			return parameterService
					.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION);
		}
	}

	/**
	 * Increase date by timeAddition. Provided date remains unchanged.
	 * 
	 * @param date
	 * @param timeAddition
	 *            seconds to add
	 * @return date new Date instance, increase by timeAddition
	 */
	private Date increaseDate(Date date, int timeAddition) {
		// Seconds are converted to milliseconds and added. A negative value moves the date
		// backwards, which createEvent uses to place a clip's start before its event date.
		return new Date(date.getTime() + timeAddition * 1000);
	}

	/**
	 * Zbroj czas podany w timeAddition (sekundach) do current date. Przyrownaj
	 * z max czasem na event liczonym od czasu startowego.
	 * 
	 * @param timeAddition
	 *            czas w sekundach do dodania
	 * @param currentEvent
	 * @return wczesniejsza z dat: current date + timeAddition oraz data
	 *         startowa + max czas na event.
	 */
	private Date increaseDateWithLimit(int timeAddition, EventEntity currentEvent) {
		int durationLimit = parameterService
				.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION);

		Date currentDate = systemSupport.getCurrentDate();

		Date dateStopRequest = new Date(currentDate.getTime() + timeAddition
				* 1000);

		Date dateStart = currentEvent.getDateStarted();
		// An event whose recorder has not started yet has no dateStarted, so its requested start
		// anchors the limit instead.
		if (dateStart == null) {
			log
					.debug("dateStarted was null, using dateStartRequest instead (event = "
							+ currentEvent + ")");
			dateStart = currentEvent.getDateStartRequested();
		}

		// With a 600 s maximum, a start at 12:00:00, now at 12:09:00 and a 120 s addition, the
		// request would be 12:11:00. The limit is 12:10:00, so 12:10:00 is returned.
		Date dateStopLimited = new Date(dateStart.getTime() + durationLimit
				* 1000);

		return dateStopRequest.before(dateStopLimited) ? dateStopRequest
				: dateStopLimited;
	}


	/**
	 * Time of the last accepted alarm for each lan device id, in systemSupport milliseconds;
	 * blockProcessing reads and writes it.
	 */
	Map<Integer, Long> lastEventDates = new HashMap<Integer, Long>();

	/**
	 * Check if last event for device has occured less than 2s ago.
	 */
	private synchronized boolean blockProcessing(Integer deviceId) {
		log.debug("start blockProcessing(device with landeviceId=" + deviceId
				+ ")");

		Long lastEventTimestamp = lastEventDates.get(deviceId);
		long currentTimestamp = systemSupport.currentTimeMillis();

		log.debug("lastEventDate for device with landeviceId=" + deviceId
				+ ": " + lastEventTimestamp + ".");

		// Same windowing as blockProcessingRecordingOrder, but 2000 ms wide. With an alarm
		// accepted at 5,000 ms, one at 6,900 is blocked, while one at 7,100 is accepted and
		// becomes the new reference.
		if (lastEventTimestamp != null
				&& (currentTimestamp - lastEventTimestamp.longValue()) <= 2000) {
			return true;
		} else {
			lastEventDates.put(deviceId, currentTimestamp);
			return false;
		}
	}

	/**
	 * Method processes event. Snapshot, eventType, mediaType, videoDuration, eventDate
	 * and videoclip can be provided. Then manage event e.g. prolonge recording.
	 */
	@Override
	public ProcessEventResponse processEvent(final Integer lanDeviceId,
			final String eventType, byte[] snapshot, final String mediaType,
			final Integer videoDuration,  Date eventDate, byte[] videoClip) {
		log.debug("start processEvent(lanDeviceId="
				+ lanDeviceId
					+ "eventType="
					+ eventType
					+ ", snapshot="
					+ snapshot
					+ ", mediaType="
					+ mediaType
					+ ", videoDuration="
					+ videoDuration
					+ ", eventDate="
					+ eventDate
					+ ", videoClip="
					+ videoClip
					+ ")");
		
		// The checks run in a fixed order, so the returned failure names the first check that
		// failed.
		if (lanDeviceId == null) {
			log.debug("Lan device id is null.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDDEVICEID);
		}

		EventTrigger eventTrigger = getEventTrigger(eventType);
		// Device reports may only be MOTION or AUDIO; MANUAL events are created only by
		// recordingControl and the token-based createEvent.
		if (eventTrigger == null || eventTrigger == EventTrigger.MANUAL) {
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		}

		
		MediaType eventMediaType = getMediaType(mediaType);
		if (eventMediaType == null) {
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_INVALIDMEDIATYPE);
		}

		// odetnij jesli juz raz bylo sprawdzane w czasie 2s wczesniej
		if (blockProcessing(lanDeviceId)) {
			// Reached when the same lan device id was accepted within the last 2000 ms. This check
			// runs before the device lookup, so ids of unknown or deleted devices are throttled
			// too.
			log
					.debug("Event processing for device with lanDeviceId="
							+ lanDeviceId + " has been blocked.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_PERIODEXCEEDED);
		}

		// The device is loaded directly by id with no user access check, and a deleted device is
		// reported the same way as a missing one.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			log.debug("Not found lan device by lanDeviceId=" + lanDeviceId
					+ ".");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_NODEVICEFOUND);
		}

		if (device.getDeleted()) {
			log.debug("Lan device with lanDeviceId=" + lanDeviceId
					+ " is removed.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_NODEVICEFOUND);
		}

		// sprawdzamy czy urzadzenie lan nie przekroczylo daty waznosci
		if (!isLanDeviceValid(device)) {
			log.info("Device with mac address '" + device.getMac()
					+ "' has exceeded the expiry date.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_EXCEEDEDEXPIRYDATED);		
		}
				
		// Products lacking the ALARM feature are refused before the detection switches and the
		// alarm limit are consulted, so these refusals never count toward the limit.
		if (!isProductSupportAlarms(device)) {
			log.info("Device with mac address '" + device.getMac()
					+ "' has product without alarm support.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_PRODUCTWITHOUTALARMSUPPORT);
		}
		
		// czy wykrywanie ruchu/audio jest wlaczone
		if (eventTrigger == EventTrigger.MOTION
				&& !isMotionDetectionEnabled(device)) {
			// MOTION needs motion_detection ON and AUDIO needs audio_detection ON; only the switch
			// matching the trigger is consulted.
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_MOTIONDETECTIONDISABLED);
		} else if (eventTrigger == EventTrigger.AUDIO
				&& !isAudioDetectionEnabled(device)) {
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_AUDIODETECTIONDISABLED);
		}

		// czy nie przekroczono limitu alarmow
		if (isAlarmLimit(device, videoClip != null)) {
			// A video clip answering an alarm that is still waiting for one passes this check
			// once, without using up the hourly allowance; see isAlarmLimit.
			log.debug("Alarm limit for device with mac address '"
					+ device.getMac() + "' is reached.");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_EXCEEDEDALARMLIMIT);
		}
		
		// czy nie jest w przedziale no alarm periods
		if (isAlarmOutOfPeriod(device)) {
			// The alarm limit above has already recorded this alarm by the time the no-alarm
			// schedule rejects it, so a scheduled-out alarm still pushes back the next allowed
			// one.
			log.debug("Alarm for device with mac address '"
					+ device.getMac() + "' is in range no alarm schedule");
			return new ProcessEventResponse(
					ProcessEventResponse.ProcessEventStatus.FAILED_ALARMOUTSIDEPERIOD);
		}

		// The camera is polled for a snapshot only when neither a snapshot nor a clip arrived, and
		// polling may switch its light on and off.
		if (snapshot == null && videoClip == null) {
			log.debug("Provided snapshot is null. Downloading snapshot manually.");
			// nie dostalismy snapshot oraz filmu - trzeba pobrac od urzadzenia
			snapshot = getCameraSnapshot(device);
		}
		
		
		// Device clocks are accepted only within 10 minutes of server time. An eventDate 5 minutes
		// old is kept, while one 15 minutes old, one 11 minutes in the future or a missing one is
		// replaced with the server time.
		Date currentDate = systemSupport.getCurrentDate();
		// jesli jest wieksza niz 10 minut roznica miedzy eventDate a currentDate to ustaw eventDate na currentDate
		if (eventDate == null || Math.abs(eventDate.getTime() - currentDate.getTime()) > 10 * 60 * 1000) {
			log.debug("There is significant difference between event date and current date (eventDate=" + eventDate + ","
					+ " currentDate=" + currentDate + ").");
			
			eventDate = currentDate;
		}
		
		

		// manageEvent commits its own transaction before it returns, so the clip and recording
		// handling below works on an event that is already stored.
		ManageEventResult result = manageEvent(device.getLanDeviceId(),
				eventTrigger, snapshot, eventMediaType, videoDuration, eventDate, videoClip);
		
		// przechodzimy tylko w przypadku zapisywania filmu
		if (videoClip != null && result.event != null) {
			// zapisujemy filmik na dysk
			
			String videoClipFilePath = null;
			
			// Devices matched by isBrickcomCamera have the clip saved straight under the .mp4
			// name, so the input and output paths coincide and nothing is deleted. Other devices
			// save a .3gp first, which is removed after conversion.
			if (isBrickcomCamera(device)) {
				videoClipFilePath = snapshotsPath + prepareEventFileName(result.event, "mp4");
			} else {
				videoClipFilePath = snapshotsPath + prepareEventFileName(result.event, "3gp");
			}
			
			long videoClipFileSize = 0;

			if (systemSupport.saveFile(videoClipFilePath, videoClip)) {
				String videooutFilePath = null;
				
				// konwertujemy go
				videooutFilePath = snapshotsPath + prepareEventFileName(result.event, "mp4");
				
				String resolution = device.getParamValue("resolution");
				// convertToMP4 returns the size of the produced file, which becomes the event's
				// video size after a cast to int.
				videoClipFileSize = videoPostprocessingService.convertToMP4(videoClipFilePath, videooutFilePath, resolution, device.getVideoEncoding());
				if (!videoClipFilePath.equals(videooutFilePath)) {
					log.debug("videoclip file name (" + videoClipFilePath + ") and mp4 file name (" + videooutFilePath + ")"
							+ " are different, removing original file");
					systemSupport.deleteFile(videoClipFilePath);
				}
				videoClipFilePath = videooutFilePath;
				result.event.setVideoFileSize((int) videoClipFileSize);
							
			} else {
				log.warn("Video clip with name '" + videoClipFilePath + "' has not been saved for event " + result.event + ".");
			}
			
			// i konwertujemy go na poster o tej samej nazwie co event (plik jpg)
			String snapshotFilePath = snapshotsPath + prepareEventFileName(result.event, "jpg");
			
			// Without a snapshot, a poster jpg is extracted from the clip under the event's jpg
			// name, and its size becomes the image size. A delivered snapshot was already saved by
			// manageEvent's create branch.
			if (snapshot == null) {
				String resolution = device.getParamValue("resolution");
				long snapshotSize = videoPostprocessingService.convertToPoster(videoClipFilePath, snapshotFilePath, resolution, device.getVideoEncoding());
				result.event.setImageFileSize((int) snapshotSize);
			}
			
			// dajemy hint w pliku o fast start
			videoPostprocessingService.hintVideoFile(videoClipFilePath);
			// For products without the ALARM_VIDEORECORDING feature, the poster is kept but the
			// converted clip is deleted and the video size cleared.
			if (productSupportAlarmVideoRecording(device)) {			
				videoRecorderService.getEventsFilesController().uploadFile(videoClipFilePath);
			} else {
				systemSupport.deleteFile(videoClipFilePath);
				result.event.setVideoFileSize(null);
			}

			// The jpg is uploaded in every clip case, whether it came from the snapshot or from
			// the poster.
			videoRecorderService.getEventsFilesController().uploadFile(snapshotFilePath);
			
			// The sizes set above reach the database only through this update. A failure is only
			// logged, and the response can still report SUCCESS.
			if (eventDAO.updateEvent(result.event) == null) {
				log.warn("Failed to update event wth eventId=" + result.event.getEventId() + ".");
			}
		}

		// start full video recording if enabled
		if (result.status == ManageEventStatus.START_RECORDING && productSupportAlarmVideoRecording(device)) {
			log.info("Starting video recording for lan device with landeviceId="
					+ device.getLanDeviceId() + " by motion detection.");
			startVideoRecording(device, result.event);
		} // eventually prolong recording
		else if (result.status == ManageEventStatus.PROLONG_RECORDING) {
			log.info("Prolong current video recording for lan device with landeviceId="
					+ device.getLanDeviceId() + " by motion detection.");
			// A prolonged event only needs its new stop time pushed to the recorder that is
			// already running.
			videoRecorderService.updateRequestedStopTime(result.event
					.getEventId(), result.event.getDateStopRequested());
		}

		if (result.status == ManageEventStatus.ERROR) {
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR);
		}
		
		// The DTO comes from the entity's own toDTO and is null when manageEvent returned no
		// event.
		Event event = result.event == null ? null : result.event.toDTO();

		return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.SUCCESS, event);
	}

	private boolean productSupportAlarmVideoRecording(LanDeviceEntity device) {
		// Product feature values are compared with ON ignoring case; a missing value counts as
		// unsupported.
		return "ON".equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING));
	}

	private EventTrigger getEventTrigger(String eventType) {
		// Matches the enum names ignoring case. Null or unknown text yields null, which
		// processEvent reports as an invalid trigger type.
		for (EventTrigger trigger : EventTrigger.values()) {
			if (trigger.name().equalsIgnoreCase(eventType)) {
				return trigger;
			}
		}
		return null;
	}

	private MediaType getMediaType(String mediaType) {
		// Matches the enum names ignoring case. Null or unknown text yields null, which
		// processEvent reports as an invalid media type.
		for (MediaType type : MediaType.values()) {
			if (type.name().equalsIgnoreCase(mediaType)) {
				return type;
			}
		}
		return null;
	}

	private void sendEmailNotifications(LanDeviceEntity device,
			EventTrigger eventTrigger, byte[] snapshot) {
		if (device == null) {
			return;
		}

		Set<String> emailAddresses = getEmailAddresses(device);

		if (emailAddresses == null || emailAddresses.isEmpty()) {
			log.debug("No email addresses to send email notifications about event.");
			return;
		}

		Map<String, String> placeholders = new HashMap<String, String>();
		// Only the %CAMERANAME% placeholder is filled, using the device's own name rather than a
		// per-user name.
		placeholders.put("%CAMERANAME%", device.getName());

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		// The same attachment map is shared by every recipient's mail.
		if (snapshot != null) {
			attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		}

		for (String emailAddress : emailAddresses) {
			// Any trigger other than MOTION selects the audio template; the callers only pass
			// MOTION or AUDIO. Each mail uses the device owner's language.
			EmailNotificationService.EmailCode emailCode = eventTrigger == EventTrigger.MOTION
					? EmailNotificationService.EmailCode.MOTION_DETECTION
					: EmailNotificationService.EmailCode.AUDIO_DETECTION;
			emailNotificationService.sendEmail(emailAddress, emailCode, device
					.getUser().getLanguage(), placeholders, attachments);
		}
	}

	private boolean isBrickcomCamera(LanDeviceEntity device) {
		// Compares the make in the device description exactly, case included.
		return device.getDeviceDesc().getMake().equals("Brickcom");
	}
	
	private boolean isMotionDetectionEnabled(LanDeviceEntity device) {
		// Detection switches are device parameters that must equal ON exactly, case included,
		// unlike the product feature checks, which ignore case.
		return "ON".equals(device.getParamValue("motion_detection"));
	}

	private boolean isAudioDetectionEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("audio_detection"));
	}

	/**
	 * Alarm-limit state for one device: the accepted alarm's time in milliseconds, and whether a
	 * follow-up video clip for it is still expected.
	 */
	public static class LastAlarmDate {
		Long date;
		Boolean waitingForVideoclip;

		LastAlarmDate(Long date, Boolean waitingForVideoclip) {
			this.date = date;
			this.waitingForVideoclip = waitingForVideoclip;
		}
	}

	/**
	 * Keyed by lan device id, held only in this bean's memory, and written only by isAlarmLimit.
	 */
	Map<Integer, LastAlarmDate> lastAlarmDates = new HashMap<Integer, LastAlarmDate>();

	/**
	 * Compute and check if alarm limit for device is reached. Alarm limit is
	 * provided by 'alarm_limit' parameter.
	 * 
	 * @return true if limit reached
	 */
	private synchronized boolean isAlarmLimit(LanDeviceEntity device, boolean isVideoclip) {
		LastAlarmDate lastEvent = lastAlarmDates.get(device.getLanDeviceId());
		Long lastEventTimestamp = lastEvent != null ? lastEvent.date : null;
		long currentTimestamp = systemSupport.currentTimeMillis();

		log.debug("lastEventDate for device with landeviceId="
				+ device.getLanDeviceId() + ": " + lastEventTimestamp + ".");

		// A live alarm on a device with alarm_video_clip ON expects a clip to follow; when the
		// alarm is accepted, this flag is stored together with its time.
		Boolean waitForVideoclip = !isVideoclip && "ON".equals(device.getParamValue("alarm_video_clip"));
		if (waitForVideoclip) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " is waiting for videoclip");
		}

		// odebralismy videoclip
		if (isVideoclip && lastEvent != null && lastEvent.waitingForVideoclip) {
			//setujemy mu waitingForVideoclip na false
			lastEvent.waitingForVideoclip = false;
			// The awaited clip passes once and clears the flag without moving the stored time, so
			// it does not delay the next alarm; a second clip goes through the normal limit.
			return false;
		}

		// pierwszy event - dodaj jako wysan
		if (lastEventTimestamp == null) {
			// The first alarm seen for a device is always accepted and starts the record, before
			// alarm_limit is even read.
			lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
			return false;
		}

		// jesli limit transmisji ustawiony jest na 0 (nielimitowane)
		int alarmLimit = Integer.parseInt(device.getParamValue("alarm_limit"));
		if (alarmLimit == 0) {
			lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
			return false;
		}

		// alarm_limit counts alarms per hour and is turned into a minimum gap. A limit of 12 gives
		// 3,600,000 / 12 = 300,000 ms, so with the last accepted alarm at t, one at t+299,000 is
		// refused and one at t+301,000 is accepted and stored.
		long period = 3600 * 1000 / alarmLimit;
		if (currentTimestamp - lastEventTimestamp > period) {
			// nie jest przekroczony limit transmisji
			lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
			return false;
		} else {
			// przekroczony limit transmisji
			return true;
		}
	}

	/**
	 * Obtain value int value of 'video_recording_duration' lan device parameter
	 */
	private int getVideoRecordingDuration(LanDeviceEntity device) {
		// A blank or missing parameter means 0 seconds; non-numeric text makes parseInt throw.
		String value = device.getParamValue("video_recording_duration");
		if (value == null || value.trim().length() == 0) {
			return 0;
		} else {
			return Integer.parseInt(value);
		}
	}

	private List<NoAlarmPeriod> getNoAlarmPeriods(LanDeviceEntity device) {
		// Parameters are grouped by the suffix after their prefix, so no_alarm_start_time_2,
		// no_alarm_end_time_2 and no_alarm_weekdays_2 become one period keyed 2. Periods are
		// created per start-time key, so end-time or weekday entries without a matching start time
		// are ignored.
		Map<String, String> startTimes = new HashMap<String, String>();
		Map<String, String> endTimes = new HashMap<String, String>();
		Map<String, String> weekdays = new HashMap<String, String>();

		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().startsWith("no_alarm_start_time_")) {
				startTimes.put(param.getName().replace("no_alarm_start_time_",
						""), param.getValue());
			}
			if (param.getName().startsWith("no_alarm_end_time_")) {
				endTimes.put(param.getName().replace("no_alarm_end_time_", ""),
						param.getValue());
			}
			if (param.getName().startsWith("no_alarm_weekdays_")) {
				weekdays.put(param.getName().replace("no_alarm_weekdays_", ""),
						param.getValue());
			}
		}

		List<NoAlarmPeriod> noAlarmPeriods = new ArrayList<NoAlarmPeriod>();
		for (String key : startTimes.keySet()) {
			NoAlarmPeriod noAlarmPeriod = new NoAlarmPeriod(
					startTimes.get(key), endTimes.get(key), weekdays.get(key));
			noAlarmPeriods.add(noAlarmPeriod);
		}

		return noAlarmPeriods;
	}

	/**
	 * Checks if a alarm is in the no-alarm period the device input parameter must contain all the no_alarm_*
	 * entries
	 */
	private boolean isAlarmOutOfPeriod(LanDeviceEntity device) {
		GregorianCalendar currentDate = new GregorianCalendar();
		// The weekday is read before the date fields change. The date is then moved to 1 January
		// 1970, keeping hour and minute and zeroing seconds and milliseconds, so it lines up with
		// the HH:mm-parsed period bounds.
		int currentDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
		currentDate.set(Calendar.DAY_OF_MONTH, 1);
		currentDate.set(Calendar.MONTH, 0);
		currentDate.set(Calendar.YEAR, 1970);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		Date currentTime = currentDate.getTime();
		List<NoAlarmPeriod> noAlarmPeriods = getNoAlarmPeriods(device);
		for (NoAlarmPeriod noAlarmPeriod : noAlarmPeriods) {
			// Both bounds are exclusive at minute precision. For a 22:00–23:00 window, 22:00:40
			// becomes 22:00:00.000 and is not blocked, while 22:01 and 22:59 are blocked.
			if (noAlarmPeriod.weekdays.contains(currentDayOfWeek)
					&& (noAlarmPeriod.startTime.after(noAlarmPeriod.endTime)
							? currentTime.after(noAlarmPeriod.startTime) || currentTime.before(noAlarmPeriod.endTime)
							: currentTime.after(noAlarmPeriod.startTime) && currentTime.before(noAlarmPeriod.endTime))) {
				return true;
			}
		}
		return false;
	}

	private boolean isVideoRecordingEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("record_video"));
	}

	Set<String> getEmailAddresses(LanDeviceEntity device) {
		// Every parameter whose name starts with email_notification_ contributes its value, and
		// the Set drops duplicates, so each address is mailed once.
		Set<String> addresses = new HashSet<String>();
		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().startsWith("email_notification_")) {
				addresses.add(param.getValue());
			}
		}
		return addresses;
	}

	/**
	 * Zapisz obraz do pliku. Nazwa pliku skonstruowana jest na podstawie daty
	 * w event date i id. e.g. /snapshots/20120419094304_123.jpg
	 * 
	 * @param eventFile
	 * @param event
	 * @param fileExtension file extension without dot, e.g. "jpg" or "mp4"
	 * @return true snapshot was correctly stored
	 */
	private boolean saveEventFile(byte[] eventFile, EventEntity event, String fileExtension) {
		log.debug("start saveSnapshotToFile(eventFile=" + eventFile
				+ " ,event with evetId=" + event.getEventId()
				+ ")");

		// Null data, a null event or an event without an id returns false without touching the
		// disk, because the id is part of the file name.
		if (eventFile == null || event == null || event.getEventId() == null)
			return false;

		String filename = snapshotsPath + prepareEventFileName(event, fileExtension);
		return systemSupport.saveFile(filename, eventFile);
	}

	/**
	 * Prepare full name for event file. Datestamp + event id + extension.
	 * 
	 * @param extension without dot, e.g. jpg or mp4
	 * */
	private String prepareEventFileName(EventEntity event, String extension) {
		// An event dated 5 January 2013 18:07:09 with id 42 and extension mp4 gives
		// 20130105180709_42.mp4. The result has no directory, so callers prepend snapshotsPath.
		return Utils.formatDate(event.getDateEvent(), "yyyyMMddHHmmss") + "_"
				+ event.getEventId() + "." + extension;
	}

	private Date convertTextToDate(String date, String format) {
		// A new SimpleDateFormat is created on each call. Unparseable text is logged and yields
		// null instead of throwing.
		DateFormat formatter = new SimpleDateFormat(format);
		try {
			return formatter.parse(date);
		} catch (ParseException e) {
			log.error("Error occured converting text " + date
					+ " to date: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private void sendIphoneNotifications(EventEntity event) {
		log.debug("start sendIphoneNotifications(event=" + event + ")");

		if (event == null) {
			return;
		}

		// Every APNS token registered for the event's device gets the same payload, which is built
		// once per event.
		List<String> tokens = getIphoneNotificationTokens(event.getLanDevice().getLanDeviceId());
		String payload = preparePayloadAPNS(event);
		
		for (String token : tokens) {
			apnsNotificationGate.sendMessage(token, payload);
		}
	}

	private List<String> getIphoneNotificationTokens(Integer deviceId) {
		// Collects the tokens of the device's APNS registrations and never returns null.
		List<String> tokens = new ArrayList<String>();
		List<EventNotificationEntity> eventNotifications = eventNotificationDAO
				.findEventNotificationsByLanDeviceIdAndType(deviceId,
						EventNotificationType.APNS);
		if (eventNotifications != null) {
			for (EventNotificationEntity entity : eventNotifications) {
				tokens.add(entity.getToken());
			}
			return tokens;
		} else
			return tokens;
	}


	private String preparePayloadAPNS(EventEntity event) {
		// Builds the APNS JSON by string concatenation. The alert uses the APN_MSG localization
		// key, with the camera name and the event date formatted as yy.MM.dd H:mm as its
		// arguments; cameraid and eventid travel as extra top-level keys.
		return "{\"aps\":{\"alert\":{\"loc-key\":\"APN_MSG\",\"loc-args\":[\""
				+ escapeJson(event.getLanDevice().getName()) + "\",\""
				+ Utils.formatDate(event.getDateEvent(), "yy.MM.dd H:mm")
				+ "\"]}},\"cameraid\":"
				+ event.getLanDevice().getLanDeviceId() + ",\"eventid\":"
				+ event.getEventId() + "}";
	}

	private String escapeJson(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private void sendAndroidNotifications(EventEntity event) {
		log.debug("start sendAndroidNotifications(event=" + event + ")");

		if (event == null) {
			return;
		}

		List<EventNotificationEntity> eventNotifications = eventNotificationDAO
				.findEventNotificationsByLanDeviceIdAndType(event
						.getLanDevice().getLanDeviceId(),
						EventNotificationType.C2DM);

		if (eventNotifications == null || eventNotifications.isEmpty()) {
			log.debug("No android device tokens to send android notifications about event.");
			return;
		}

		// Each C2DM registration of the device gets the same payload. The loop stops at the first
		// failed send, so the remaining tokens are skipped for this event.
		for (EventNotificationEntity eventNotification : eventNotifications) {
			String payload = preparePayloadAndroid(event);
			String token = eventNotification.getToken();
			log.debug("Sending message '" + payload
					+ "' for android device token '" + token + "'.");
			if (!androidNotificationService.sendMessage(token, payload)) {
				log.warn("Error during sending android event notification");
				return;
			}
		}

	}

	private String preparePayloadAndroid(EventEntity event) {
		// Form-style key/value text with data. prefixes; the event date is sent as epoch
		// milliseconds and the camera name is inserted unchanged.
		return "data.cameraid=" + event.getLanDevice().getLanDeviceId()
				+ "&data.eventid=" + event.getEventId() + "&data.cameraName="
				+ event.getLanDevice().getName()
				+ "&data.dateEvent=" + event.getDateEvent().getTime();
	}

	/**
	 * Runnable that handleSnapshot starts on its own thread. It attaches a separately arriving
	 * snapshot to the device's most recent event, but only if that event has no image yet.
	 */
	class EventSnapshotUpdater implements Runnable {
		String macAddress;
		byte[] snapshot;

		public EventSnapshotUpdater(String macAddress, byte[] snapshot) {
			this.macAddress = macAddress;
			this.snapshot = snapshot;
		}

		@Override
		public void run() {
			if (macAddress == null || snapshot == null) {
				log.warn("Alarm user and snapshot can not be null!");
				return;
			}

			// The device is looked up by MAC among non-deleted devices, and the explicit deleted
			// check that follows repeats that filter.
			LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
			if (device == null) {
				log.warn("Not found lan device by mac address '" + macAddress
						+ "'.");
				return;
			}

			if (device.getDeleted()) {
				log.warn("Device with mac address '" + macAddress
						+ "' is deleted.");
				return;
			}

			// Only the device's last event is considered; an event that already has an image keeps
			// it.
			EventEntity event = eventDAO.findLastEventByLanDeviceId(device.getLanDeviceId());
			if (event == null) {
				log.debug("Not found event for lan device " + device);
				return;
			}

			// jesli event z tego urzadzenia juz ma snapshot, to nie aktualizujemy go
			if (event.getImageFileSize() != null
					&& event.getImageFileSize() > 0) {
				log.debug("Event already has photo!");
				return;
			}

			// After a successful write, the image size is set on the entity and the file is
			// uploaded; a failed write leaves the event unchanged.
			if (saveEventFile(snapshot, event, "jpg")) {
				log.debug("Snapshot for evenet with eventId="
						+ event.getEventId() + " has been saved.");
				event.setImageFileSize(snapshot.length);
				if (eventDAO.updateEvent(event) == null) {
					log.warn("Image size for event with eventId=" + event.getEventId() + " has not been updated.");
				}
				
				String filename = snapshotsPath + prepareEventFileName(event, "jpg");
				videoRecorderService.getEventsFilesController().uploadFile(filename);
			}
		}

		EventEntity retrieveEvent(Integer eventId) {
			// Polls for an event without an image up to five times, sleeping one second after each
			// unsuitable result. It returns the last result found, suitable or not, and an
			// interrupt ends the polling early.
			EventEntity event = null;
			try {
				int attemptsCount = 0;
				do {
					log.debug("Logging for event iteration " + attemptsCount
							+ ".");
					event = eventDAO.findLastEventByLanDeviceId(eventId);
					if (!isSuitableEvent(event)) {
						attemptsCount++;
						Thread.sleep(1000);
					}
				} while (attemptsCount < 5 && !isSuitableEvent(event));
			} catch (InterruptedException e) {
				log.warn("Error occured during finding event: " + e.getMessage());
				if (log.isDebugEnabled())
					e.printStackTrace();
			}
			return event;
		}

		boolean isSuitableEvent(EventEntity event) {
			// An event is suitable when it is present and still has no image, meaning its size is
			// null or 0.
			if (event == null) {
				return false;
			}
			return event.getImageFileSize() == null
					|| event.getImageFileSize() == 0;
		}
	}

	/**
	 * Retrieve last event and save there snapshot as jpg file.
	 */
	@Override
	@Transactional
	public void handleSnapshot(String macAddress, byte[] snapshot) {
		log.debug("start handleSnapshot(macAddress=" + macAddress
				+ ", snapshot=" + snapshot + ")");

		// The work runs on a new, unpooled thread and the method returns at once. The updater's
		// DAO calls run on that thread, outside any transaction bound to the caller's thread.
		Thread thread = new Thread(new EventSnapshotUpdater(macAddress,
				snapshot));
		thread.start();
	}
	
	
	
	private boolean isLanDeviceValid(LanDeviceEntity device) {
		if (device == null)
			return false;
		
		// Products without the LANDEVICE_VALIDITY feature never expire.
		if (device.getProduct().getProductFeature(DeviceFeatureCode.LANDEVICE_VALIDITY) == null)
			return true;
		
		
		DateWithoutTimeComparator comparator = new DateWithoutTimeComparator();

		// The device is valid for the whole of its validTo day. A validTo of the 10th at 08:00,
		// checked on the 10th at 22:00, compares as 0 and passes; checked on the 11th, it fails.
		if (comparator.compare(device.getValidTo(), systemSupport.getCurrentDate()) >= 0) {
			// nie wygaslo
			return true;
		} 
		
		return false;	
	}
	
	
	
	
	private boolean isProductSupportAlarms(LanDeviceEntity device) {
		// Product feature flags are read from the device and matched against ON ignoring case.
		return "ON".equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.ALARM));
	}
	
	
	
	private boolean isProductSupportRecording(LanDeviceEntity device) {
		return "ON".equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.VIDEORECORDING));
	}


	private byte[] getCameraSnapshot(LanDeviceEntity device) {
		if (device == null) {
			log.warn("Trying take snapshot for null lan device.");
			return null;
		}
		
		// The driver is cast to GenericCamera, so this call requires a device whose driver is a
		// camera driver.
		GenericCamera driver = (GenericCamera) deviceDriverFactory.getDriver(device);
		if (driver == null) {
			log.warn("Not found driver for lan device wit landeviceId="
					+ device.getLanDeviceId() + ".");
			return null;
		}

		// jesli jest ustawione event_led_light to ustaw ze chcemy wlaczyc diody przed podgladem.
		if (isEventLedLightEnabled(device)) {
			switchIllumination(device, true);
		}
		String resolution = device.getParamValue("resolution");
		
		log.debug("getting snapshot from camera (id = " + device.getLanDeviceId() + ", resolution = " + resolution + ")");
		
		byte[] snapshot = driver.getCurrentSnapshot(device, resolution);
				
		// The light is switched back off only when record_video is not ON; when recording is
		// enabled it is left on.
		if (isEventLedLightEnabled(device) && !isVideoRecordingEnabled(device)) {
			// przywrac stan diody sprzed snapshota
			switchIllumination(device, false);
		}

		return snapshot;
	}
	
	
	
	
	
	@Override
	public void processEventSnapshot(Integer eventId, byte[] snapshot) {
		log.debug("start processEventSnapshot(eventId=" + eventId + ", snapshot=" + snapshot + ")");
		
		if (eventId == null) {
			log.warn("Attempt to update snapshot for incorrect eventId.");
			return;
		}
		if (snapshot == null) {
			log.warn("Attempt to update snapshot to null for event with eventId=" + eventId + ".");
			return;
		}
		
		// Unlike handleSnapshot, this targets an explicit event id, overwrites any existing image
		// and writes the new size to the database.
		EventEntity event = eventDAO.findEventById(eventId);
		
		if (event == null) {
			log.warn("Not found event for eventId=" + eventId + " in order to update its snapshot.");
			return;
		}
		
		if (!saveEventFile(snapshot, event, "jpg")) {
			log.warn("Snapshot for event with eventId=" + eventId + " has not been saved");
			return;
		}
		
		String filename = snapshotsPath + prepareEventFileName(event, "jpg");
		videoRecorderService.getEventsFilesController().uploadFile(filename);
		
		log.info("Snapshot for event with eventId=" + eventId + " has been saved.");
		
		// The size is updated only after the file has been written and uploaded. If the update
		// fails, the file stays on disk while the old size remains recorded.
		event.setImageFileSize(snapshot.length);
		if (eventDAO.updateEvent(event) == null) {
			log.warn("Snapshot lenght for event with eventId=" + eventId + " has not been updated.");
			return;
		}
		log.info("Snapshot for event with eventId=" + eventId + " has been updaet successfuly.");
	}




	@Override
	public RemoveEventsResponse removeEvents(
			List<Integer> eventIds) throws InvalidSessionException {
		
		log.debug("start removeEvent(eventIds=" + eventIds.toString() + ")");

		authUtils.ensureLoggedIn();
		
		RemoveEventsResponse response = new RemoveEventsResponse();
		response.status = RemoveEventsResponse.RemoveEventsStatus.SUCCESS;
		
		// A working copy is filtered while the original list is iterated, so removing ids does not
		// disturb the loop.
		List<Integer> eventIdsToRemove = new ArrayList<Integer>();
		eventIdsToRemove.addAll(eventIds);
		
		for (Integer eventId : eventIds) {
			EventEntity eventEntity = eventDAO.findEventById(eventId);
			if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) { 
				// Wrapping the id in an Integer selects List.remove(Object), which removes that id
				// value rather than the element at that index; only the first occurrence is
				// removed.
				eventIdsToRemove.remove(new Integer(eventId));
				response.status = RemoveEventsResponse.RemoveEventsStatus.FAILED;
				continue;
			}
			
			forceStopRecordingIfRequired(eventEntity);
		}
		// Accessible events are flagged in one bulk call after all their recordings were stopped.
		// Any skipped id, or a row count that differs from the list size, yields FAILED, while the
		// flagged events stay deleted.
		int deleted = eventDAO.setEventsAsDeleted(eventIdsToRemove);
		if (deleted != eventIdsToRemove.size())
			response.status = RemoveEventsResponse.RemoveEventsStatus.FAILED;
		
		log.debug("exit removeEvent(eventIds=" + eventIdsToRemove.toString() + ") removed events: " + deleted);
		
		return response;
	}

	@Override
	public void createEvent(String token, String type, Integer videoLength) {
		// The type text is parsed first, so blank or unknown text throws CreateEventException
		// before the token is examined.
		EventType eventType = getEventType(type);
		createEvent(token, eventType, videoLength);
	}

	@Override
	public void createEvent(String token, EventType type, Integer videoLength) {
		log.trace("start createEvent(type=" + type + ", videoLength=" + videoLength + ")");
		
		// The order of validation decides the error code: token, type, video length (VIDEO only),
		// then device existence, class camera and live connection.
		throwIf(StringUtils.isBlank(token), CreateEventException.ErrorCode.NO_TOKEN);
		throwIf(type == null, CreateEventException.ErrorCode.NO_TYPE);
		if (type == EventType.VIDEO) {
			throwIf(videoLength == null, CreateEventException.ErrorCode.NO_VIDEO_LENGHT);
			throwIf(videoLength <= 0, CreateEventException.ErrorCode.INVALID_VIDEO_LENGHT);
		}
		
		LanDeviceEntity device = lanDeviceDAO.getDeviceByToken(token);
		
		throwIf((device == null || device.getDeleted()), CreateEventException.ErrorCode.DEVICE_NOT_FOUND);
		throwIf(!isCamera(device), CreateEventException.ErrorCode.UNSUPPORTED_OPERATION);
		throwIf(!isConnected(device), CreateEventException.ErrorCode.DEVICE_DISCONNECTED);
		
		
		// Have the camera an active recording?
		EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
		// Only a VIDEO request prolongs an active recording. A SNAPSHOT request while a recording
		// is active falls through and creates a separate snapshot event.
		if (event != null && type == EventType.VIDEO) {
			// prolong recording

			Integer maxVideoLength = getMaxVideoLength();
			// Prolongation is capped at the maximum event duration. With a 600 s maximum and 300 s
			// already requested, 400 s more would total 700, which exceeds 600, so the stop
			// becomes start-requested plus 600; 200 s more would move the old stop by 200.
			if (calculateRequestedVideoLenght(event) + videoLength > maxVideoLength ) {
				event.setDateStopRequested(addSeconds(event.getDateStartRequested(), maxVideoLength));
			} else {
				event.setDateStopRequested(addSeconds(event.getDateStopRequested(), videoLength)); 
			}
			
			if (eventDAO.updateEvent(event) == null) {
				log.warn("Failed to prolong video length.");
				throw new CreateEventException(CreateEventException.ErrorCode.ERROR);
			}
			videoRecorderService.updateRequestedStopTime(event.getEventId(), event.getDateStopRequested());			
			return;
		}
		
		// create new event
		event = new EventEntity();
		// New events from this path are MANUAL and dated by the server clock.
		event.setDateEvent(systemSupport.getCurrentDate());
		event.setEventtrigger(EventTrigger.MANUAL);
		event.setLanDevice(device);
		EventEntity storedEvent = null;
		
		// create video 
		if (type == EventType.VIDEO) {
			// start recording
			
			Date now = systemSupport.getCurrentDate();
			event.setDateStartRequested(now);
			Integer maxVideoLength = getMaxVideoLength();
			// The requested length is capped: asking for 900 s with a 600 s maximum records for
			// 600 s.
			event.setDateStopRequested(addSeconds(now, (videoLength > maxVideoLength) ? maxVideoLength : videoLength));
			storedEvent = eventDAO.createEvent(event);
			
			if (storedEvent == null) {
				log.warn("Failed to store event for type=" + type + ".");
				throw new CreateEventException(CreateEventException.ErrorCode.ERROR);
			}
			
			// Recording starts after the insert, so the recorder receives the stored event with
			// its id.
			startVideoRecording(device, storedEvent);
						
		} else if (type == EventType.SNAPSHOT) {
			// create snapshot

			byte[] snapshot = getCameraSnapshot(device);
			throwIf(snapshot == null, CreateEventException.ErrorCode.ERROR);
			// The snapshot is fetched from the camera synchronously before the event is inserted,
			// and its byte length becomes the image size.
			event.setImageFileSize(snapshot.length);
			storedEvent = eventDAO.createEvent(event);
			
			if (storedEvent == null) {
				log.warn("Failed to store event for type=" + type + ".");
				throw new CreateEventException(CreateEventException.ErrorCode.ERROR);
			}
			
			String filename = snapshotsPath + prepareEventFileName(event, "jpg");
			// storeFile throws a RuntimeException when the write fails, and by then the event row
			// has already been created.
			storeFile(filename, snapshot);
			
			videoRecorderService.getEventsFilesController().uploadFile(filename);
		} else {
			throw new CreateEventException(CreateEventException.ErrorCode.UNSUPPORTED_TYPE);
		}
	}
	
	/**
	 * Adds seconds through a Calendar in the default time zone; the Date passed in is not
	 * modified.
	 */
	private Date addSeconds(Date date, int seconds) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, seconds);
		return calendar.getTime();
	}

	/**
	 * There are three throwIf overloads; the type of the ErrorCode argument decides which
	 * exception class is thrown.
	 */
	private void throwIf(boolean confition, CreateEventException.ErrorCode errorCode) {
		if (confition) 
			throw new CreateEventException(errorCode);
	}
	
	private EventType getEventType(String type) {
		// Blank text throws NO_TYPE and unknown text throws UNSUPPORTED_TYPE; matching ignores
		// case.
		throwIf(StringUtils.isBlank(type), CreateEventException.ErrorCode.NO_TYPE);
		
		for (EventType eventType : EventType.values()) {
			if (eventType.name().equalsIgnoreCase(type)) {
				return eventType;
			}
		}
		
		throw new CreateEventException(CreateEventException.ErrorCode.UNSUPPORTED_TYPE);
	}

	private boolean isCamera(LanDeviceEntity device) {
		// Matches the device class text "camera" exactly.
		return device.getDeviceDesc().getClassDevice().equals("camera");
	}

	private boolean isConnected(LanDeviceEntity device) { 
		// A device counts as connected when the gateway connection service knows its MAC address.
		if (connectionService.findById(device.getMac()) != null) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Same calculation as addSeconds, taking an Integer length that is unboxed.
	 */
	private Date getStopDate(Date date, Integer lenght) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, lenght);
		return calendar.getTime();
	}
	
	private void storeFile(String filepath, byte[] body) {
		try {
			// Writes through commons-io, which creates any missing parent directories; an
			// IOException is logged and rethrown unchecked.
			FileUtils.writeByteArrayToFile(new File(filepath), body);
		} catch (IOException ex) {
			log.warn("Failed to store file " + filepath + ": " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	
	private long calculateRequestedVideoLenght(EventEntity event) {
		// Requested length in whole seconds; both requested dates must be set.
		return (event.getDateStopRequested().getTime() - event.getDateStartRequested().getTime()) / 1000;
	}
	
	private Integer getMaxVideoLength() {
		// Global maximum event duration in seconds from ParameterService, shared by manual
		// prolongation and by the alarm prolongation limit.
		return parameterService.getIntegerParameterValue(ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION);
	}


	@Override
	public void stopVideoRecording(String token) {
		log.trace("start stopVideoRecording()");
		
		// Applies the same token, device, class and connection checks as createEvent, but with
		// StopVideoRecordingException codes.
		throwIf(StringUtils.isBlank(token), StopVideoRecordingException.ErrorCode.NO_TOKEN);
		
		LanDeviceEntity device = lanDeviceDAO.getDeviceByToken(token);
		
		throwIf((device == null || device.getDeleted()), StopVideoRecordingException.ErrorCode.DEVICE_NOT_FOUND);
		throwIf(!isCamera(device), StopVideoRecordingException.ErrorCode.UNSUPPORTED_OPERATION);
		throwIf(!isConnected(device), StopVideoRecordingException.ErrorCode.DEVICE_DISCONNECTED);
		
		// Have the camera an active recording?
		EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
		throwIf((event == null), StopVideoRecordingException.ErrorCode.NO_ACTIVE_RECORDING);

		// Stopping only moves the requested stop to now and passes it to the recorder; dateStopped
		// is not set here.
		event.setDateStopRequested(systemSupport.getCurrentDate());

		if (eventDAO.updateEvent(event) == null) {
			log.warn("Failed stop recording for event with eventId=" + event.getEventId());
			throw new StopVideoRecordingException(StopVideoRecordingException.ErrorCode.ERROR);
		}
		videoRecorderService.updateRequestedStopTime(event.getEventId(), event.getDateStopRequested());
	}
	

	private void throwIf(boolean confition,	StopVideoRecordingException.ErrorCode errorCode) {
		if (confition) 
			throw new StopVideoRecordingException(errorCode);
	}


	
	@Override
	public void createSnapshotEvent(String token, byte[] snapshot) {

		throwIf(StringUtils.isBlank(token), CreateSnapshotEventException.ErrorCode.NO_TOKEN);
		throwIf(snapshot == null, CreateSnapshotEventException.ErrorCode.NO_SNAPSHOT);
		
		log.info("Creating snaphsot event for snapshot=" + snapshot.length);
		
		LanDeviceEntity device = lanDeviceDAO.getDeviceByToken(token);
		
		// No connection check is made here, because the snapshot comes with the request rather
		// than from the camera.
		throwIf((device == null || device.getDeleted()), CreateSnapshotEventException.ErrorCode.DEVICE_NOT_FOUND);
		throwIf(!isCamera(device), CreateSnapshotEventException.ErrorCode.UNSUPPORTED_OPERATION);
		
		EventEntity event = new EventEntity();
		event.setDateEvent(systemSupport.getCurrentDate());
		event.setEventtrigger(EventTrigger.MANUAL);
		event.setLanDevice(device);
		EventEntity storedEvent = null;
		
		event.setImageFileSize(snapshot.length);
		storedEvent = eventDAO.createEvent(event);
		
		if (storedEvent == null) {
			log.warn("Failed to store imange event.");
			throw new CreateSnapshotEventException(CreateSnapshotEventException.ErrorCode.ERROR);
		}
		
		// A slash is appended when snapshotsPath lacks one, so the file lands inside that
		// directory.
		String filename = snapshotsPath;
		if (!filename.endsWith("/")) {
			filename += "/";
		}
		// The file is named from the stored entity the DAO returned, so its generated id is part
		// of the name.
		filename += prepareEventFileName(storedEvent, "jpg");
		storeFile(filename, snapshot);
		
		videoRecorderService.getEventsFilesController().uploadFile(filename);
	}
	
	private void throwIf(boolean confition,	CreateSnapshotEventException.ErrorCode errorCode) {
		if (confition) 
			throw new CreateSnapshotEventException(errorCode);
	}
}
