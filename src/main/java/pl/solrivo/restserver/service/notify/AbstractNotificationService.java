/*
 * Gives notification services a guard that logs a warning and throws when a condition holds; the
 * overload used depends on the error-code type passed.
 */
package pl.solrivo.restserver.service.notify;

import org.apache.log4j.Logger;

/**
 * Abstract class for notification services.
 * 
 *
 */
public abstract class AbstractNotificationService {

    private static final Logger log = Logger.getLogger(AbstractNotificationService.class);

   protected void throwIf(boolean condition, NotificationException.ErrorCode errorCode, String msg) {
	    if (condition) {
	        final NotificationException exception = new NotificationException(errorCode, msg);
            // The exception goes to the logger only when trace is enabled, so the stack trace is
            // logged only at trace level; otherwise just the code and message.
            log.warn(String.format("NotificationException=%s,msg=%s", errorCode, msg), log.isTraceEnabled() ? exception : null);
		    throw exception;
	    }
    }
	
   /**
    * Same log-then-throw steps, but raises a recipient-specific exception.
    */
   protected void throwIf(boolean condition, NotificationRecipientException.ErrorCode errorCode, String msg) {
	    if (condition) {
	        final NotificationRecipientException exception = new NotificationRecipientException(errorCode, msg);
            log.warn(String.format("NotificationRecipientException=%s,msg=%s", errorCode, msg), log.isTraceEnabled() ? exception : null);
            throw exception;
	    }
    }
}
