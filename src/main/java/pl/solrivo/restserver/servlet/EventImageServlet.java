/*
 * Serves a stored event snapshot image to a logged-in user who may access the event's LAN device.
 * The request passes three gates in order: login check (401), a non-blank eventId parameter (404),
 * then lookup of the event plus a device access check (404, or 401 if the session turns out
 * invalid). Only then is the stored file name rebuilt from the event's date and id, and a
 * friendlier download name built from the user's camera name. The actual streaming is delegated to
 * the EventsFilesController obtained from the factory in init().
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.EventsFilesControllerFactory;

/**
 * Servlet for downloading event snapshot images, available only to logged in
 * users with access to the event's LAN device.
 *
 */
@Component
public class EventImageServlet implements HttpRequestHandler {
	private static Logger log = Logger.getLogger(EventImageServlet.class);

	@Autowired
	private EventDAO eventDAO;
	
	@Autowired
	private LanDeviceService lanDeviceService;
	
	@Autowired
	private AuthenticationUtils authUtils;

	@Autowired
	private EventsFilesControllerFactory eventsFilesControllerFactory;

	/**
	 * Not autowired: it is filled from the factory in init(), or replaced by the setter.
	 */
	private EventsFilesController eventsFilesController;

	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}
	
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	public void setEventsFilesController(EventsFilesController eventsFilesController) {
		this.eventsFilesController = eventsFilesController;
	}

	/**
	 * Runs after field injection, so the factory is already available; downloads would fail if the
	 * controller were never set.
	 */
	@PostConstruct
	public void init() {
		setEventsFilesController(
				eventsFilesControllerFactory.getEventsFilesController());
	}
	
	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if (!authUtils.isLoggedIn()) {
			// continue to signalize "user not logged in"
			log.warn("SC_UNAUTHORIZED");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		final String eventId = request.getParameter("eventId");
		if (eventId == null || eventId.trim().length() == 0) {
			log.warn("SC_NOT_FOUND: eventId = null or empty");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final EventEntity event;
		try {
			event = eventDAO.findEventById(Integer.parseInt(eventId));
		} catch (NumberFormatException e) {
			log.warn("SC_NOT_FOUND: eventId = " + eventId);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		try {
			// A missing event and a forbidden one both answer 404, so the response does not reveal
			// whether an event id exists.
			if (event == null || ! canCurrentUserAccessEvent(event)) {
				log.warn("SC_NOT_FOUND: eventId = " + eventId);
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (InvalidSessionException e) {
			log.warn("SC_UNAUTHORIZED");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// For an event with id 17, the stored name is the 14-digit yyyyMMddHHmmss timestamp
		// followed by "_17.jpg".
		String filename = getSnapshotFilename(event);
		String cameraName = event.getLanDevice().getNameForUserId(authUtils.getCurrentUserId());
		// The timestamp and the numeric id contain no underscore or dot, so the first "_" ends the
		// timestamp and the first "." starts the extension "jpg"; the result is
		// "hm_<camera>_<timestamp>.jpg".
		String dateAndTime = filename.substring(0, filename.indexOf("_"));
		String ext = filename.substring(filename.indexOf(".") + 1);
		String saveFileName = "hm_" + cameraName + "_" + dateAndTime + "." + ext;
		eventsFilesController.downloadImage(request, response, event, filename, saveFileName);
	}

	/**
	 * Access is granted only when the service returns a device for the event's device id; an event
	 * without a device passes a null id to the service.
	 */
	private boolean canCurrentUserAccessEvent(EventEntity event)
			throws InvalidSessionException {
		final Integer lanDeviceId = (event.getLanDevice() != null) ? event.getLanDevice().getLanDeviceId() : null; 
		final LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		return lanDevice != null;
	}

	/**
	 * This format must match how snapshot files are named on storage, or downloadImage will look
	 * for a file that does not exist.
	 */
	private String getSnapshotFilename(EventEntity event){
		return new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent()) + "_" + event.getEventId() + ".jpg";
	}
}
