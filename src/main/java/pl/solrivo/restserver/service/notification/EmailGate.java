package pl.solrivo.restserver.service.notification;

import java.util.List;

import pl.solrivo.restserver.service.notification.impl.EmailGateImpl.Message;

/**
 * Usage.
 * 
 * 1. Create message.
 * 2. Add recipients (to, cc, bcc).
 * 3. Add attachments (if any) or have a look at Message.Attachment.cleanup().
 * 4. Send.
 * 
 */
public interface EmailGate {

	/**
	 * Sends messages asynchronously.
	 * 
	 * @see Message
	 */
	void send(Message... messages);

	/**
	 * Sends messages asynchronously.
	 * 
	 * @see Message
	 */
	void send(List<Message> messages);


	/**
	 * Sends messages synchronously.
	 * 
	 * @see Message
	 * @return true if success - otherwise failure
	 */
	boolean sendSynchronously(Message message);
}
