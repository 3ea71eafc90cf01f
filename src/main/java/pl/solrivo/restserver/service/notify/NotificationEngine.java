/*
 * Contract for engines that send a typed event message to recipients, leaving out excluded ones,
 * and name their recipients parameter.
 */
package pl.solrivo.restserver.service.notify;

import java.util.Collection;

/**
 * Interface for notification engines.
 * 
 * 
 */
public interface NotificationEngine {

	boolean sendNotification(String type, String event, String message, Collection<String> recipients, Collection<String> excludedRecipients);
	
	String getRecipientsParameterName();
}
