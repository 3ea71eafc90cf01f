/*
 * Records event log entries and reads them back through the EventlogDAO. Reads first require the
 * caller to hold the ADMIN role via AuthenticationUtils, then turn the stored entities into DTOs.
 * Writes build an EventlogEntity, stamp it with the current time and pass it to the DAO. The two
 * public registerEventlog overloads both feed one private method that works out the source from
 * the event type. Login and token-check events instead use a fixed "USER" source and store the
 * username in the MAC field.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class EventlogServiceImpl implements EventlogService {
	
	/** Log4j logger. */
	private static Logger log = Logger.getLogger(EventlogServiceImpl.class);
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Private fields
	//
	////////////////////////////////////////////////////////////////////////////
	
	/** User authentication utility class. */
	private AuthenticationUtils authUtils;
	
	/** Eventlog Data Access Object. */
	private EventlogDAO eventlogDAO;
	
	/** Max length of description saved to database. */
	private static final int MAX_DESCRIPTION_LENGTH = 2000;

	
	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor and dependency injections
	//
	////////////////////////////////////////////////////////////////////////////
	
    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}
	
    @Autowired
    @Required
	public void setEventlogDAO(EventlogDAO eventlogDAO) {
		this.eventlogDAO = eventlogDAO;
	}

	
	////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of EventlogService
	//
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public List<Eventlog> getEventlogs() throws InvalidSessionException {
		log.debug("start getEventlogs()");
		
		// The role check comes before the query, so nothing is read unless it passes; the method
		// declares InvalidSessionException for a failed check.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<EventlogEntity> eventlogs = eventlogDAO.findEventlogs();
		// A null list from the DAO is returned as null, not as an empty list, so callers must
		// check for null.
		return (eventlogs == null ? null : EventlogEntity.toDTOs(eventlogs));
	}

	@Override
	public List<Eventlog> getEventlogs(Date dateFrom, Date dateTo, EventlogSource source, String macAddress, String ipAddress, String eventType) throws InvalidSessionException {
		
		log.debug("start getEventlogs(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", source=" + source + ", macAddress=" + macAddress + ", ipAddress=" + ipAddress + ", eventType=" + eventType + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// All six filters go to the DAO unchanged; how null filters narrow the search is decided
		// there.
		List<EventlogEntity> eventlogs = eventlogDAO.findEventlogs(dateFrom, dateTo, source, macAddress, ipAddress, eventType);
		return (eventlogs == null ? null : EventlogEntity.toDTOs(eventlogs));
	}

	
	@Override
	@Transactional
	public void registerEventlog(GCEventType eventType, String sourceMac, String sourceIp, String status, String description) {
		// Passing null for the LD type makes the private method take its GC branch.
		registerEventlog(eventType, null, sourceMac, sourceIp, status, description);
	}

	@Override
	@Transactional
	public void registerEventlog(LDEventType eventType, String sourceMac, String sourceIp, String status, String description) {
		// A null GC type sends the private method to its LD branch, which uses ldEventType.
		registerEventlog(null, eventType, sourceMac, sourceIp, status, description);
	}
	
	
	/**
	 * Callers pass exactly one non-null event type; if gcEventType is set, it decides the source
	 * and event type and ldEventType is ignored.
	 */
	private void registerEventlog(GCEventType gcEventType, LDEventType ldEventType, String sourceMac, String sourceIp, String status, String description) {
		
		log.debug("start registerEventlog(gcEventType=" + gcEventType + ", ldEventType=" + ldEventType + ", sourceMac=" + sourceMac + ", sourceIp=" + sourceIp + ", status=" + status + ", description=" + description + ")");
		
		EventlogEntity eventlog = new EventlogEntity();
		eventlog.setSourceMac(sourceMac);
		eventlog.setSourceIp(sourceIp);
		eventlog.setStatus(status);
		
		// trim description if too long
		if(description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
			// Cuts the text to fit the stored length: a 2500-character description keeps its first
			// 2000 characters, while null or shorter text is kept as is.
			description = description.substring(0, MAX_DESCRIPTION_LENGTH);
		}
		eventlog.setDescription(description);
		
		if(gcEventType != null) {
			// CLIENTICE and VIDEOSTREAM events are recorded with source VIEWER and every other GC
			// type with source GC; in both cases eventType holds the enum constant's name.
			if(gcEventType.equals(GCEventType.CLIENTICE) || gcEventType.equals(GCEventType.VIDEOSTREAM))
				eventlog.setSource(EventlogSource.VIEWER.name());
			else
				eventlog.setSource(EventlogSource.GC.name());
			
			eventlog.setEventType(gcEventType.name());
		}
		else {
			eventlog.setSource(EventlogSource.LD.name());
			eventlog.setEventType(ldEventType.name());
		}
		
		eventlog.setTimestamp(new Date());
		// A null result from the DAO is only logged as a warning; nothing is thrown, so the caller
		// cannot tell the entry was lost.
		EventlogEntity savedEventlog = eventlogDAO.createEventlogWithTransaction(eventlog);
		if(savedEventlog == null) {
			log.warn("Eventlog has not been recoded!");
		}
	}

	@Override
	@Transactional
	public void registerUserLogin(String clientIpAddress, String username, AuthenticateResponse.AuthenticateStatus status) {

		// Login events store the username in sourceMac and the authentication status enum's name
		// in status.
		EventlogEntity eventlog = new EventlogEntity();
		
		// put client IP address
		eventlog.setSourceIp(clientIpAddress);
		
		// for user events sourceMac represents user's name
		eventlog.setSource("USER");
		eventlog.setSourceMac(username);
		
		eventlog.setEventType("LOGIN");
		eventlog.setStatus(status.name());
		eventlog.setTimestamp(new Date());
		
		// Unlike the private registerEventlog, this uses createEventlog and does not check its
		// result.
		eventlogDAO.createEventlog(eventlog);
		
	}

	@Override
	@Transactional
	public void registerUserCheck(String clientIpAddress, AuthenticationStatus status) {
		
		EventlogEntity eventlog = new EventlogEntity();
		
		// put client IP address
		eventlog.setSourceIp(clientIpAddress);
		
		// for user events sourceMac represents user's name
		eventlog.setSource("USER");
		eventlog.setSourceMac(status.getUsername());
		
		eventlog.setEventType("CHECK");
		// A logged-in status is stored as "OK" and any other as "INVALIDTOKEN", with the username
		// taken from the same status object.
		eventlog.setStatus(status.isLoggedIn() ? "OK" : "INVALIDTOKEN");
		eventlog.setTimestamp(new Date());
		
		eventlogDAO.createEventlog(eventlog);
		
	}

}
