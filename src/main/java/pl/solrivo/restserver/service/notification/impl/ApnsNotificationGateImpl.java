/*
 * Delivers APNS pushes asynchronously. sendMessage validates the token and payload and only
 * enqueues a Message. A Sender runnable, started in setUp on the TaskExecutor, takes messages off
 * the shared queue, pushes them through the ApnsService and re-queues failures. setUp must run
 * first, since it obtains the service from ApnsServiceFactory; if that returns null, no sender
 * starts and every sendMessage throws ERROR. tearDown stops the sender loop and the service.
 */
package pl.solrivo.restserver.service.notification.impl;

import com.notnoop.apns.ApnsService;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.notification.PushNotificationException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.util.Utils;

@Component
public class ApnsNotificationGateImpl implements PushNotificationGate {

	private static Logger log = Logger.getLogger(ApnsNotificationGateImpl.class);

	private ApnsServiceFactory apnsServiceFactory;

	private TaskExecutor taskExecutor;

	/**
	 * Unbounded queue shared by sendMessage callers and the single Sender thread; add never
	 * blocks, and take waits until a message arrives.
	 */
	private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

	/**
	 * When true, doSend logs and drops each message but reports it as sent, so nothing is retried.
	 */
	private boolean discardMessages;

	private Sender sender;

	private ApnsService apnsService;

	@Autowired
	@Required
	public void setApnsServiceFactory(ApnsServiceFactory apnsServiceFactory) {
		this.apnsServiceFactory = apnsServiceFactory;
	}

	@Autowired
	@Required
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@PostConstruct
	public void setUp() {
		apnsService = apnsServiceFactory.getInstance();

		if (apnsService == null) {
			log.warn("APNS Service has not been obtained. The service will not start...");
			return;
		}

		log.warn("Starting APNS Service...");
		apnsService.start();
		sender = new Sender();
		taskExecutor.execute(sender);
	}

	@PreDestroy
	public void tearDown() {
		// the sender is only created when the APNS service could be obtained
		if (sender != null)
			sender.execute = false;
		if (isOperable())
			apnsService.stop();
	}

	private boolean isOperable() {
		if (apnsService != null)
			return true;
		else
			return false;
	}

	public boolean sendMessage(String token, String payload) {
		log.trace(new StringBuilder("start sendMessage(token=").append(token).
				append(", payload=").append(payload).append(")").toString());

		if (Utils.isBlank(token))
			throw new PushNotificationException(PushNotificationException.ErrorCode.NO_TOKEN);
		if (Utils.isBlank(payload))
			throw new PushNotificationException(PushNotificationException.ErrorCode.NO_PAYLOAD);

		if (!isOperable())
			throw new PushNotificationException(PushNotificationException.ErrorCode.ERROR);
		

		// Returning true only means the message was queued; delivery happens later on the Sender
		// thread and its outcome is not reported back.
		queue.add(new Message(token, payload));
		return true;
	}

	private boolean doSend(Message message) {
		if (discardMessages) {
			log.info(new StringBuilder("Discarding message ").append(message).toString());
			return true;
		}
		log.info(new StringBuilder("Sending APNS notification: ").append(message).toString());

		try {
			apnsService.push(message.getToken(), message.getPayload());
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to send message ").append(message).toString(), e);
			return false;
		}
	}

	private class Sender implements Runnable {
		private long sleep = 500;
		private volatile boolean execute = false;

		public void run() {
			execute = true;

			while (execute) {
				try {
					Message message = queue.take();
					boolean sent = doSend(message);
					
					if (!sent) {
						// failures is compared before it is incremented, so with 0<2 and then 1<2
						// the message is re-queued twice, and on the third failure 2<2 rejects it.
						if (message.failures++ < 2) {
							// Re-queued at the tail, so other waiting messages are tried before
							// this retry.
							queue.add(message);
							log.warn(new StringBuilder("Will try to send message ").append(message)
									.append(" later").toString());
						} else {
							log.warn(new StringBuilder("Message ").append(message)
									.append(" rejected").toString());
						}
					}
					// A 500 ms pause after every message, sent or not, limits the sender to at
					// most about two pushes per second.
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					// execute is only checked between messages while take blocks on an empty
					// queue, so interruption is what ends a waiting sender.
					break;
				} catch (Throwable e) {
					log.error("Error in APNS sender", e);
				}
			}
		}

	}

	public static class Message {
		private String token;
		private String payload;
		/**
		 * Count of failed push attempts, updated only by the Sender thread.
		 */
		int failures;
		
		public Message(String token, String payload) {
			this.token = token;
			this.payload = payload;
		}
		
		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getPayload() {
			return payload;
		}

		public void setPayload(String payload) {
			this.payload = payload;
		}

		public String toString() {
			return MessageFormat.format("token {0}, payload {1}", token, payload);
		}
	}

}
