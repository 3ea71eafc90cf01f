/*
 * Serves a stored event video clip to a logged-in user who may access the event's LAN device. It
 * mirrors the snapshot handler: a login check (401), a non-blank eventId (404), and an event
 * lookup with a device access check (404, or 401 on an invalid session). It then rebuilds the
 * stored ".mp4" name from the event date and id and derives a download name from the user's camera
 * name. The EventsFilesController from the factory, set in init(), streams the file.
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

@Component
public class EventVideoServlet implements HttpRequestHandler {
	private static Logger log = Logger.getLogger(EventVideoServlet.class);

	@Autowired
	private EventDAO eventDAO;
	
	@Autowired
	private LanDeviceService lanDeviceService;
	
	@Autowired
	private AuthenticationUtils authUtils;

	@Autowired
	private EventsFilesControllerFactory eventsFilesControllerFactory;

	/**
	 * Set in init() from the factory rather than injected directly; the setter can replace it.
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
	 * Called after autowiring, so the factory field is populated when it runs.
	 */
	@PostConstruct
	public void init() {
		setEventsFilesController(
				eventsFilesControllerFactory.getEventsFilesController());
	}
	
	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Unlike the login rejection below, this one and the blank-id case are not logged.
		if (!authUtils.isLoggedIn()) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		final String eventId = request.getParameter("eventId");
		if (eventId == null || eventId.trim().length() == 0) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final int id;
		try {
			id = Integer.parseInt(eventId);
		} catch (NumberFormatException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final EventEntity event = eventDAO.findEventById(id);

		try {
			// A nonexistent event and an inaccessible one both give 404, so event ids cannot be
			// probed.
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
		String filename = getFootageFilename(event);
		String cameraName = event.getLanDevice().getNameForUserId(authUtils.getCurrentUserId());
		// With a stored name "<timestamp>_17.mp4", the part before the first "_" is the timestamp
		// and the part after the first "." is "mp4", giving "hm_<camera>_<timestamp>.mp4".
		String dateAndTime = filename.substring(0, filename.indexOf("_"));
		String ext = filename.substring(filename.indexOf(".") + 1);
		String saveFileName = "hm_" + cameraName + "_" + dateAndTime + "." + ext;
		eventsFilesController.downloadVideo(request, response, event, filename, saveFileName);
	}

	/**
	 * Returns true only when the service returns a device; an event with no device sends a null id
	 * to that check.
	 */
	private boolean canCurrentUserAccessEvent(EventEntity event)
			throws InvalidSessionException {
		final Integer lanDeviceId = (event.getLanDevice() != null) ? event.getLanDevice().getLanDeviceId() : null; 
		final LanDeviceEntity lanDevice = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		return lanDevice != null;
	}

	/**
	 * The yyyyMMddHHmmss pattern and ".mp4" suffix must match the names of footage files on
	 * storage.
	 */
	private String getFootageFilename(EventEntity event){
		return new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent()) + "_" + event.getEventId() + ".mp4";
	}
}
