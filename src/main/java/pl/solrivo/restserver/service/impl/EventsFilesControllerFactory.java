/*
 * Picks which EventsFilesController bean to return, based on the lanDevice.eventsStorageType
 * property, which defaults to "local". Spring fills both static fields through the instance
 * setters, so getEventsFilesController works only after this component has been set up by the
 * container.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.EventsFilesController;

/**
 * Factory for creating events files controller.
 *  
 */
@Component
public class EventsFilesControllerFactory implements ApplicationContextAware {
	
	/** Log4j logger. */
	private static Logger log = Logger.getLogger(EventsFilesControllerFactory.class);
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Private fields
	//
	////////////////////////////////////////////////////////////////////////////
	
	/** Static instance of ApplicationContext, used by getEventsFilesController(). */
	private static ApplicationContext applicationContext;
	
	/** Events storage type. */
	private static String eventsStorageType;
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor and dependency injections
	//
	////////////////////////////////////////////////////////////////////////////
	
	@Value("${lanDevice.eventsStorageType:local}")
	public void setEventsStorageType(String eventsStorageType) {
		EventsFilesControllerFactory.eventsStorageType = eventsStorageType;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		EventsFilesControllerFactory.applicationContext = applicationContext;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	////////////////////////////////////////////////////////////////////////////

	public EventsFilesController getEventsFilesController() {
		
		EventsFilesController controller = null;
		// The value is trimmed but compared case-sensitively, so " s3 " selects S3 while "S3"
		// falls through to the error branch.
		if (eventsStorageType.trim().equals("s3")) {
			log.info("Setting events storage to S3.");
			// The bean is looked up in the context on every call; this class keeps no copy of it.
			controller = applicationContext.getBean(AwsS3Controller.class);
		} 
		else if (eventsStorageType.trim().equals("local")) {
			log.info("Setting events storage to local.");
			controller = applicationContext.getBean(LocalFilesController.class);
		} 
		else
			log.error("Wrong type or no events storage defined!");
		
		// Any value other than "s3" or "local" logs an error and returns null, so callers must
		// handle a null controller.
		return controller;
	}

}
