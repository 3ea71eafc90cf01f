/*
 * Records camera alarms and manual recordings as events and serves them back to logged-in users.
 * Device alarms enter through processEvent. It runs a fixed chain of throttle, device, product,
 * limit and schedule checks, then calls manageEvent. Inside its own transaction, manageEvent
 * creates an event, prolongs the active one or does nothing, and the caller then starts or extends
 * recording through the video recorder service. Manual recording goes through recordingControl and
 * the same manageEvent. Read and delete calls check access through the LAN device service and turn
 * entities into Event DTOs. Three in-memory maps keyed by device id hold the timestamps used for
 * throttling.
 */
package pl.solrivo.restserver.service.impl;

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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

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
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.ProcessEventResponse.ProcessEventStatus;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse.RemoveEventStatus;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse.RemoveEventsStatus;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EmailNotificationService.EmailCode;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

/**
 * A Spring singleton, so the throttle maps declared further down are instance state shared by
 * every request that reaches this service.
 */
@Service
public class EventServiceImpl implements EventService {

	/**
	 * Start and end bounds handed to eventDAO.findEvents as they are. The no-argument form leaves
	 * both null, and prepareDateRange uses it for the "any" period.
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
	 * One daily window, built from device parameters, during which alarms are rejected. Times are
	 * parsed with the pattern HH:mm, so they fall on the epoch day and are compared against a
	 * current time moved onto that same day in isAlarmOutOfPeriod. A failed parse leaves the field
	 * null.
	 */
	private class NoAlarmPeriod {
		private Date startTime;
		private Date endTime;
		private List<Integer> weekdays;

		public NoAlarmPeriod(String startTime, String endTime, String weekdays) {
			this.startTime = convertTextToDate(startTime, "HH:mm");
			this.endTime = convertTextToDate(endTime, "HH:mm");
			this.weekdays = prepareWeekdays(weekdays);
		}

		/**
		 * Entries 1 through 7 of the split result map in order to Monday through Sunday, and an
		 * entry equal to "1" selects that day. Entry 0 is not read. Calendar constants are stored
		 * so the list can be compared directly with Calendar.DAY_OF_WEEK.
		 */
		private List<Integer> prepareWeekdays(String weekdays) {
			List<Integer> result = new ArrayList<Integer>();
			String[] s = (" " + weekdays).split(""); // seven digits, Monday first; element 0 is the pad
			if (s[1].equals("1"))
				result.add(Calendar.MONDAY);
			if (s[2].equals("1"))
				result.add(Calendar.TUESDAY);
			if (s[3].equals("1"))
				result.add(Calendar.WEDNESDAY);
			if (s[4].equals("1"))
				result.add(Calendar.THURSDAY);
			if (s[5].equals("1"))
				result.add(Calendar.FRIDAY);
			if (s[6].equals("1"))
				result.add(Calendar.SATURDAY);
			if (s[7].equals("1"))
				result.add(Calendar.SUNDAY);
			return result;
		}
	}

	/**
	 * START_RECORDING tells the caller to open a recorder for the new event, and PROLONG_RECORDING
	 * to push back the running recording's stop time. NOTHING needs no recorder action, and ERROR
	 * always comes after a rollback.
	 */
	private enum ManageEventStatus {
		START_RECORDING, PROLONG_RECORDING, NOTHING, ERROR
	};

	/**
	 * Pair returned by manageEvent. The event is null for the MANUAL-during-alarm and fall-through
	 * NOTHING outcomes and when creating a new event fails.
	 */
	private class ManageEventResult {
		private EventEntity event;
		private ManageEventStatus status;

		private ManageEventResult(EventEntity event, ManageEventStatus status) {
			this.event = event;
			this.status = status;
		}
	}

	/**
	 * Parsed from the request text by getEventTrigger and stored in the entity by name(). Renaming
	 * a constant therefore changes the strings compared in manageEvent and isMotionOrAudioEvent.
	 */
	private enum EventTrigger {
		MANUAL, MOTION, AUDIO
	};

	/**
	 * Requested by the device. For MOTION and AUDIO only VIDEO can lead to a recording; see
	 * isVideoRecording.
	 */
	private enum MediaType {
		SNAPSHOT, VIDEO
	};

	private static Logger log = Logger.getLogger(EventServiceImpl.class);

	private SystemSupport systemSupport;
	private EventDAO eventDAO;
	private AuthenticationUtils authUtils;
	/**
	 * Prefix placed directly in front of every event file name when files are saved, uploaded or
	 * deleted. It is set from lanDevice.snapshotsPath, with ./events as the default.
	 */
	private String snapshotsPath;
	private EmailNotificationService emailNotificationService;
	private EventNotificationDAO eventNotificationDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private VideoRecorderServiceImpl videoRecorderService;
	private TransactionUtility transactionUtility;
	private VideoPostprocessingService videoPostprocessingService;
	private ParameterService parameterService;
	private LanDeviceService lanDeviceService;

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
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	@Autowired
	@Required
	public void setVideoRecorderService(VideoRecorderServiceImpl videoRecorderService) {
		this.videoRecorderService = videoRecorderService;
	}

	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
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
	public void setVideoPostprocessingService(VideoPostprocessingService videoPostprocessingService) {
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

	/**
	 * Returns every event of the current user plus all events of cameras shared with that user,
	 * sorted oldest first. No date limit and no file checks apply.
	 */
	@Override
	public List<Event> getEvents() throws InvalidSessionException {
		log.debug("start getEvents()");

		authUtils.ensureLoggedIn();

		List<EventEntity> eventEntities = eventDAO.findEventsByUserId(authUtils.getCurrentUserId());

		// Only devices of type "camera" shared with the user add events. Each is queried with its
		// owner's id and its own device id.
		List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), "camera");
		for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
			List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(), lanDeviceEntity.getLanDeviceId(), null, null);
			if (foundEvents != null) {
				eventEntities.addAll(foundEvents);
			}
		}

		eventEntities = sortEventsByDate(eventEntities);

		return convertToDTOs(eventEntities);
	}

	/**
	 * cameraId null or "0" selects all of the current user's devices plus shared cameras. Any
	 * other value must parse as an integer and pass the access check, or an empty list comes back.
	 * For a single device the query runs under the device owner's id, so a shared camera's events
	 * are found too. Example: cameraId "12" with period "week" gives device 12's events from
	 * midnight seven days ago to the end of today.
	 */
	@Override
	@Transactional
	public List<Event> getEvents(String cameraId, String period) throws InvalidSessionException {
		log.debug("start getEvents(cameraId=" + cameraId + ", period=" + period + ")");

		Integer lanDeviceId = null;
		Integer userId = authUtils.getCurrentUserId();
		// events from one device
		if (cameraId != null && !cameraId.trim().equals("0")) {
			// A non-numeric id throws NumberFormatException, which is not caught here.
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
		List<EventEntity> eventEntities = eventDAO.findEvents(userId, lanDeviceId, dateRange.getStartRage(), dateRange.getEndRange());

		// Shared cameras are merged only in the all-devices case; a single-device request has
		// already been resolved to that device's owner.
		if (lanDeviceId == null) {
			List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, "camera");
			for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
				List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(), lanDeviceEntity.getLanDeviceId(), dateRange.getStartRage(), dateRange.getEndRange());
				if (foundEvents != null) {
					eventEntities.addAll(foundEvents);
				}
			}
		}

		eventEntities = sortEventsByDate(eventEntities);

		return convertToDTOs(eventEntities);
	}

	/**
	 * Same selection as getEvents(cameraId, period), but converted with file checks so each DTO
	 * reports whether its jpg and mp4 exist. This costs one existence lookup per stored file.
	 */
	@Override
	@Transactional
	public List<Event> getEventsWithFileExistanceChecking(String cameraId, String period) throws InvalidSessionException {
		log.debug("start getEvents(cameraId=" + cameraId + ", period=" + period + ")");

		Integer lanDeviceId = null;
		Integer userId = authUtils.getCurrentUserId();
		// events from one device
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
		List<EventEntity> eventEntities = eventDAO.findEvents(userId, lanDeviceId, dateRange.getStartRage(), dateRange.getEndRange());

		if (lanDeviceId == null) {
			List<LanDeviceEntity> sharedLanDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, "camera");
			for (LanDeviceEntity lanDeviceEntity : sharedLanDevices) {
				List<EventEntity> foundEvents = eventDAO.findEvents(lanDeviceEntity.getUser().getId(), lanDeviceEntity.getLanDeviceId(), dateRange.getStartRage(), dateRange.getEndRange());
				if (foundEvents != null) {
					eventEntities.addAll(foundEvents);
				}
			}
		}

		eventEntities = sortEventsByDate(eventEntities);

		return convertToDTOs(eventEntities, true);
	}

	/**
	 * Sorts the given list in place, ascending by dateEvent (oldest first), and returns that same
	 * list.
	 */
	private List<EventEntity> sortEventsByDate(List<EventEntity> eventEntities) {
		Collections.sort(eventEntities, new EventsByDateComparator());
		return eventEntities;
	}

	private class EventsByDateComparator implements Comparator<EventEntity> {

		@Override
		public int compare(EventEntity o1, EventEntity o2) {
			return o1.getDateEvent().compareTo(o2.getDateEvent());
		}

	}

	/**
	 * Maps a period keyword to a DateRange. "day" starts at today's midnight, "week" at midnight
	 * seven days back and "month" thirty days back; all end at today's 23:59:59.999. null or "any"
	 * gives an unbounded range, and any other keyword returns null. Example: on the 10th, "week"
	 * spans the 3rd at 00:00 to the 10th at 23:59:59.999, eight calendar days.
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
	 * Midnight, in the default time zone, of the day dayAddition days from today. 0 gives today
	 * and -7 a week ago.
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
	 * Last millisecond of today in the default time zone, so events later today still fall inside
	 * the range.
	 */
	private Date prepareEndRange() {
		GregorianCalendar startRange = new GregorianCalendar();
		startRange.set(Calendar.HOUR_OF_DAY, 23);
		startRange.set(Calendar.MINUTE, 59);
		startRange.set(Calendar.SECOND, 59);
		startRange.set(Calendar.MILLISECOND, 999);

		return startRange.getTime();
	}

	/**
	 * Returns null rather than failing when the event's device does not pass the access check. The
	 * DTO includes the file existence flags.
	 */
	@Override
	public Event getEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start getEvent(eventId=" + eventId + ")");

		authUtils.ensureLoggedIn();

		EventEntity eventEntity = eventDAO.findEventById(eventId);

		if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) {
			return null;
		}

		return convertToDTO(eventEntity, true);
	}

	/**
	 * Access is decided by getLanDeviceByIdWithAccessVerification for the event's device. An event
	 * without a device passes a null id.
	 */
	private boolean canCurrentUserAccessEvent(EventEntity event) throws InvalidSessionException {
		Integer lanDeviceId = event.getLanDevice() != null ? event.getLanDevice().getLanDeviceId() : null;
		LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		return lanDevice != null;
	}

	/**
	 * Soft delete: the row stays and only its deleted flag is set. A recording still running for
	 * the event is stopped first, and a null result from updateEvent is reported as ERROR.
	 */
	@Override
	public RemoveEventResponse removeEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start removeEvent(eventId=" + eventId + ")");

		authUtils.ensureLoggedIn();

		EventEntity eventEntity = eventDAO.findEventById(eventId);

		if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) {
			return new RemoveEventResponse(RemoveEventStatus.FAILED_EVENTNOTFOUND);
		}

		forceStopRecordingIfRequired(eventEntity);
		eventEntity.setDeleted(true);
		EventEntity updatedEvent = eventDAO.updateEvent(eventEntity);

		if (updatedEvent == null) {
			return new RemoveEventResponse(RemoveEventStatus.ERROR);
		} else {
			return new RemoveEventResponse(RemoveEventStatus.SUCCESS);
		}
	}

	/**
	 * A recording counts as live when it was started or at least requested and has no stop date
	 * yet. Only then is the recorder asked to stop it and delete the event.
	 */
	private void forceStopRecordingIfRequired(EventEntity eventEntity) {
		if ((eventEntity.getDateStarted() != null || eventEntity.getDateStartRequested() != null) && eventEntity.getDateStopped() == null) {
			videoRecorderService.forceStopRecordingAndDeleteEvent(eventEntity.getEventId());
		}
	}

	/**
	 * The camera name depends on the current user's id, so the DTO is built for the session that
	 * calls this method. Duration comes from computeDuration. File flags are filled only when
	 * checkFileExistence is true.
	 */
	public Event convertToDTO(EventEntity eventEntity, boolean checkFileExistence) {
		Event dto = new Event();

		LanDeviceEntity lanDevice = eventEntity.getLanDevice();
		Integer userId = authUtils.getCurrentUserId();

		dto.setCameraName(lanDevice.getNameForUserId(userId));
		dto.setDateEvent(eventEntity.getDateEvent());
		dto.setDateStarted(eventEntity.getDateStarted());
		dto.setDateStartRequested(eventEntity.getDateStartRequested());
		dto.setDateStopped(eventEntity.getDateStopped());
		dto.setDateStopRequested(eventEntity.getDateStopRequested());
		dto.setDuration(computeDuration(eventEntity));
		dto.setEventId(eventEntity.getEventId());
		dto.setEventTrigger(eventEntity.getEventtrigger());
		dto.setImageFileSize(eventEntity.getImageFileSize());
		dto.setLanDeviceId(eventEntity.getLanDevice().getLanDeviceId());
		dto.setVideoFileSize(eventEntity.getVideoFileSize());
		dto.setDeletedVideo(eventEntity.getDeletedVideo());
		dto.setDeletedVideoDate(eventEntity.getDeletedVideoDate());
		dto.setDeleted(eventEntity.getDeleted());

		if (checkFileExistence) {
			// A null or zero size means no file was stored, so no lookup is made and the flag is
			// false.
			if (eventEntity.getImageFileSize() != null && eventEntity.getImageFileSize() != 0) {
				dto.setSnapshotExist(existFile(prepareEventFileName(eventEntity, "jpg")));
			} else {
				dto.setSnapshotExist(false);
			}

			// A video flagged as deleted is reported missing without a lookup, even if its size is
			// still recorded.
			if (eventEntity.getVideoFileSize() != null && eventEntity.getVideoFileSize() != 0 && !eventEntity.getDeletedVideo()) {
				dto.setVideoExist(existFile(prepareEventFileName(eventEntity, "mp4")));
			} else {
				dto.setVideoExist(false);
			}

		}

		return dto;
	}

	/**
	 * Looks up the bare event file name, without the snapshotsPath prefix, through the events
	 * files controller. A null or empty name counts as missing.
	 */
	private boolean existFile(String filename) {
		log.debug("start existFile(filename=" + filename + ")");
		if (filename == null || filename.length() == 0) {
			return false;
		}
		return videoRecorderService.getEventsFilesController().fileExists(filename);
	}

	/**
	 * Whole seconds from dateStarted to dateStopRequested, truncated by integer division, or 0
	 * when either date is missing. Example: started 10:00:00.000 with stop requested 10:00:45.900
	 * gives 45.
	 */
	private Integer computeDuration(EventEntity event) {
		if (event != null && event.getDateStarted() != null && event.getDateStopRequested() != null) {
			return (int) ((event.getDateStopRequested().getTime() - event.getDateStarted().getTime()) / 1000);
		} else {
			return 0;
		}
	}

	/**
	 * Converts without any file existence checks.
	 */
	public List<Event> convertToDTOs(List<EventEntity> eventEntities) {
		return convertToDTOs(eventEntities, false);
	}

	/**
	 * A null list gives an empty result. The order of the input is kept.
	 */
	public List<Event> convertToDTOs(List<EventEntity> eventEntities, Boolean checkFileExistance) {
		List<Event> events = new ArrayList<Event>();
		if (eventEntities != null) {
			for (EventEntity eventEntity : eventEntities) {
				events.add(convertToDTO(eventEntity, checkFileExistance));
			}
		}

		return events;
	}

	/**
	 * Last accepted manual recording start per device id, in milliseconds from systemSupport. A
	 * ConcurrentHashMap, shared by all calls to this singleton.
	 */
	Map<Integer, Long> lastRecordingOrderDates = new ConcurrentHashMap<Integer, Long>();

	/**
	 * Returns true when a start order for the device arrives within 500 ms of the last accepted
	 * one. Blocked orders leave the timestamp unchanged. Example: accepted at 1000, an order at
	 * 1400 is blocked and one at 1501 is accepted. Orders every 400 ms are therefore accepted
	 * every other time.
	 */
	private boolean blockProcessingRecordingOrder(Integer deviceId) {
		log.debug("start blockProcessingRecordingOrder(landeviceId=" + deviceId + ")");

		Long lastRecodingTimestamp = lastRecordingOrderDates.get(deviceId);
		long currentTimestamp = (((systemSupport.currentTimeMillis())));
		log.debug("lastRecodingTimestamp for device with landeviceId=" + deviceId + ": " + lastRecodingTimestamp + ".");
		if (lastRecodingTimestamp == null || currentTimestamp - lastRecodingTimestamp > 500) {
			lastRecordingOrderDates.put(deviceId, currentTimestamp);
			return false;
		}

		return true;
	}

	/**
	 * Starts or stops manual recording on a device the current user may access, provided the
	 * product supports recording. A throttled start and a start during an active motion or audio
	 * event both report SUCCESS without starting anything. Stopping acts on whatever event is
	 * active for the device, whatever its trigger.
	 */
	@Override
	public RecordingControlResponse recordingControl(Integer lanDeviceId, boolean isRecording) throws InvalidSessionException {
		log.debug("start recordingControl(lanDeviceId=" + lanDeviceId + ", isRecording=" + isRecording + ")");

		authUtils.ensureLoggedIn();

		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);

		if (device == null) {
			return new RecordingControlResponse(RecordingControlStatus.FAILED_NODEVICEFOUND);
		}

		if (!isProductSupportRecording(device)) {
			log.info("Device with mac address '" + device.getMac() + "' has product without recording support.");
			return new RecordingControlResponse(RecordingControlStatus.FAILED_NOTSUPPORTED);
		}

		if (isRecording) {
			if (blockProcessingRecordingOrder(lanDeviceId)) {
				log.info("Recording order for device with lanDeviceId=" + lanDeviceId + " has been blocked.");
				return new RecordingControlResponse(RecordingControlStatus.SUCCESS);
			}
			Date eventDate = systemSupport.getCurrentDate();
			// A manual start has no snapshot, duration or clip. manageEvent then takes the
			// recording length from the maximum event duration parameter.
			ManageEventResult result = manageEvent(device.getLanDeviceId(), EventTrigger.MANUAL, null, MediaType.VIDEO, null, eventDate, null);

			if (result.status == ManageEventStatus.START_RECORDING) {
				log.info("Starting manual video recording for lan device with landeviceId=" + lanDeviceId + ".");
				startVideoRecording(device, result.event);
				return new RecordingControlResponse(RecordingControlStatus.SUCCESS);
			} else if (result.status == ManageEventStatus.NOTHING) {
				return new RecordingControlResponse(RecordingControlStatus.SUCCESS);
			} else {
				return new RecordingControlResponse(RecordingControlStatus.ERROR);
			}
		} else {
			EventEntity currentEvent = eventDAO.getActiveEvent(device.getLanDeviceId());
			log.info("Stopping manual video recording for lan device with landeviceId=" + lanDeviceId + ".");
			return stopRecording(currentEvent);
		}
	}

	/**
	 * Decides, in one programmatic transaction, what an incoming trigger means for the device's
	 * active event. With no active event a new one is created, its snapshot saved and uploaded,
	 * and emails sent for live MOTION or AUDIO. With an active event: MANUAL during MOTION/AUDIO
	 * does nothing, MOTION/AUDIO during MANUAL records a separate event without video, and
	 * MOTION/AUDIO during MOTION/AUDIO moves the stop time. Every ERROR path rolls back.
	 */
	private ManageEventResult manageEvent(Integer lanDeviceId, EventTrigger eventTrigger, byte[] snapshot, MediaType mediaType, Integer videoDuration, Date eventDate, byte[] videoClip) {
		TransactionStatus transactionStatus = transactionUtility.startTransaction("Manage event transaction", 3);
		try {
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		int timeAddition = prepareTimeAddition(device, eventTrigger, videoDuration);
		EventEntity currentEvent = null;
		// An uploaded clip never joins an active event; each clip always gets a new event of its
		// own.
		if (videoClip == null) {
			currentEvent = eventDAO.getActiveEvent(device.getLanDeviceId());
		}
		// create new event
		if (currentEvent == null) {
			EventEntity event = createEvent(device, eventTrigger, mediaType, videoDuration, snapshot, true, eventDate, videoClip);
			if (event == null) {
				log.warn("Event for device with deviceId=" + device.getLanDeviceId() + " and eventTrigger=" + eventTrigger.name() + " was not saved.");
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(null, ManageEventStatus.ERROR);
			}

			if (snapshot != null) {
				log.debug("Saving snapshot for event " + event);
				// A failed save is only logged; the event stays created and the upload is skipped.
				if (!saveEventFile(snapshot, event, "jpg")) {
					log.warn("Snapshot has not been saved for event " + event + ".");
				} else {
					String filename = snapshotsPath + prepareEventFileName(event, "jpg");
					videoRecorderService.getEventsFilesController().uploadFile(filename);
				}
			}

			// Emails go out only for live MOTION or AUDIO alarms, never for uploaded clips or
			// MANUAL starts.
			if ((eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO) && videoClip == null) {
				sendEmailNotifications(device, eventTrigger, snapshot);
			}
			// The commit comes before START_RECORDING is returned, so the event is persisted
			// before the caller hands it to the recorder.
			transactionUtility.commitTransaction(transactionStatus);
			if (videoClip == null && isVideoRecording(device, eventTrigger, mediaType)) {
				return new ManageEventResult(event, ManageEventStatus.START_RECORDING);
			} else {
				return new ManageEventResult(event, ManageEventStatus.NOTHING);
			}
		}
		// an event is already active
		else {
			// manual trigger during active motion or audio event: nothing to do
			if (eventTrigger == EventTrigger.MANUAL && (currentEvent.getEventtrigger().equals(EventTrigger.MOTION.name()) || currentEvent.getEventtrigger().equals(EventTrigger.AUDIO.name()))) {
				log.debug("Detect MANUAL event during MOTION/AUDIO event");
				transactionUtility.rollbackTransaction(transactionStatus);
				return new ManageEventResult(null, ManageEventStatus.NOTHING);
			}
			// is motion or audio detection during active manual event or motion or
			// audio event?
			else if ((eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO) && currentEvent.getEventtrigger().equals(EventTrigger.MANUAL.name())) {
				log.debug("Detect MOTION/AUDIO event during MANUAL event");
				EventEntity event = createEvent(device, eventTrigger, mediaType, videoDuration, snapshot, false, eventDate, videoClip);
				if (event == null) {
					transactionUtility.rollbackTransaction(transactionStatus);
					return new ManageEventResult(event, ManageEventStatus.ERROR);
				}
				if (saveEventFile(snapshot, event, "jpg")) {
					String filename = snapshotsPath + prepareEventFileName(event, "jpg");
					videoRecorderService.getEventsFilesController().uploadFile(filename);
				}
				sendEmailNotifications(device, eventTrigger, snapshot);
				transactionUtility.commitTransaction(transactionStatus);
				return new ManageEventResult(event, ManageEventStatus.NOTHING);
			} else if ((eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO) && (currentEvent.getEventtrigger().equals(EventTrigger.MOTION.name()) || currentEvent.getEventtrigger().equals(EventTrigger.AUDIO.name()))) {
				log.debug("Detect MOTION/AUDIO event during MOTION/AUDIO event");
				try {
					currentEvent.setDateStopRequested(increaseDateWithLimit(timeAddition, currentEvent));
				} catch (Exception e) {
					log.warn("Exception during increaseDateWithLimit for eventId = " + currentEvent.getEventId() + " and mac = " + currentEvent.getLanDevice().getMac());
					transactionUtility.rollbackTransaction(transactionStatus);
					return new ManageEventResult(currentEvent, ManageEventStatus.ERROR);
				}
				if (eventDAO.updateEvent(currentEvent) == null) {
					transactionUtility.rollbackTransaction(transactionStatus);
					return new ManageEventResult(currentEvent, ManageEventStatus.ERROR);

				}
				transactionUtility.commitTransaction(transactionStatus);
				return new ManageEventResult(currentEvent, ManageEventStatus.PROLONG_RECORDING);
			} else {
				transactionUtility.commitTransaction(transactionStatus);
				return new ManageEventResult(null, ManageEventStatus.NOTHING);
			}
		}
		} catch (RuntimeException e) {
			if (!transactionStatus.isCompleted()) {
				transactionUtility.rollbackTransaction(transactionStatus);
			}
			throw e;
		}
	}

	/**
	 * Builds and persists the event row. For a live recording, the start request is set to now and
	 * the stop request to now plus prepareTimeAddition seconds. For an uploaded clip, the clip is
	 * taken to end at eventDate and to last videoclip_duration seconds. Example: eventDate
	 * 12:00:30 with videoclip_duration 20 gives start 12:00:10 and stop 12:00:30. Otherwise no
	 * recording dates are set. A null from eventDAO.createEvent is what manageEvent treats as
	 * failure.
	 */
	private EventEntity createEvent(LanDeviceEntity device, EventTrigger eventTrigger, MediaType mediaType, Integer videoDuration, byte[] snapshot, boolean recordVideoAllowed, Date eventDate,
			byte[] videoClip) {
		EventEntity event = new EventEntity();
		event.setLanDevice(device);
		event.setEventtrigger(eventTrigger.name());
		event.setDateEvent(eventDate);
		if (snapshot != null) {
			event.setImageFileSize(snapshot.length);
		}
		if (videoClip == null && recordVideoAllowed && isVideoRecording(device, eventTrigger, mediaType)) {
			Date currentDate = systemSupport.getCurrentDate();
			event.setDateStartRequested(currentDate);
			int timeAddition = prepareTimeAddition(device, eventTrigger, videoDuration);
			event.setDateStopRequested(increaseDate(currentDate, timeAddition));
		} else if (videoClip != null) {
			event.setDateStopRequested(eventDate);
			event.setDateStopped(eventDate);
			String videoClipDurationValue = device.getParamValue("videoclip_duration");
			// A missing parameter counts as 0 seconds; a non-numeric value throws
			// NumberFormatException.
			int videoClipDuration = (videoClipDurationValue == null) ? 0 : Integer.parseInt(videoClipDurationValue);
			Date startDate = increaseDate(eventDate, -videoClipDuration);
			event.setDateStarted(startDate);
			event.setDateStartRequested(startDate);
		}
		return eventDAO.createEvent(event);
	}

	private boolean isVideoRecording(LanDeviceEntity device, EventTrigger eventTrigger,
			MediaType mediaType) {
		// && binds tighter than ||, so MANUAL always records. MOTION and AUDIO record only when
		// record_video is ON and the media type is VIDEO.
		return isVideoRecordingEnabled(device) && mediaType == MediaType.VIDEO || eventTrigger == EventTrigger.MANUAL;
	}

	/**
	 * Collects connection settings from the device parameters and hands the committed event to the
	 * video recorder service. For MOTION or AUDIO events with event_led_light ON, the illumination
	 * is switched on first.
	 */
	private void startVideoRecording(LanDeviceEntity device, EventEntity event) {
		log.debug("start startVideoRecording(device with lanDeviceId=" + device.getLanDeviceId() + ", event with eventId=" + event.getEventId() + ".");

		if (isMotionOrAudioEvent(event) && isEventLedLightEnabled(device)) {
			switchIllumination(device, true);
		}

		String path = device.getParamValue("path");
		String viewerUsername = device.getParamValue("viewer_user");
		String viewerPassword = device.getParamValue("viewer_pass");
		String resolution = device.getParamValue("resolution");
		// A device without a stored encoding is treated as MJPEG.
		String videoEncoding = device.getVideoEncoding() == null ? "MJPEG" : device.getVideoEncoding();

		// MJPEG streams use the device's own port. Other encodings use the rtsp_port parameter,
		// which must then hold a number.
		int port = videoEncoding.equals("MJPEG") ? device.getPort() : Integer.parseInt(device.getParamValue("rtsp_port"));
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		boolean supportsRtcpOverRtsp = driver.isRtcpOverRtspSupported();
		boolean audioEnabled = cameraHasAudioEnabled(device);

		videoRecorderService.startRecording(event, device.getIpAddress(), port, viewerUsername, viewerPassword, path, resolution, videoEncoding, supportsRtcpOverRtsp, audioEnabled);
	}

	private boolean cameraHasAudioEnabled(LanDeviceEntity device) {
		// Audio is recorded only from non-MJPEG streams, on devices whose has_mute_audio is ON and
		// whose mute_audio is not ON. A missing parameter counts as not ON.
		return !"MJPEG".equals(device.getVideoEncoding()) && "ON".equals(device.getParamValue("has_mute_audio")) && !"ON".equals(device.getParamValue("mute_audio"));
	}

	private boolean isMotionOrAudioEvent(EventEntity event) {
		return event.getEventtrigger() != null && (event.getEventtrigger().equals("MOTION") || event.getEventtrigger().equals("AUDIO"));
	}

	private boolean isEventLedLightEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("event_led_light"));
	}

	/**
	 * Sends illumination ON or OFF through the device driver. The returned status is only logged,
	 * so a failed switch never stops the caller.
	 */
	private void switchIllumination(LanDeviceEntity device, boolean enable) {
		log.trace("start switchIllumination(deviceId=" + device.getLanDeviceId() + ", enable=" + enable + ")");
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
	 * Saves the active event as it is, then asks the recorder to stop it by id. A null event means
	 * nothing is recording and yields FAILED_NORECORDING. A failed save yields ERROR without
	 * contacting the recorder.
	 */
	private RecordingControlResponse stopRecording(EventEntity event) {
		if (event == null) {
			log.debug("start stopRecording(event=null)");
			return new RecordingControlResponse(RecordingControlStatus.FAILED_NORECORDING);
		}
		log.debug("start stopRecording(event with eventId=" + event.getEventId() + ")");
		EventEntity updatedEvent = eventDAO.updateEvent(event);
		if (updatedEvent == null) {
			return new RecordingControlResponse(RecordingControlStatus.ERROR);
		} else {
			videoRecorderService.stopRecording(updatedEvent.getEventId());
			return new RecordingControlResponse(RecordingControlStatus.SUCCESS);
		}
	}

	/**
	 * Maps every owned and shared device of the current user to false, then overwrites with true
	 * those that have an active event. Shared devices are queried with a null type, unlike the
	 * camera-only lookups in the event queries. Either DAO list may be null; when both are null
	 * the map comes back empty.
	 */
	@Override
	public Map<Integer, Boolean> getRecordingStatus() throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();

		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), null);
		if (devices == null) {
			devices = sharedDevices;
		} else {
			if (sharedDevices != null) {
				// addAll appends to the list the DAO returned, so that list must be modifiable.
				devices.addAll(sharedDevices);
			}
		}
		if (devices == null) {
			return states;
		}
		for (LanDeviceEntity device : devices) {
			states.put(device.getLanDeviceId(), false);
		}

		List<LanDeviceEntity> devicesWithActiveEvents = lanDeviceDAO.findLanDevicesByUserIdWithActiveEvents(authUtils.getCurrentUserId());
		List<LanDeviceEntity> sharedDevicesWithActiveEvents = lanDeviceDAO.findLanDevicesSharedWithUserWithActiveEvents(authUtils.getCurrentUserId(), null);
		if (devicesWithActiveEvents == null) {
			devicesWithActiveEvents = sharedDevicesWithActiveEvents;
		} else {
			if (sharedDevicesWithActiveEvents != null) {
				devicesWithActiveEvents.addAll(sharedDevicesWithActiveEvents);
			}
		}
		if (devicesWithActiveEvents == null) {
			return states;
		}
		for (LanDeviceEntity device : devicesWithActiveEvents) {
			states.put(device.getLanDeviceId(), true);
		}

		return states;
	}

	/**
	 * Recording length in seconds. For MOTION and AUDIO it is the duration sent by the device, or
	 * else the video_recording_duration parameter. For MANUAL it is the global maximum event
	 * duration. A null trigger or a device without parameters gives 0.
	 */
	private int prepareTimeAddition(LanDeviceEntity device, EventTrigger eventTrigger, Integer videoDuration) {
		log.debug("start prepareTimeAddition(device with lanDeviceId=" + device.getLanDeviceId() + ", eventTrigger=" + eventTrigger + ", videoDuration=" + videoDuration + ")");

		if (eventTrigger == null) {
			log.warn("Unexpected event trigger: " + eventTrigger + ".");
			return 0;
		}

		if (device == null || device.getLanDeviceParams() == null) {
			log.warn("Incorrect lan device. Device is null or params are null");
			return 0;
		}

		if (eventTrigger == EventTrigger.MOTION || eventTrigger == EventTrigger.AUDIO) {
			return videoDuration == null ? getVideoRecordingDuration(device) : videoDuration;
		} else {
			return parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION);
		}
	}

	/**
	 * Adds timeAddition seconds; a negative value moves the date back, as createEvent does for
	 * clips.
	 */
	private Date increaseDate(Date date, int timeAddition) {
		return new Date(date.getTime() + timeAddition * 1000);
	}

	/**
	 * The new stop time is now plus timeAddition seconds, but never later than the event start
	 * plus the maximum duration. Example: limit 300 s, started 10:00:00, now 10:04:30 and
	 * timeAddition 60 give 10:05:30, capped to 10:05:00. When dateStarted is null,
	 * dateStartRequested serves as the start.
	 */
	private Date increaseDateWithLimit(int timeAddition, EventEntity currentEvent) {
		int durationLimit = parameterService.getIntegerParameterValue(ParameterCode.LANDEVICE_EVENT_MAX_DUARATION);
		Date currentDate = systemSupport.getCurrentDate();
		Date dateStopRequest = new Date(currentDate.getTime() + timeAddition * 1000);
		Date dateStart = currentEvent.getDateStarted();
		if (dateStart == null) {
			log.debug("dateStarted was null, using dateStartRequest instead (event = " + currentEvent + ")");
			dateStart = currentEvent.getDateStartRequested();
		}
		Date dateStopLimited = new Date(dateStart.getTime() + durationLimit * 1000);

		if (dateStopRequest.before(dateStopLimited)) {
			return dateStopRequest;
		} else {
			return dateStopLimited;
		}
	}

	// it is how often can event be handled from one camera
	Map<Integer, Long> lastEventDates = new HashMap<Integer, Long>();
	/**
	 * Same kind of throttle as blockProcessingRecordingOrder, with a 2000 ms window per device.
	 * Rejected alarms leave the timestamp unchanged. The map is a plain HashMap shared by all
	 * calls.
	 */
	private synchronized boolean blockProcessing(Integer deviceId) {
		log.debug("start blockProcessing(device with landeviceId=" + deviceId + ")");

		Long lastEventTimestamp = lastEventDates.get(deviceId);
		long currentTimestamp = (((systemSupport.currentTimeMillis())));
		log.debug("lastEventDate for device with landeviceId=" + deviceId + ": " + lastEventTimestamp + ".");
		if (lastEventTimestamp == null || currentTimestamp - lastEventTimestamp > 2 * 1000) {
			lastEventDates.put(deviceId, currentTimestamp);
			return false;
		}
		return true;
	}

	/**
	 * Entry point for alarms sent by devices; no user session is checked. The checks run in a
	 * fixed order and the first failure decides the status: device id, trigger, media type,
	 * two-second throttle, device existence and deletion, validity date, alarm feature, motion or
	 * audio switch, hourly alarm limit, no-alarm schedule. The throttle runs before the device
	 * lookup, so alarms for unknown ids are timed too.
	 */
	@Override
	public ProcessEventResponse processEvent(Integer lanDeviceId, String eventType, byte[] snapshot, String mediaType, Integer videoDuration, Date eventDate, byte[] videoClip) {
		log.debug("start processEvent(lanDeviceId=" + lanDeviceId + "eventType=" + eventType + ", snapshot=" + snapshot + ", mediaType=" + mediaType + ", videoDuration=" + videoDuration + ", eventDate="
				+ eventDate + ", videoClip=" + videoClip + ")");

		if (lanDeviceId == null) {
			log.debug("Lan device id is null.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_INVALIDDEVICEID);
		}

		EventTrigger eventTrigger = getEventTrigger(eventType);
		// MANUAL belongs to recordingControl and is refused here, as is any unknown name.
		if (eventTrigger == null || eventTrigger == EventTrigger.MANUAL) {
			return new ProcessEventResponse(ProcessEventStatus.FAILED_INVALIDTRIGGERTYPE);
		}

		MediaType eventMediaType = getMediaType(mediaType);
		if (eventMediaType == null) {
			return new ProcessEventResponse(ProcessEventStatus.FAILED_INVALIDMEDIATYPE);
		}

		if (blockProcessing(lanDeviceId)) {
			log.debug("Event processing for device with lanDeviceId=" + lanDeviceId + " has been blocked.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_PERIODEXCEEDED);
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			log.debug("Not found lan device by lanDeviceId=" + lanDeviceId + ".");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_NODEVICEFOUND);
		}

		if (device.isDeleted()) {
			log.debug("Lan device with lanDeviceId=" + lanDeviceId + " is removed.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_NODEVICEFOUND);
		}

		if (!isLanDeviceValid(device)) {
			log.info("Device with mac address '" + device.getMac() + "' has exceeded the expiry date.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_EXCEEDEDEXPIRYDATED);
		}

		if (!isProductSupportAlarms(device)) {
			log.info("Device with mac address '" + device.getMac() + "' has product without alarm support.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_PRODUCTWITHOUTALARMSUPPORT);
		}

		if (eventTrigger == EventTrigger.MOTION && !isMotionDetectionEnabled(device)) {
			return new ProcessEventResponse(ProcessEventStatus.FAILED_MOTIONDETECTIONDISABLED);
		}

		if (eventTrigger == EventTrigger.AUDIO && !isAudioDetectionEnabled(device)) {
			return new ProcessEventResponse(ProcessEventStatus.FAILED_AUDIODETECTIONDISABLED);
		}

		// The limit check runs after the enable checks, so disabled alarms never use up the hourly
		// quota. An uploaded clip is flagged so it can pass as the follow-up of an earlier alarm.
		if (isAlarmLimit(device, videoClip != null)) {
			log.debug("Alarm limit for device with mac address '" + device.getMac() + "' is reached.");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_EXCEEDEDALARMLIMIT);
		}

		if (isAlarmOutOfPeriod(device)) {
			log.debug("Alarm for device with mac address '" + device.getMac() + "' is in range no alarm schedule");
			return new ProcessEventResponse(ProcessEventStatus.FAILED_ALARMOUTSIDEPERIOD);
		}

		// Without a snapshot or clip, the server fetches one from the camera itself.
		if (snapshot == null && videoClip == null) {
			log.debug("Provided snapshot is null. Downloading snapshot manually.");
			snapshot = getCameraSnapshot(device);
		}

		Date currentDate = systemSupport.getCurrentDate();
		// The device's clock is trusted only within ten minutes (600000 ms). A missing date, or
		// one further off in either direction, is replaced by the server time. Example: an event
		// stamped 15 minutes ago is stored with the current date.
		if (eventDate == null || Math.abs(eventDate.getTime() - currentDate.getTime()) > 10 * 60 * 1000) {
			log.debug("There is significant difference between event date and current date (eventDate=" + eventDate + ", currentDate=" + currentDate + ").");
			eventDate = currentDate;
		}

		ManageEventResult result = manageEvent(device.getLanDeviceId(), eventTrigger, snapshot, eventMediaType, videoDuration, eventDate, videoClip);

		// video clip was delivered with the event
		if (videoClip != null && result.event != null) {
			String videoClipFilePath = null;
			// Brickcom clips are saved directly under the .mp4 name, other makes under .3gp.
			// Either way convertToMP4 writes to the .mp4 name, and its return value becomes the
			// video size.
			if (isBrickcomCamera(device)) {
				videoClipFilePath = snapshotsPath + prepareEventFileName(result.event, "mp4");
			} else {
				videoClipFilePath = snapshotsPath + prepareEventFileName(result.event, "3gp");
			}
			long videoClipFileSize = 0;
			if (systemSupport.saveFile(videoClipFilePath, videoClip)) {
				String videooutFilePath = null;
				videooutFilePath = snapshotsPath + prepareEventFileName(result.event, "mp4");
				String resolution = device.getParamValue("resolution");
				videoClipFileSize = videoPostprocessingService.convertToMP4(videoClipFilePath, videooutFilePath, resolution, device.getVideoEncoding());

				// For Brickcom the input and output names are equal, so the saved file is kept. A
				// .3gp original is removed after conversion.
				if (!videoClipFilePath.equals(videooutFilePath)) {
					log.debug("videoclip file name (" + videoClipFilePath + ") and mp4 file name (" + videooutFilePath + ") are different, removing original file");
					systemSupport.deleteFile(videoClipFilePath);
				}

				// update video path to mp4 (that what we should record to file list and
				// do a poster).
				videoClipFilePath = videooutFilePath;

				result.event.setVideoFileSize((int) videoClipFileSize);
			} else {
				log.warn("Video clip with name '" + videoClipFilePath + "' has not been saved for event " + result.event + ".");
			}

			String snapshotFilePath = snapshotsPath + prepareEventFileName(result.event, "jpg");
			// When no snapshot came with the clip, a poster is taken from the converted video, and
			// its size becomes the image size.
			if (snapshot == null) {
				String resolution = device.getParamValue("resolution");
				long snapshotSize = videoPostprocessingService.convertToPoster(videoClipFilePath, snapshotFilePath, resolution, device.getVideoEncoding());
				result.event.setImageFileSize((int) snapshotSize);
			}

			videoPostprocessingService.hintVideoFile(videoClipFilePath);
			// Products without alarm video recording keep only the poster: the clip file is
			// deleted and the video size cleared.
			if (productSupportAlarmVideoRecording(device)) {
				videoRecorderService.getEventsFilesController().uploadFile(videoClipFilePath);
			} else {
				systemSupport.deleteFile(videoClipFilePath);
				result.event.setVideoFileSize(null);
			}
			videoRecorderService.getEventsFilesController().uploadFile(snapshotFilePath);

			// The sizes set above are persisted only by this update. A failure is logged, and the
			// response is still SUCCESS.
			if (eventDAO.updateEvent(result.event) == null) {
				log.warn("Failed to update event wth eventId=" + result.event.getEventId() + ".");
			}
		}

		// A recording starts only when the product also supports alarm video recording. Prolonging
		// sends the new stop request to the running recorder.
		if (result.status == ManageEventStatus.START_RECORDING && productSupportAlarmVideoRecording(device)) {
			log.info("Starting video recording for lan device with landeviceId=" + device.getLanDeviceId() + " by motion detection.");
			startVideoRecording(device, result.event);
		} else if (result.status == ManageEventStatus.PROLONG_RECORDING) {
			log.info("Prolong current video recording for lan device with landeviceId=" + device.getLanDeviceId() + " by motion detection.");
			videoRecorderService.updateRequestedStopTime(result.event.getEventId(), result.event.getDateStopRequested());
		}

		if (result.status == ManageEventStatus.ERROR) {
			return new ProcessEventResponse(ProcessEventStatus.ERROR);
		} else {
			// The DTO is built by the entity's own toDTO rather than convertToDTO, which needs the
			// current user's id.
			Event event = result.event == null ? null : result.event.toDTO();
			return new ProcessEventResponse(ProcessEventStatus.SUCCESS, event);
		}
	}

	private boolean productSupportAlarmVideoRecording(LanDeviceEntity device) {
		return "ON".equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING));
	}

	/**
	 * Case-insensitive match on the enum names; null or unknown text gives null.
	 */
	private EventTrigger getEventTrigger(String eventType) {
		for (EventTrigger trigger : EventTrigger.values()) {
			if (trigger.name().equalsIgnoreCase(eventType)) {
				return trigger;
			}
		}
		return null;
	}

	private MediaType getMediaType(String mediaType) {
		for (MediaType type : MediaType.values()) {
			if (type.name().equalsIgnoreCase(mediaType)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Sends one email per distinct address from the email_notification_ parameters, in the device
	 * owner's language. The %CAMERANAME% placeholder is mapped to the device name, and the
	 * snapshot is attached as snapshot.jpg when present. Any trigger other than MOTION uses the
	 * audio template.
	 */
	private void sendEmailNotifications(LanDeviceEntity device, EventTrigger eventTrigger, byte[] snapshot) {
		if (device == null) {
			return;
		}

		Set<String> emailAddresses = getEmailAddresses(device);

		if (emailAddresses == null || emailAddresses.isEmpty()) {
			log.debug("No email addresses to send email notifications about event.");
			return;
		}

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", device.getName());

		Map<String, ByteArrayResource> attachments = new HashMap<String, ByteArrayResource>();
		if (snapshot != null) {
			attachments.put("snapshot.jpg", new ByteArrayResource(snapshot));
		}

		for (String emailAddress : emailAddresses) {
			EmailCode emailCode = eventTrigger == EventTrigger.MOTION ? EmailCode.MOTION_DETECTION : EmailCode.AUDIO_DETECTION;
			emailNotificationService.sendEmail(emailAddress, emailCode, device.getUser().getLanguage(), placeholders, attachments);
		}
	}

	private boolean isBrickcomCamera(LanDeviceEntity device) {
		// Exact, case-sensitive match on the make name.
		return device.getDeviceDesc().getMake().equals("Brickcom");
	}

	private boolean isMotionDetectionEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("motion_detection"));
	}

	private boolean isAudioDetectionEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("audio_detection"));
	}

	/**
	 * Last accepted alarm time for one device, and whether a clip upload is expected next.
	 * waitingForVideoclip is true when the alarm came without a clip while alarm_video_clip was
	 * ON.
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
	 * Plain HashMap keyed by device id. Entries are replaced on each accepted alarm; the only
	 * in-place change is clearing waitingForVideoclip.
	 */
	Map<Integer, LastAlarmDate> lastAlarmDates = new HashMap<Integer, LastAlarmDate>();

	/**
	 * Returns true when the alarm must be dropped because the device's alarm_limit per hour was
	 * reached. Alarms are spaced 3600000 / alarm_limit ms apart: alarm_limit 4 allows one every
	 * 900000 ms (15 minutes), and 0 means no limit. A clip arriving while the last alarm waits for
	 * one passes once without moving the timestamp, so it does not count as a new alarm. The first
	 * alarm from a device always passes.
	 */
	private synchronized boolean isAlarmLimit(LanDeviceEntity device, boolean isVideoclip) {
		LastAlarmDate lastEvent = lastAlarmDates.get(device.getLanDeviceId());
		Long lastEventTimestamp = lastEvent != null ? lastEvent.date : null;
		long currentTimestamp = (((systemSupport.currentTimeMillis())));
		log.debug("lastEventDate for device with landeviceId=" + device.getLanDeviceId() + ": " + lastEventTimestamp + ".");

		Boolean waitForVideoclip = !isVideoclip && "ON".equals(device.getParamValue("alarm_video_clip"));
		if (waitForVideoclip) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " is waiting for videoclip");
		}

		if (isVideoclip && (lastEvent != null && lastEvent.waitingForVideoclip)) {
			lastEvent.waitingForVideoclip = false;
			return false;
		}

		if (lastEventTimestamp != null) {
			// Read only once a previous alarm exists. A missing or non-numeric alarm_limit throws
			// here.
			int alarmLimit = Integer.parseInt(device.getParamValue("alarm_limit"));
			if (alarmLimit == 0) {
				lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
				return false;
			}
			// Integer division: alarm_limit 7 gives 514285 ms.
			long period = 3600000 / alarmLimit;

			if (currentTimestamp - lastEventTimestamp > period) {
				lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
				return false;
			} else {
				return true;
			}
		} else {
			lastAlarmDates.put(device.getLanDeviceId(), new LastAlarmDate(currentTimestamp, waitForVideoclip));
			return false;
		}
	}

	/**
	 * Seconds. Blank or missing gives 0, which makes a new recording's stop request equal to its
	 * start request.
	 */
	private int getVideoRecordingDuration(LanDeviceEntity device) {
		String value = device.getParamValue("video_recording_duration");
		return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value);
	}

	/**
	 * Groups parameters named no_alarm_start_time_X, no_alarm_end_time_X and no_alarm_weekdays_X
	 * by their suffix X, one period each. Only suffixes that have a start time produce a period. A
	 * missing end time or weekdays value is passed on as null.
	 */
	private List<NoAlarmPeriod> getNoAlarmPeriods(LanDeviceEntity device) {
		Map<String, String> startTimes = new HashMap<String, String>();
		Map<String, String> endTimes = new HashMap<String, String>();
		Map<String, String> weekdays = new HashMap<String, String>();

		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().startsWith("no_alarm_start_time_")) {
				startTimes.put(param.getName().replace("no_alarm_start_time_", ""), param.getValue());
			}
			if (param.getName().startsWith("no_alarm_end_time_")) {
				endTimes.put(param.getName().replace("no_alarm_end_time_", ""), param.getValue());
			}
			if (param.getName().startsWith("no_alarm_weekdays_")) {
				weekdays.put(param.getName().replace("no_alarm_weekdays_", ""), param.getValue());
			}
		}

		List<NoAlarmPeriod> noAlarmPeriods = new ArrayList<EventServiceImpl.NoAlarmPeriod>();

		for (String key : startTimes.keySet()) {
			NoAlarmPeriod noAlarmPeriod = new NoAlarmPeriod(startTimes.get(key), endTimes.get(key), weekdays.get(key));
			noAlarmPeriods.add(noAlarmPeriod);
		}

		return noAlarmPeriods;
	}

	/**
	 * Returns true when now falls inside a no-alarm period. The date is moved onto the epoch day
	 * and the seconds are cleared, matching how HH:mm values parse, so only hour and minute are
	 * compared. The bounds are exclusive: for a 22:00 to 23:00 window on today's weekday, 22:00 is
	 * allowed and 22:01 is blocked. A window whose start is later than its end spans midnight.
	 */
	private boolean isAlarmOutOfPeriod(LanDeviceEntity device) {
		GregorianCalendar currentDate = new GregorianCalendar();
		// The weekday is read before the date is moved, because it must come from today.
		int currentDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);

		currentDate.set(Calendar.DAY_OF_MONTH, 1);
		currentDate.set(Calendar.MONTH, 0);
		currentDate.set(Calendar.YEAR, 1970);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		Date currentTime = currentDate.getTime();

		List<NoAlarmPeriod> noAlarmPeriods = getNoAlarmPeriods(device);
		for (NoAlarmPeriod noAlarmPeriod : noAlarmPeriods) {
			if (noAlarmPeriod.weekdays.contains(currentDayOfWeek) && (noAlarmPeriod.startTime.after(noAlarmPeriod.endTime)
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

	/**
	 * Package-private. Collecting into a set drops an address listed under several parameters.
	 */
	Set<String> getEmailAddresses(LanDeviceEntity device) {
		Set<String> addresses = new HashSet<String>();

		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().startsWith("email_notification_")) {
				addresses.add(param.getValue());
			}
		}

		return addresses;
	}

	/**
	 * Returns false without writing when there is no data or the event has no id yet; otherwise
	 * returns the result of systemSupport.saveFile.
	 */
	private boolean saveEventFile(byte[] eventFile, EventEntity event, String fileExtension) {
		log.debug("start saveSnapshotToFile(eventFile=" + eventFile + " ,event with evetId=" + event.getEventId() + ")");

		if (eventFile == null || event == null || event.getEventId() == null) {
			return false;
		}
		String filename = snapshotsPath + prepareEventFileName(event, fileExtension);
		return systemSupport.saveFile(filename, eventFile);
	}

	/**
	 * Names a file by event time and id: event 42 gives a 14-digit yyyyMMddHHmmss stamp, then
	 * _42.jpg. The same name is rebuilt whenever the file is uploaded or checked, so dateEvent and
	 * eventId must not change after the file is written.
	 */
	private String prepareEventFileName(EventEntity event, String extension) {
		return Utils.formatDate(event.getDateEvent(), "yyyyMMddHHmmss") + "_" + event.getEventId() + "." + extension;
	}

	/**
	 * A new SimpleDateFormat is created on every call and parses in the default time zone. Text
	 * that does not parse is logged and yields null.
	 */
	private Date convertTextToDate(String date, String format) {
		DateFormat formatter = new SimpleDateFormat(format);
		try {
			return formatter.parse(date);
		} catch (ParseException e) {
			log.info("Error occured converting text " + date + " to date: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Runs on its own thread from handleSnapshot. It attaches a snapshot, identified by MAC
	 * address, to the device's most recent event when that event has no image yet.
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

			LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
			if (device == null) {
				log.warn("Not found lan device by mac address '" + macAddress + "'.");
				return;
			}

			if (device.isDeleted()) {
				log.warn("Device with mac address '" + macAddress + "' is deleted.");
				return;
			}

			EventEntity event = eventDAO.findLastEventByLanDeviceId(device.getLanDeviceId());
			if (event == null) {
				log.debug("Not found event for lan device " + device);
				return;
			}

			// An existing image is never overwritten.
			if (event.getImageFileSize() != null && event.getImageFileSize() > 0) {
				log.debug("Event already has photo!");
				return;
			}

			if (saveEventFile(snapshot, event, "jpg")) {
				log.debug("Snapshot for evenet with eventId=" + event.getEventId() + " has been saved.");
				// The size is set only after the file was written successfully.
				event.setImageFileSize(snapshot.length);
				if (eventDAO.updateEvent(event) == null) {
					log.warn("Image size for event with eventId=" + event.getEventId() + " has not been updated.");
				}
				String filename = snapshotsPath + prepareEventFileName(event, "jpg");
				videoRecorderService.getEventsFilesController().uploadFile(filename);
			}
		}

		EventEntity retrieveEvent(Integer eventId) {
			EventEntity event = null;
			try {
				int attemptsCount = 0;
				do {
					log.debug("Logging for event iteration " + attemptsCount + ".");
					event = eventDAO.findLastEventByLanDeviceId(eventId);
					if (!isSuitableEvent(event)) {
						attemptsCount++;
						Thread.sleep(1000);
					}
				} while (attemptsCount < 5 && !isSuitableEvent(event));
			} catch (InterruptedException e) {
				log.warn("Error occured during finding event: " + e.getMessage());
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
			}

			return event;
		}

		/**
		 * Suitable means the event exists and has no image size recorded.
		 */
		boolean isSuitableEvent(EventEntity event) {
			if (event == null) {
				return false;
			}

			return event.getImageFileSize() == null || event.getImageFileSize() == 0;
		}
	}

	/**
	 * Returns at once. The work runs on a new, unmanaged thread, outside this method's
	 * transaction, and its failures never reach the caller.
	 */
	@Override
	@Transactional
	public void handleSnapshot(String macAddress, byte[] snapshot) {
		log.debug("start handleSnapshot(macAddress=" + macAddress + ", snapshot=" + snapshot + ")");
		Thread thread = new Thread(new EventSnapshotUpdater(macAddress, snapshot));
		thread.start();
	}

	/**
	 * Products without the LANDEVICE_VALIDITY feature never expire. Otherwise the device stays
	 * valid through the whole validTo day, since both dates are compared without their time.
	 */
	private boolean isLanDeviceValid(LanDeviceEntity device) {
		if (device == null) {
			return false;
		}

		if (device.getProduct().getProductFeature(DeviceFeatureCode.LANDEVICE_VALIDITY) == null) {
			return true;
		}

		DateWithoutTimeComparator comparator = new DateWithoutTimeComparator();
		return comparator.compare(device.getValidTo(), systemSupport.getCurrentDate()) >= 0;
	}

	private boolean isProductSupportAlarms(LanDeviceEntity device) {
		return ("ON").equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.ALARM));
	}

	private boolean isProductSupportRecording(LanDeviceEntity device) {
		return ("ON").equalsIgnoreCase(device.getProductFeatureValue(DeviceFeatureCode.VIDEORECORDING));
	}

	/**
	 * Compares only the calendar day, in the default time zone; times within a day are ignored.
	 */
	class DateWithoutTimeComparator implements Comparator<Date> {

		@Override
		public int compare(Date date1, Date date2) {
			return truncateTime(date1).compareTo(truncateTime(date2));
		}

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
	 * Takes a snapshot through the camera driver at the resolution parameter. With event_led_light
	 * ON, the light is switched on first and switched off afterwards only when record_video is not
	 * ON, so it stays lit while record_video is ON.
	 */
	private byte[] getCameraSnapshot(LanDeviceEntity device) {
		if (device == null) {
			log.warn("Trying take snapshot for null lan device.");
			return null;
		}

		GenericCamera driver = (GenericCamera) deviceDriverFactory.getDriver(device);

		if (driver == null) {
			log.warn("Not found driver for lan device wit landeviceId=" + device.getLanDeviceId() + ".");
			return null;
		}

		if (isEventLedLightEnabled(device)) {
			switchIllumination(device, true);
		}

		String resolution = device.getParamValue("resolution");
		log.debug("getting snapshot from camera (id = " + device.getLanDeviceId() + ", resolution = " + resolution + ")");
		byte[] snapshot = driver.getCurrentSnapshot(device, resolution);

		if (isEventLedLightEnabled(device) && !isVideoRecordingEnabled(device)) {
			switchIllumination(device, false);
		}

		return snapshot;
	}

	/**
	 * Replaces the snapshot of a known event: saves the file, uploads it and stores the new size.
	 * A null id or null data, an unknown event or a failed save each end the call with only a
	 * warning logged.
	 */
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

		EventEntity event = eventDAO.findEventById(eventId);

		if (event == null) {
			log.warn("Not found event for eventId=" + eventId + " in order to update its snapshot.");
			return;
		} else {
			if (!saveEventFile(snapshot, event, "jpg")) {
				log.warn("Snapshot for event with eventId=" + eventId + " has not been saved");
				return;
			} else {
				String filename = snapshotsPath + prepareEventFileName(event, "jpg");
				videoRecorderService.getEventsFilesController().uploadFile(filename);
				log.info("Snapshot for event with eventId=" + eventId + " has been saved.");
				event.setImageFileSize(snapshot.length);
			}
		}

		if (eventDAO.updateEvent(event) == null) {
			log.warn("Snapshot lenght for event with eventId=" + eventId + " has not been updated.");
			return;
		} else {
			log.info("Snapshot for event with eventId=" + eventId + " has been updaet successfuly.");
		}
	}

	/**
	 * Bulk soft delete. Unknown or inaccessible ids are dropped and set the status to FAILED,
	 * while the remaining ids are still deleted. Running recordings are stopped before the single
	 * setEventsAsDeleted call, and a count mismatch from that call also reports FAILED.
	 */
	@Override
	public RemoveEventsResponse removeEvents(List<Integer> eventIds) throws InvalidSessionException{
		log.debug("start removeEvent(eventIds=" + eventIds.toString() + ")");

		authUtils.ensureLoggedIn();

		RemoveEventsResponse response = new RemoveEventsResponse();
		response.status = RemoveEventsStatus.SUCCESS;
		
		List<Integer> eventIdsToRemove = new ArrayList<Integer>();
		// A copy is edited so the loop can keep iterating over the caller's list while ids are
		// removed.
		eventIdsToRemove.addAll(eventIds);
		for (Integer eventId : eventIds) {			
			EventEntity eventEntity = eventDAO.findEventById(eventId);
			if (eventEntity == null || !canCurrentUserAccessEvent(eventEntity)) {
				// Boxing forces List.remove(Object); remove(int) would treat the id as an index.
				// Only the first occurrence of a duplicate id is removed.
				eventIdsToRemove.remove(new Integer(eventId.intValue()));
				response.status = RemoveEventsStatus.FAILED;
				continue;
			}
	
			forceStopRecordingIfRequired(eventEntity);
		}

		int deleted = eventDAO.setEventsAsDeleted(eventIdsToRemove);
		if(deleted != eventIdsToRemove.size()){
			response.status = RemoveEventsStatus.FAILED;
		}
			
		log.debug("exit removeEvent(eventIds=" + eventIdsToRemove.toString() + ") removed events: " + deleted);

		return response;
	}

}
