/*
 * Contract for sending one payload to the device identified by a token.
 */
package pl.solrivo.restserver.service.notification;

public interface PushNotificationGate {
	
	boolean sendMessage(String token, String payload);

}
