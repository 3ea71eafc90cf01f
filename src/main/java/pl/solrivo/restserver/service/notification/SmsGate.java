/*
 * Contract for sending text to a phone number, with a synchronous variant that returns a boolean
 * result.
 */
package pl.solrivo.restserver.service.notification;

public interface SmsGate {
	
	void send(String number, String text);

	boolean sendSynchronously(String number, String text);
	

}
