/*
 * Records a motion event from a Brickcom camera whose details were placed in Shiro's ThreadContext
 * before this handler runs: device id, event date, event type, snapshot and video clip. The
 * handler reads those values, normalises the type and passes everything to
 * EventService.processEvent with the source "VIDEO". It writes nothing to the response.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.EventService;

@Component
public class BrickcomMotionDetectionEventServlet implements HttpRequestHandler {

	private Logger log = Logger.getLogger(BrickcomMotionDetectionEventServlet.class);
	private EventService eventService;
	
	@Autowired
	@Required
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}
	
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {
		log.debug("start BrickcomMotionDetectionEventServlet.handleRequest");
		// Each ThreadContext key must match, character for character, the key used where the value
		// is stored; a mismatch silently yields null.
		Integer lanDeviceId = (Integer) ThreadContext.get("lanDecviceId");
		Date eventDate = (Date) ThreadContext.get("lanDeviceEventDate");
		String eventType = (String) ThreadContext.get("lanDeviceEventType");
		// A missing type or "PIR", in any letter case, is recorded as "MOTION"; every other type
		// passes through unchanged.
		if(eventType == null || eventType.equalsIgnoreCase("PIR"))
			eventType = "MOTION";
		byte[] snapshot = (byte[]) ThreadContext.get("lanDeviceSnapshot");
		byte[] videoClip = (byte[]) ThreadContext.get("lanDeviceVideoClip");
		
		eventService.processEvent(lanDeviceId, eventType, snapshot, "VIDEO", null, eventDate, videoClip);
	}

}
