/*
 * Serves the stored video of one event, with the same checks as the image handler but an .mp4 file
 * name and the controller's downloadVideo. Login, a numeric eventId, an existing event and access
 * to its device are checked in that order. The first failed check sets 401 or 404 and returns
 * without a body. init must run after injection so that eventsFilesController is set before
 * requests arrive.
 */
package pl.solrivo.restserver.servlet;

import com.allen_sauer.gwt.log.client.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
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

public class EventVideoServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(EventImageServlet.class);

	@Autowired private EventDAO eventDAO;
	@Autowired private LanDeviceService lanDeviceService;
	@Autowired private AuthenticationUtils authUtils;
	@Autowired private EventsFilesControllerFactory eventsFilesControllerFactory;

	private EventsFilesController eventsFilesController;

	public EventVideoServlet()
	{
	}
	
	public void setEventDAO(EventDAO eventDAO)
	{
		this.eventDAO = eventDAO;
	}
	
	public void setLanDeviceService(LanDeviceService lanDeviceService)
	{
		this.lanDeviceService = lanDeviceService;
	}
	
	public void setAuthUtils(AuthenticationUtils authUtils)
	{
		this.authUtils = authUtils;
	}
	
	public void setEventsFilesController(EventsFilesController eventsFilesController)
	{
		this.eventsFilesController = eventsFilesController;
	}
	
	
	@PostConstruct 
	public void init() 
	{
		// Fetches the controller once; every later request reuses it.
		setEventsFilesController(eventsFilesControllerFactory.getEventsFilesController());
	}
	
	@Transactional
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{	
		if (!authUtils.isLoggedIn())
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
    	
    	String eventId = request.getParameter("eventId");
    	// Missing, blank and non-numeric ids all end in 404 without a log entry.
    	if (eventId == null || eventId.trim().length() == 0)
    	{
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}
    	
    	EventEntity event;
    	try
    	{
    		event = eventDAO.findEventById(Integer.parseInt(eventId));
    	}
    	catch (NumberFormatException e)
    	{
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}
		// An InvalidSessionException from the access check is answered with 401, the same as no
		// login.
		try
		{
	    	if (event == null || !canCurrentUserAccessEvent(event))
	    	{    	
	    		Log.warn("SC_NOT_FOUND: eventId = "+eventId);
	    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    		return;
	    	}
		}
		catch (InvalidSessionException e)
		{
			Log.warn("SC_UNAUTHORIZED");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
    	
		String filename = getFootageFilename(event);
		String cameraName = event.getLanDevice().getNameForUserId(authUtils.getCurrentUserId());
		// Example: for event id 7 the stored name is the 14-digit timestamp followed by "_7.mp4";
		// the text before the first '_' becomes the date part and "mp4" the extension, giving
		// hm_<camera name>_<timestamp>.mp4.
		String dateAndTime = filename.substring(0, filename.indexOf("_"));
		String ext = filename.substring(filename.indexOf(".")+1);
		String saveFileName = "hm_" + cameraName + "_" + dateAndTime + "." + ext;
		
    	eventsFilesController.downloadVideo(request, response, event, filename, saveFileName);
	}
	
	private boolean canCurrentUserAccessEvent(EventEntity event) throws InvalidSessionException 
	{
		Integer lanDeviceId = event.getLanDevice() != null ? event.getLanDevice().getLanDeviceId() : null;
		// Returns true only when the service yields a device; when the event has no device, a null
		// id is passed.
		LanDeviceEntity lanDevice = this.lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (lanDevice != null)
			return true;
		else
			return false;
	}
	
	private String getFootageFilename(EventEntity event)
 	{
 		// With four-digit years the pattern yyyyMMddHHmmss gives 14 digits, so the first '_' in
 		// the name is the one after the timestamp.
 		return new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent()) + "_" + event.getEventId() + ".mp4";
 	}
}
