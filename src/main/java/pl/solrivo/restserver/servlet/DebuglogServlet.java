/*
 * Stores debug log records that a client posts as JSON. JsonDebuglogMapper turns the request body
 * into Debuglog objects. Each object becomes a DebuglogEntity tagged with the current Shiro
 * session id and username from AuthenticationUtils and is saved through DebuglogDAO, all in one
 * transaction. Numeric levels are mapped to LogLevel names and unknown ones are stored as null,
 * while nothing is written to the response.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.Debuglog;
import pl.solrivo.restserver.service.impl.JsonDebuglogMapper;
import pl.solrivo.restserver.util.Utils;

@Component
public class DebuglogServlet implements HttpRequestHandler {

	/**
	 * These names are what the entity's level field stores; parseLogLevel never returns NOT_SET.
	 */
	private static enum LogLevel {
		OFF,
		FATAL,
		ERROR,
		WARN,
		INFO,
		DEBUG,
		TRACE,
		NOT_SET
	}
	
	private static Logger log = Logger.getLogger(DebuglogServlet.class);
	private JsonDebuglogMapper mapper;
	
	private DebuglogDAO debuglogDAO;
	private AuthenticationUtils authUtils;

	@Autowired
	@Required
	public void setMapper(JsonDebuglogMapper mapper) {
		this.mapper = mapper;
	}
	
	@Autowired
	@Required
	public void setDebuglogDAO(DebuglogDAO debuglogDAO) {
		this.debuglogDAO = debuglogDAO;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		log.debug("start DebuglogServlet.handleRequest");

		List<Debuglog> debuglogs = mapper.map(request.getInputStream());
		
		// A null or empty list ends the request with no writes.
		if(debuglogs == null || debuglogs.isEmpty())
			return;
		
		for (Debuglog debuglog : debuglogs) {
			DebuglogEntity debuglogEntity = createEntity(debuglog);
			// A null from createDebuglog is only logged, and the loop carries on with the next
			// record.
			if(debuglogDAO.createDebuglog(debuglogEntity) == null)
				log.warn("Debuglog " + debuglogEntity + " was not saved.");
		}

	}

	private DebuglogEntity createEntity(Debuglog debuglog) {
		DebuglogEntity entity = new DebuglogEntity();
		entity.setLoggerName(debuglog.getLoggerName());
		LogLevel logLevel = parseLogLevel(debuglog.getLogLevel());
		entity.setLogLevel(logLevel == null ? null : logLevel.name());
		entity.setNdc(debuglog.getNdc());
		entity.setMessage(debuglog.getMessage());
		entity.setThread(debuglog.getThread());
		// The timestamp arrives as two separate fields, and both are passed to Utils.buildDate.
		entity.setTimestamp(Utils.buildDate(debuglog.getTimestampSec(), debuglog.getTimestampUSec()));
		entity.setFile(debuglog.getFile());
		entity.setLine(debuglog.getLine());
		// The session id and username come from the caller's current subject, not from the posted
		// record.
		entity.setJsessionId(authUtils.getCurrentSubject().getSession().getId().toString());
		entity.setUsername(authUtils.getCurrentUser().getUsername());
		return entity;
	}

	private LogLevel parseLogLevel(Integer value) {
		if(value == null)
			return null;
		// Known levels are spaced 10000 apart, from 0 for TRACE up to 60000 for OFF, so 30000
		// gives WARN. A value between steps, such as 15000, hits default, is logged and yields
		// null.
		switch(value){
			case 0:	return LogLevel.TRACE;
			case 10000:	return LogLevel.DEBUG;
			case 20000:	return LogLevel.INFO;
			case 30000:	return LogLevel.WARN;
			case 40000:	return LogLevel.ERROR;
			case 50000:	return LogLevel.FATAL;
			case 60000:	return LogLevel.OFF;
			default:
				log.warn("Unknown log level: " + value + ".");
				return null;
		}
	}



}
