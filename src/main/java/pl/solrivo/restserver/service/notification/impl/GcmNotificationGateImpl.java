/*
 * sendMessage checks its input and enqueues on the caller's thread, while a Sender runnable given
 * to the injected TaskExecutor at init drains the unbounded FIFO queue. The Sender hands each
 * message to AndroidNotificationService and re-enqueues failures. Callers and the Sender share
 * only the queue, and tearDown clears the Sender's execute flag.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.AndroidNotificationService;
import pl.solrivo.restserver.service.notification.PushNotificationException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.service.notification.impl.ApnsNotificationGateImpl.Message;
import pl.solrivo.restserver.util.Utils;

/**
 * Push notifications to Android devices: messages are queued and sent one by one through
 * {@link AndroidNotificationService}, as {@link ApnsNotificationGateImpl} does for Apple devices.
 */
@Component
public class GcmNotificationGateImpl implements PushNotificationGate {

	private static Logger log = Logger.getLogger(GcmNotificationGateImpl.class);

	private AndroidNotificationService androidNotificationService;

	private TaskExecutor taskExecutor;

	private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

	private Sender sender;

	@Autowired
	@Required
	public void setAndroidNotificationService(AndroidNotificationService androidNotificationService) {
		this.androidNotificationService = androidNotificationService;
	}

	@Autowired
	@Required
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@PostConstruct
	public void setUp() {
		sender = new Sender();
		taskExecutor.execute(sender);
	}

	@PreDestroy
	public void tearDown() {
		sender.execute = false;
	}

	/**
	 * Returns true once the message is queued, not once it is delivered; a blank token or payload
	 * throws PushNotificationException with NO_TOKEN or NO_PAYLOAD.
	 */
	public boolean sendMessage(String token, String payload) {
		log.trace(new StringBuilder("start sendMessage(token=").append(token).
				append(", payload=").append(payload).append(")").toString());

		if (Utils.isBlank(token))
			throw new PushNotificationException(PushNotificationException.ErrorCode.NO_TOKEN);
		if (Utils.isBlank(payload))
			throw new PushNotificationException(PushNotificationException.ErrorCode.NO_PAYLOAD);

		queue.add(new Message(token, payload));
		return true;
	}

	/**
	 * Any exception from the service counts as a failed send, so the Sender treats it like a false
	 * result.
	 */
	private boolean doSend(Message message) {
		log.info(new StringBuilder("Sending GCM notification: ").append(message).toString());

		try {
			return androidNotificationService.sendMessage(message.getToken(), message.getPayload());
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to send message ").append(message).toString(), e);
			return false;
		}
	}

	private class Sender implements Runnable {
		/**
		 * Fixed pause after every message, sent or not, which allows at most about two messages
		 * per second.
		 */
		private long sleep = 500;
		private volatile boolean execute = false;

		public void run() {
			execute = true;

			// The flag is checked only between messages, so once cleared the loop stops after the
			// blocked take returns; an interrupt ends it at once.
			while (execute) {
				try {
					Message message = queue.take();
					boolean sent = doSend(message);

					if (!sent) {
						// The post-increment allows two retries: failures 0 and 1 requeue the
						// message at the back of the queue, and the third failure sees 2 and drops
						// it.
						if (message.failures++ < 2) {
							queue.add(message);
							log.warn(new StringBuilder("Will try to send message ").append(message)
									.append(" later").toString());
						} else {
							log.warn(new StringBuilder("Message ").append(message)
									.append(" rejected").toString());
						}
					}
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					break;
				} catch (Throwable e) {
					log.error("Error in GCM sender", e);
				}
			}
		}

	}
}
