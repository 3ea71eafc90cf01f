/*
 * Enforces per-device storage limits on recorded events and removes the files of events that are
 * marked deleted. manageQuatas pages through non-deleted devices 100 at a time. For each device it
 * applies the event-count quota, then the video-size quota, then cleans up files of deleted
 * events, and after the sweep it pauses for 30 seconds. Quotas are read as device feature values
 * from ProductManagementService, and a missing value means no limit. Files are removed through an
 * EventsFilesController obtained from a factory in init, using names built from each event's date
 * and id, and each changed event is saved through EventDAO.
 */
package pl.solrivo.restserver.service.impl;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.QuotasManagingService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class QuotasManagingServiceImpl implements QuotasManagingService {
	private static Logger log = Logger.getLogger(QuotasManagingServiceImpl.class);
	
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EventDAO eventDAO;
	private EventsFilesControllerFactory eventsFilesControllerFactory;
	/**
	 * Assigned from the factory in init after injection, which replaces anything the setter stored
	 * before then. Every file deletion goes through it.
	 */
	private EventsFilesController eventsFilesController;
	private LanDeviceDAO lanDeviceDAO;
	
	@Autowired
	@Required
	public void setProductManagementService(
			ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}
	
	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}
	
	@Autowired
	@Required
	public void setEventsFilesControllerFactory(EventsFilesControllerFactory eventsFilesControllerFactory) {
		this.eventsFilesControllerFactory = eventsFilesControllerFactory;
	}
	
	public void setEventsFilesController(EventsFilesController eventsFilesController) {
		this.eventsFilesController = eventsFilesController;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	@PostConstruct
	public void init() {
		this.eventsFilesController = this.eventsFilesControllerFactory.getEventsFilesController();
	}

	@Override
	@Transactional
	public void manageQuatas() throws InvalidSessionException {
		log.trace("start manageQuatas()");
		
		// firstResult advances by the size of each page, and the loop repeats only while a page
		// comes back full. With 250 devices the pages are 100, 100 and 50. With exactly 200, a
		// third call returns an empty page that ends the loop. A null page ends the method at once
		// and skips the pause.
		Integer firstResult = 0;
		Integer maxResult = 100;
		List<LanDeviceEntity> devices = null;
		do {
			devices = lanDeviceDAO.findNotDeletedLanDevices(firstResult, maxResult);
			if (devices == null) {
				return;
			}
			firstResult += devices.size();
			
			// process devices
			for (LanDeviceEntity device : devices) {
				// The three steps run in this order for each device. An exception thrown by any of
				// them leaves the loop and the method.
				enforceStorageQuotaCount(device);
				enforceStorageQuotaSize(device);
				deleteFilesOfDeletedEvents(device);
			}
		} while (devices.size() == maxResult);
		
		// The pause runs after the sweep, inside this transactional method. On interruption the
		// stack trace is printed and the thread's interrupt flag is restored.
		try {
			Thread.sleep(30 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	private void enforceStorageQuotaCount(LanDeviceEntity device) throws InvalidSessionException {
		// get quota count for the device
		final Integer storageQuotaCount = getStorageQuotaCount(device);
		if (storageQuotaCount == null) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " can have unlimited number of events.");
			return;
		}
		
		// get the number of device events
		final Integer eventsCount = eventDAO.countDeviceEvents(device.getLanDeviceId()).intValue();
		
		// check if exceeded quota
		if (eventsCount > storageQuotaCount) {
			log.debug("Exceeded storage quota count on device with lanDeviceId=" + device.getLanDeviceId() + ".");
			
			// The overshoot decides how many events are fetched. With a quota of 100 and 130
			// stored events, findDeviceEvents is asked for 30, and each of those is marked
			// deleted.
			final List<EventEntity> events = eventDAO.findDeviceEvents(device.getLanDeviceId(), eventsCount - storageQuotaCount);
			
			for (EventEntity event : events) {
				log.debug("Processing event: " + event);
				
				// delete video files
				if (event.getVideoFileSize() != null && event.getVideoFileSize() > 0 && event.getDeletedVideo() == false) {
					log.debug("Event still keeps a video file. The video file will be deleted.");
					event.setDeletedVideo(true);
					event.setDeletedVideoDate(systemSupport.getCurrentDate());
					deleteEventVideoFiles(event);
				}
				
				// set deleted event flag
				event.setDeleted(true);
				
				// delete event file
				if ( ! deleteEventFile(event, "jpg")) {
					// This is only a warning; the event is still saved as deleted.
					log.warn("Could not delete file '" + prepareFilename(event, "jpg") + "' for event with eventId=" + event.getEventId());
				}
				
				// update event
				eventDAO.updateEvent(event);
			}
		}
	}
	
	private void enforceStorageQuotaSize(LanDeviceEntity device) throws InvalidSessionException {
		// get quota size for the device
		final Integer storageQuotaSizeMb = getStorageQuotaSize(device);
		if (storageQuotaSizeMb == null) {
			log.debug("Device ith lanDeviceId=" + device.getLanDeviceId() + " have unlimited storage space for video.");
			return;
		}
		// Megabytes count as 10^6 bytes, so 500 becomes 500,000,000. The long literal keeps the
		// product in long range.
		final long storageQuotaSize = storageQuotaSizeMb * 1000000L; // megabytes to bytes
		
		// get the device video storage size
		final Long videoFilesSize = eventDAO.sumDeviceVideoFileSize(device.getLanDeviceId());
		
		// check if exceeded quota
		if (videoFilesSize > storageQuotaSize) {
			log.debug("Exceeded storage quota size for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			
			final List<EventEntity> events = eventDAO.findDeviceEventsWithVideo(device.getLanDeviceId());
			
			// Videos are removed in the DAO's order until enough bytes are freed. With 620,000,000
			// stored and a 500,000,000 limit, the overshoot is 120,000,000. Events of 50,000,000
			// and 80,000,000 bring it to 70,000,000 and then -10,000,000, where the loop stops.
			// The events are not marked deleted here, and their jpg files stay.
			Long sizeDiff = videoFilesSize - storageQuotaSize;
			log.debug("initial size diff: " + sizeDiff);
			for (EventEntity event : events) {
				log.debug("Processing event: " + event);
				
				// delete video files
				event.setDeletedVideo(true);
				event.setDeletedVideoDate(systemSupport.getCurrentDate());
				deleteEventVideoFiles(event);
				
				// update event
				eventDAO.updateEvent(event);
				
				// update size diff
				sizeDiff -= event.getVideoFileSize();
				log.debug("current size diff: " + sizeDiff);
				
				if (sizeDiff <= 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * Every event the query returns has its video files deleted and its video flag set regardless
	 * of recorded size, has its jpg removed, and is then saved.
	 */
	private void deleteFilesOfDeletedEvents(LanDeviceEntity device) throws InvalidSessionException {
		// get deleted events with video to delete video file
		final List<EventEntity> events = eventDAO.findDeviceDeletedEventsWithVideo(device.getLanDeviceId());
		
		// delete files
		for (EventEntity event : events) {
			log.debug("Processing event: " + event);
			
			// delete video files
			event.setDeletedVideo(true);
			event.setDeletedVideoDate(systemSupport.getCurrentDate());
			deleteEventVideoFiles(event);
			
			// delete event file
			if ( ! deleteEventFile(event, "jpg")) {
				log.warn("Could not delete file '" + prepareFilename(event, "jpg") + "' for event with eventId=" + event.getEventId());
			}
			
			// update event
			eventDAO.updateEvent(event);
		}
	}
	
	private Integer getStorageQuotaSize(LanDeviceEntity device) throws InvalidSessionException {
		// Feature values are stored as text. A non-numeric value makes parseInt throw
		// NumberFormatException, which ends the sweep.
		String quotaSizeText = productManagementService.getDeviceFeatureValue(device.getLanDeviceId(), DeviceFeatureCode.STORAGE_QUOTA_SIZE);
		if (quotaSizeText == null) {
			return null;
		} else {
			return Integer.parseInt(quotaSizeText); // megabytes
		}
	}
	
	private Integer getStorageQuotaCount(LanDeviceEntity device) throws InvalidSessionException {
		String quotaCountText = productManagementService.getDeviceFeatureValue(device.getLanDeviceId(), DeviceFeatureCode.STORAGE_QUOTA_COUNT);
		if (quotaCountText == null) {
			return null;
		} else {
			return Integer.parseInt(quotaCountText);
		}
	}
	
	private void deleteEventVideoFiles(EventEntity event) {
		// delete .flv file
		String flvVideoFilename = prepareFilename(event, "flv");
		// The flv delete result is ignored, while a failed mp4 delete is logged as a warning; both
		// names are tried for every event.
		deleteFile(flvVideoFilename);
		
		// delete .mp4 file
		String mp4VideoFilename = prepareFilename(event, "mp4");
		if ( ! deleteFile(mp4VideoFilename)) {
			log.warn("Could not delete file '" + mp4VideoFilename + "' for event with eventId=" + event.getEventId());
		}
	}

	private boolean deleteEventFile(EventEntity event, String fileExtension) {
		return deleteFile(prepareFilename(event, fileExtension));
	}
	
	private String prepareFilename(EventEntity event, String fileExtension) {
		// The name is the event date formatted as yyyyMMddHHmmss, an underscore, the event id, a
		// dot and the extension, for example <timestamp>_42.jpg for event 42. The same event's
		// files therefore differ only by extension.
		StringBuilder filename = new StringBuilder();
		filename.append(Utils.formatDate(event.getDateEvent(), "yyyyMMddHHmmss"));
		filename.append("_").append(event.getEventId()).append(".").append(fileExtension);
		
		return filename.toString();
	}
	
	private boolean deleteFile(String filename) {
		return eventsFilesController.deleteFile(filename);
	}
}
