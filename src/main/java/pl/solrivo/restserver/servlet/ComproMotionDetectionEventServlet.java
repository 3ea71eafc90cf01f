/*
 * Records an event that a Compro camera sends as an HTTP request. The device is identified by a
 * 12-character MAC address in the last path segment. The "Msg" parameter carries the event type
 * before the first comma and a yyyyMMddHHmmss timestamp after the first colon. The device is
 * looked up by MAC among devices that are not deleted, and the event goes to EventService with
 * source "VIDEO". A missing Msg gets 400 and an unknown or absent MAC gets 404.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.util.Utils;

@Component
public class ComproMotionDetectionEventServlet implements HttpRequestHandler {

	private static Logger log = Logger.getLogger(VivotekMotionDetectionEventServlet.class);
	
	private EventService eventService;
	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {
		
		// The MAC is parsed first but checked only after Msg, so a request missing both gets a 400
		// rather than a 404.
		String senderMacAddress = getMacAddress(request);
		
		String parameters = request.getParameter("Msg");
		if (parameters == null) {
			log.debug("Msg parameter missing or malformed: " + parameters);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String eventType = getEventType(parameters);
		// A date that cannot be parsed yields null, and that null is still passed on to
		// processEvent.
		Date date = getDate(parameters);

		// A null MAC skips the lookup and falls into the same 404 branch as an unknown device.
		LanDeviceEntity lanDeviceEntity = senderMacAddress == null ? null : lanDeviceDAO.findNotDeletedLanDeviceByMac(senderMacAddress);
		if (lanDeviceEntity == null) {
			log.debug("LAN device not found for MAC address: " + senderMacAddress);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		eventService.processEvent(lanDeviceEntity.getLanDeviceId(), mapEventType(eventType), null, "VIDEO", null, date, null);
	}

	/**
	 * "AudioDetect", in any letter case, becomes "AUDIO"; every other type is passed on as sent.
	 */
	private String mapEventType(String eventType) {
		if(eventType.equalsIgnoreCase("AudioDetect"))
			return "AUDIO";
		return eventType;
	}

	private Date getDate(String parameters) {
		// Takes everything after the first colon. With no colon, indexOf gives -1 and the whole
		// Msg string is handed to the parser.
		String dateString = parameters.substring(parameters.indexOf(":") + 1);
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date result = null;
		try {
			result = format.parse(dateString);
		} catch (ParseException e) {
			log.debug("cannot read date format from string: " + dateString);
		}
		return result;
	}

	private String getEventType(String parameters) {
		int commaPosition = parameters.indexOf(",");
		// With no comma, the whole Msg is taken as the type.
		return commaPosition >= 0 ? parameters.substring(0, commaPosition) : parameters;
	}

	private String getMacAddress(HttpServletRequest request) {
		String path = request.getRequestURI();
		int macPosition = path.lastIndexOf("/");
		// Requires exactly 12 characters after the last slash, so a path ending in an 11-character
		// segment, or in a 17-character segment with separators, returns null.
		if(macPosition >= 0 && path.length() - macPosition - 1 == 12){
			String  rawMacAddress = path.substring(macPosition + 1);
			return Utils.formatMacAddress(rawMacAddress);
		}else{
			log.debug("MAC address not found in path: " + path);
			return null;
		}
		
	}
}
