/*
 * Runs one background recording thread per event and tracks each in a map keyed by event id.
 * startRecording registers a job and starts a worker, which asks a recording server over TCP to
 * record the camera stream into a file. The worker waits until the event's requested stop time,
 * then stops the recording, saves the timestamps, post-processes and uploads the video and poster.
 * Stop requests change the job's event and count down its latch so the waiting worker rechecks at
 * once. The map is shared by callers and workers and guarded by synchronizing on it; on shutdown,
 * running is cleared, every latch is released and the bean joins workers until the map is empty.
 */
package pl.solrivo.restserver.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;

@Service
public class VideoRecorderServiceImpl {
	
	private static Logger log = Logger.getLogger(VideoRecorderServiceImpl.class);
	
	/**
	 * Holds the worker thread, the event that stop requests change and the worker reads, and the
	 * latch used to wake a waiting worker.
	 */
	public class VideoRecordingJob {
		/**
		 * Set by startRecording before the job enters the map and before the thread starts;
		 * beanDestroyed joins it.
		 */
		Thread workerThread;
		EventEntity event;
		/**
		 * Count of one, so a single countDown wakes the current await; doVideoRecording swaps in a
		 * fresh latch after each wait so later signals work again.
		 */
		CountDownLatch signal;

		public VideoRecordingJob(EventEntity event) {
			this.event = event;
			this.signal = new CountDownLatch(1);
		}
	};

	/**
	 * Checked on each pass of the recording loop; clearing it in beanDestroyed makes workers stop
	 * recording early and go on to post-processing.
	 */
	private boolean running = true;
	/**
	 * A second startRecording with the same event id replaces the earlier job in the map. All
	 * access happens inside synchronized (jobs).
	 */
	private Map<Integer, VideoRecordingJob> jobs = new HashMap<Integer, VideoRecordingJob>();
	private VideoPostprocessingService videoPostprocessingService;
	private SystemSupport systemSupport;
	private EventDAO eventDAO;
	@Autowired
	private EventlogService eventlogService;

	private String snapshotsPath;
	private String recordingServerAddress; 
	/**
	 * Kept as text and parsed with Integer.parseInt in doVideoRecording; a non-numeric value
	 * throws inside the worker and is caught there.
	 */
	private String recordingServerPort; 

	private DeviceDriverFactory deviceDriverFactory;
	
	private EventsFilesControllerFactory eventsFilesControllerFactory;
	private EventsFilesController eventsFilesController;
	
	public VideoRecorderServiceImpl() {
	}
	
	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Value("${lanDevice.recordingServerAddress:127.0.0.1}")
	public void setRecordingServerAddress(String recordingServerAddress) {
		this.recordingServerAddress = recordingServerAddress;
	}

	@Value("${lanDevice.recordingServerPort:8500}")
	public void setRecordingServerPort(String recordingServerPort) {
		this.recordingServerPort = recordingServerPort;
	}
	
	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	public void setEventsFilesController(
			EventsFilesController eventsFilesController) {
		this.eventsFilesController = eventsFilesController;
	}

	public EventsFilesController getEventsFilesController() {
		return eventsFilesController;
	}

	@Autowired
	@Required
	public void setVideoPostprocessingService(
			VideoPostprocessingService videoPostprocessingService) {
		this.videoPostprocessingService = videoPostprocessingService;
	}
	
	@Autowired
	@Required
	public void setEventsFilesControllerFactory(
			EventsFilesControllerFactory eventsFilesControllerFactory) {
		this.eventsFilesControllerFactory = eventsFilesControllerFactory;
	}
	
	/**
	 * Must run before any recording, since doVideoRecording and beanDestroyed both use the
	 * controller taken from the factory here.
	 */
	@PostConstruct
	public void init() {
		setEventsFilesController(eventsFilesControllerFactory.getEventsFilesController());
		log.debug("PostConstruct::eventsFilesController = " + eventsFilesController);
	}

	/**
	 * Releases the latches first so workers blocked in await wake, see running false and finish.
	 * It then takes any remaining job under the lock and joins its thread outside the lock,
	 * because the worker needs that lock to remove itself. An InterruptedException is ignored and
	 * the loop simply tries again.
	 */
	@PreDestroy
	public void beanDestroyed() {
		log.info("Destroying bean. Waiting for all ("+jobs.size()+") threads to finish recording");
		running = false;
		synchronized (jobs) {
			for (VideoRecordingJob job : jobs.values()) {
				job.signal.countDown();
			}
		}
		while(true) {
			VideoRecordingJob job = null;
			synchronized (jobs) {
				if (jobs.isEmpty())
					break;
				job = jobs.values().iterator().next();
			}
			if (job != null) {
				try {
					job.workerThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		log.info("All recording threads have finished");
		
		eventsFilesController.stop();
	}

	/**
	 * Returns at once; all recording work happens on the new thread. The job is put in the map
	 * before the thread starts, so stop requests and exitVideoRecording can find it.
	 */
	public void startRecording(final EventEntity event,
			final String camip, final int camport, final String camusername, final String campassword, 
			final String url, final String resolution, final String videoEncoding,
			final boolean supportsRtcpOverRtsp, final boolean audioEnabled) {
		log.debug("start startRecording(event=" + event + ", camip=" + camip + ", camusername=" + camusername + ", campassword=" + "..." + ", url=" + url + ", resolution=" + resolution + ")");
		
		final VideoRecordingJob job = new VideoRecordingJob(event);
		job.workerThread = new Thread() {
			public void run() {
				log.debug("VideoRecordingThread started");
				super.setName("VideoRecordingThread-"+event.getEventId());
				
				try {
					doVideoRecording(job, camip, camport, camusername, campassword,
							url, resolution, videoEncoding, supportsRtcpOverRtsp, audioEnabled);
				} catch(Exception ex) {
					log.error("VideoRecordingThread got exception", ex);
					// Removes the job even when recording throws, so beanDestroyed does not wait
					// on it and later stop requests only log a warning.
					exitVideoRecording(event);
				}
				log.debug("VideoRecordingThread stopped");				
			}
		};
		synchronized (jobs) {
			jobs.put(event.getEventId(), job);
		}
		job.workerThread.start();
	}

	/**
	 * Sets the stop time to now, so the waiting worker finds no time left on its next check and
	 * leaves its loop.
	 */
	public void stopRecording(Integer eventId) {
		log.debug("start stopRecording(eventId=" + eventId + ")");

		updateRequestedStopTime(eventId, systemSupport.getCurrentDate());
	}

	/**
	 * Also marks the event deleted; the flag is saved by the updateEvent calls the worker makes
	 * after recording stops.
	 */
	public void forceStopRecordingAndDeleteEvent(Integer eventId) {
		log.debug("start forceStopRecordingAndDeleteEvent(eventId=" + eventId + ")");

		updateRequestedStopTime(eventId, systemSupport.getCurrentDate(), true); 
		
	}

	public void updateRequestedStopTime(Integer eventId, Date dateStopRequested) {
		updateRequestedStopTime(eventId, dateStopRequested, false);
	}
	
	/**
	 * With no job (never started or already finished) only a warning is logged and the event is
	 * untouched. Counting down the latch makes the worker recompute the remaining time at once, so
	 * a later date extends the recording and an earlier one ends it.
	 */
	public void updateRequestedStopTime(Integer eventId, Date dateStopRequested, boolean delete) {
		log.debug("updateRequestedStopTime eventId: " + eventId + ", dateStopRequested: " + dateStopRequested);

		VideoRecordingJob job;
		synchronized (jobs) {
			job = jobs.get(eventId);
		}
		if (job != null) {
			job.event.setDateStopRequested(dateStopRequested);
			if (delete) 
				job.event.setDeleted(true);
			job.signal.countDown();
		} else {
			log.warn("Could not find job for eventId: " + eventId);
		}
	}

	/**
	 * Logs the failure, then clears a MANUAL event by marking it deleted, or resets all four dates
	 * of a MOTION or AUDIO event; other triggers are only logged. The job is removed from the map
	 * in every case.
	 */
	void startRecordingFailed(EventEntity event, String error, String comment) {
		eventlogService.registerEventlog(LDEventType.VIDEORECORDING,
    			event.getLanDevice().getMac(),
    			event.getLanDevice().getIpAddress(),
    			error,
    			comment);
		// manual events are marked deleted, triggered events get their dates reset
		if(event.getEventtrigger().equals("MANUAL")) {
			event.setDeleted(true);
			updateEvent(event);
		} else if(event.getEventtrigger().equals("MOTION") || event.getEventtrigger().equals("AUDIO")) {
			event.setDateStartRequested(null);
			event.setDateStarted(null);
			event.setDateStopRequested(null);
			event.setDateStopped(null);
			updateEvent(event);
		}
		exitVideoRecording(event);
		
	}
	/**
	 * Runs on the worker thread: builds file paths, connects, starts recording, waits, stops, then
	 * post-processes. Every early return goes through startRecordingFailed.
	 */
	void doVideoRecording(VideoRecordingJob job, String camip, int camport, String camusername,
			String campassword, String url, String resolution, String videoEncoding,
			boolean supportsRtcpOverRtsp, boolean audioEnabled) {
		
		EventEntity event = job.event;
		log.debug("doVideoRecording: " +
				"event: " + event +
				", camip: " + camip +
				", camport: " + camport +
				", camusername: " + camusername +
				", url: " + url +
				", resolution: " + resolution);

		// Base name is the event date as a fourteen-digit yyyyMMddHHmmss stamp, an underscore and
		// the event id, so event id 42 ends in _42.
		String videoFileNameBase = new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent()) + "_" + event.getEventId();
		String videoFilePath, posterFilePath, videooutFilePath;
		// MJPEG records to .flv and MPEG4 to .3gp; any other encoding records straight to .mp4,
		// the same path as the converted output.
		if(videoEncoding.equals("MJPEG")) {
			videoFilePath = snapshotsPath + "/" + videoFileNameBase + ".flv";
		} else if(videoEncoding.equals("MPEG4")){
			videoFilePath = snapshotsPath + "/" + videoFileNameBase + ".3gp";
		} else {
			videoFilePath = snapshotsPath + "/" + videoFileNameBase + ".mp4";
		}
		posterFilePath = snapshotsPath + "/" + videoFileNameBase + ".jpg";
		videooutFilePath = snapshotsPath + "/" + videoFileNameBase + ".mp4";
		log.debug("videoFilePath: " + videoFilePath);

		TCPClient tcpClient = new TCPClient();
		// A failed connection ends here before dateStarted is set.
		boolean res = tcpClient.start(recordingServerAddress, Integer.parseInt(recordingServerPort));
		if (!res) {
			log.error("Unable to start TCPClient");
			startRecordingFailed(event, "FAILED", "Unable to start TCPClient");
			return;
		}
		log.debug("started TCPClient: " + recordingServerAddress +":" + recordingServerPort);
		// dateStarted is saved before the recording server is asked to record.
		event.setDateStarted(systemSupport.getCurrentDate());
		updateEvent(event);
		log.debug("after updateEvent");
		TCPClient.RecordingStatus status = tcpClient.startRecording(
				event.getLanDevice().getGatewayClient().getMac(),
				camip, camport, camusername, campassword, url, videoFilePath, videoEncoding, supportsRtcpOverRtsp);
		log.debug("after tcpClient.startRecording, status = " + (status == null ? "NULL" : status.toString()));
		// A null status and an ERROR status both close the client and go through
		// startRecordingFailed, differing only in the logged error text.
		if (status == null) {
			log.error("Unable to start recording.");
			tcpClient.stop();
			startRecordingFailed(event, "FAILED", "Unable to start recording.");
			return;
		} else if (status == TCPClient.RecordingStatus.ERROR) {
			log.debug("RecordingStatus.ERROR");
			tcpClient.stop();
			startRecordingFailed(event, "ERROR", null);
			return;
		}
		eventlogService.registerEventlog(LDEventType.VIDEORECORDING,
    			event.getLanDevice().getMac(),
    			event.getLanDevice().getIpAddress(),
    			"OK", null);

		// Each pass waits for the remaining time but never more than 1000 ms, so running and the
		// clock are rechecked often; with 3500 ms left it waits 1000, then 1000, 1000 and 500. A
		// countDown ends the wait early. dateStopRequested must be set, or the subtraction throws.
		while (running) {
			long duration = event.getDateStopRequested().getTime() - systemSupport.getCurrentDate().getTime();
			if (duration > 0) {
				try {
					job.signal.await(Math.min(1000, duration), TimeUnit.MILLISECONDS);
					// Without a fresh latch, one already counted down would return at once on
					// every later pass and the loop would spin.
					job.signal = new CountDownLatch(1);
				} catch (InterruptedException e) {
				} 
			} else {
				log.debug("Recording time is up");
				break;
			}
		}
		TCPClient.RecordingStatus stat = tcpClient.stopRecording(
				event.getLanDevice().getGatewayClient().getMac().toString(),
				camip, camport);
		// A failed stop is only logged; the worker still sets dateStopped and post-processes
		// whatever file exists.
		if( stat == null) {
			eventlogService.registerEventlog(LDEventType.VIDEORECORDING,
	    			event.getLanDevice().getMac(),
	    			event.getLanDevice().getIpAddress(),
	    			"ERROR", "Unable to stop recording.");
			log.error("Unable to stop recording.");
		}
		tcpClient.stop();
		event.setDateStopped(systemSupport.getCurrentDate());
		updateEvent(event);
		log.debug("Recording finished");

		// disable illumination only on end of motion or audio event
		if (isMotionEvent(event) || isAudioEvent(event))
			disableIllumination(event.getLanDevice());

		// Post-processing and upload happen only if the recording server produced the file.
		if (systemSupport.getFile(videoFilePath).exists()) {
			log.debug("doVideoRecording::eventsFilesController = " + eventsFilesController);

			// Generate poster
			if (!systemSupport.getFile(posterFilePath).exists() && !eventsFilesController.fileExists(posterFilePath.substring(posterFilePath.lastIndexOf("/") + 1))){
				long posterFileSize = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
				event.setImageFileSize((int)posterFileSize);
			}
			// Convert video
			long videoFileSize;
			// H264 without audio was recorded to the .mp4 path already, so its size is read
			// directly and no conversion runs.
			if(audioEnabled == false && videoEncoding.equals("H264")) {
				videoFileSize = systemSupport.getFile(videoFilePath).length();
			} else {
				videoFileSize = videoPostprocessingService.convertToMP4(videoFilePath, videooutFilePath, resolution, videoEncoding);
			}
			event.setVideoFileSize((int)videoFileSize);
			// Hinting is skipped when conversion reported a size of zero or less.
			if(videoFileSize > 0) {
				videoPostprocessingService.hintVideoFile(videooutFilePath);
			}
			eventsFilesController.uploadFile(videooutFilePath);
			eventsFilesController.uploadFile(posterFilePath);
			// delete old file
			if(!videoFilePath.equals(videooutFilePath)) {
				// Paths differ only for MJPEG and MPEG4, so only their intermediate .flv or .3gp
				// files are removed.
				systemSupport.deleteFile(videoFilePath);
			}

		} else {
			log.warn(videoFilePath + " not created!");
		}
		// Saves the file sizes set above, plus any deleted flag set by
		// forceStopRecordingAndDeleteEvent.
		updateEvent(event);
		
		exitVideoRecording(event);
	}

	private void exitVideoRecording(EventEntity event) {
		synchronized (jobs) {
			jobs.remove(event.getEventId());
		}
		return;
	}

	/**
	 * Loads the stored event and copies the date, trigger, size and deletion fields from the
	 * in-memory event before saving. If the row is gone it returns null and the changes are
	 * dropped; callers here ignore the result.
	 */
	private EventEntity updateEvent(EventEntity event) {
		log.debug("start updateEvent(event with eventId=" + event.getEventId() + ")");

		EventEntity e = eventDAO.findEventById(event.getEventId());
		if (e == null) {
			log.warn("Not found event for eventId=" + event.getEventId() + ".");
			return null;
		}
		e.setDateEvent(event.getDateEvent());
		e.setDateStartRequested(event.getDateStartRequested());
		e.setDateStarted(event.getDateStarted());
		e.setDateStopped(event.getDateStopped());
		e.setDateStopRequested(event.getDateStopRequested());
		e.setEventtrigger(event.getEventtrigger());
		e.setImageFileSize(event.getImageFileSize());
		e.setVideoFileSize(event.getVideoFileSize());
		e.setDeletedVideo(event.getDeletedVideo());
		e.setDeleted(event.getDeleted());
		e.setDeletedVideoDate(event.getDeletedVideoDate());
		log.debug("stop updateEvent(event with eventId=" + event.getEventId() + ")");

		EventEntity ent = eventDAO.updateEvent(e);
		log.debug("transactionUpdated (event with eventId=" + event.getEventId() + ")");
		log.debug("stop updateEvent(event with eventId=" + event.getEventId() + ")");

		return ent;
	}

	private boolean isMotionEvent(EventEntity event) {
		return isMotionEvent(event.getEventtrigger());
	}

	private boolean isMotionEvent(String triggerType) {
		return triggerType != null && triggerType.equals("MOTION");
	}
	private boolean isAudioEvent(EventEntity event) {
		return isAudioEvent(event.getEventtrigger());
	}

	private boolean isAudioEvent(String triggerType) {
		return triggerType != null && triggerType.equals("AUDIO");
	}
	/**
	 * Acts only when the device's event_led_light parameter is ON. An exception from the driver
	 * counts as ERROR; FAILED_NOANSEWER is logged at debug level and any other non-success at
	 * warn.
	 */
	private void disableIllumination(LanDeviceEntity device) {
		log.debug("start disableIllumination(lanDevice with landeviceId=" + device.getLanDeviceId() + ")");

		if (isEventLedLightEnabled(device)) {
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			UpdateSettingStatus status = null;
			try {
				status = driver.updateSingleSetting(device, "illumination", "OFF");
			} catch (Exception e) {
				status = UpdateSettingStatus.ERROR;
				log.warn("Exception during disableIllumination for lanDeviceId = " +device.getLanDeviceId()+ " and mac = "+device.getMac());
			}
	    	log.debug("disable illumination status: " + status);
			if (status != UpdateSettingStatus.SUCCESS) {
				String logMsg = "Failed to disable illumination for device with lanDeviceId=" 
						+ device.getLanDeviceId() + ": " + status + ".";
				if (status == UpdateSettingStatus.FAILED_NOANSEWER) {
					log.debug(logMsg);
				} else {
					log.warn(logMsg);
				}
			}
		}
	}

	private boolean isEventLedLightEnabled(LanDeviceEntity device) {
		// A missing parameter gives false, since the constant is compared against it.
		return "ON".equals(device.getParamValue("event_led_light"));
	}
}
