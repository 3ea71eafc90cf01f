/*
 * Sends SMS over a UCP connection whose settings are read from ParameterService at startup.
 * Messages passed to send go into a priority queue, and a background Sender task on the injected
 * TaskExecutor delivers them one at a time, retrying failures. sendSynchronously sends on the
 * caller's thread instead. When no host is configured no Sender is created, so a null sender field
 * marks SMS as disabled and both send methods only log.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.marre.SmsSender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.notification.SmsGate;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Utils;

@Service
public class SmsGateImpl implements SmsGate {
	
	/**
	 * Number and text are validated when the message is built, so bad input fails in the caller of
	 * send rather than in the background thread. failures counts failed delivery attempts and is
	 * changed only by Sender.
	 */
	public static class Message implements Comparable<Message> {
		private static int MAX_MESSAGE_TEXT_LENGTH = 180;
		
		private String to;
		private String text;
		private boolean urgent = true;
		
		int failures;
		
		public Message(String phoneNumber, String text) {
			setTo(phoneNumber);
			setText(text);
		}

		public String getTo() {
			return to;
		}
		
		public void setTo(String to) {
			// Formatting characters are stripped before the digit check, then "00" is prefixed;
			// for example "+48 (12) 345-678" becomes "004812345678".
			to = to.replace(" ", "").replace("+", "").replace("-", "").replace("(", "").replace(")", "");
			if (!Utils.isDigits(to))
				throw new IllegalArgumentException("wrong phone number!");
			this.to = new StringBuilder("00").append(to).toString();
		}
		
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			// Up to 180 characters are accepted; 181 or more throw IllegalArgumentException.
			if (text.length() > MAX_MESSAGE_TEXT_LENGTH)
				throw new IllegalArgumentException(new StringBuilder("message more than ").append(MAX_MESSAGE_TEXT_LENGTH).toString());
			this.text = text;
		}
		
		public boolean isUrgent() {
			return urgent;
		}
		
		public void setUrgent(boolean urgent) {
			this.urgent = urgent;
		}
		
		@Override
		public int compareTo(Message o) {
			// The result is negated so urgent messages sort first: urgent against non-urgent gives
			// -1. Equal urgency gives 0, and PriorityBlockingQueue keeps no insertion order among
			// equal elements.
			return -Boolean.valueOf(urgent).compareTo(Boolean.valueOf(o.urgent));
		}
		
		@Override
		public String toString() {
			return MessageFormat.format("to {0}, text {1}", to, text);
		}
	}
	
	
	private static Logger log = Logger.getLogger(SmsGateImpl.class);
	
	private ParameterService parameterService;
	private TaskExecutor taskExecutor;
	
	/**
	 * Callers of send add to this queue and the Sender thread takes from it; the queue is
	 * unbounded, so add does not block.
	 */
	private BlockingQueue<Message> queue = new PriorityBlockingQueue<Message>();
	
	private String host;
	private Integer port;
	private String user;
	private String password;
	private String from;

	private boolean discardMessages;
	
	private Sender sender;
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	
	
	/**
	 * A missing host disables SMS: the method returns before reading anything else, and sender
	 * stays null. With a host set, each remaining parameter must be present or setup fails.
	 */
	@PostConstruct
	public void setUp() {
		host = parameterService.getParameterValue(ParameterService.ParameterCode.SMS_SENDER_HOST);
		if (host == null) {
			log.warn("SMS-C configuration missing, SmsSender disabled");
			return;
		}
		ExceptionsTrigger.throwIfNull(host, new NullPointerException("host"));
		port = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.SMS_SENDER_PORT);
		ExceptionsTrigger.throwIfNull(port, new NullPointerException("port"));
		user = parameterService.getParameterValue(ParameterService.ParameterCode.SMS_SENDER_USER);
		ExceptionsTrigger.throwIfNull(user, new NullPointerException("user"));
		password = parameterService.getParameterValue(ParameterService.ParameterCode.SMS_SENDER_PASSORD);
		ExceptionsTrigger.throwIfNull(password, new NullPointerException("password"));
		from = parameterService.getParameterValue(ParameterService.ParameterCode.SMS_SENDER_FROM);
		ExceptionsTrigger.throwIfNull(from, new NullPointerException("from"));
		
		
		sender = new Sender();
		taskExecutor.execute(sender);

	}
	
	@PreDestroy
	public void tearDown() {
		if (sender != null)
			sender.execute = false;
	}


	@Override
	public void send(String phoneNumber, String text) {
		if (sender != null) // sms enabled
			queue.add(new Message(phoneNumber, text));
		else // sms disabled
			log.warn("SMS-C configuration missing, send SMS request ignored");
	}

	@Override
	public boolean sendSynchronously(String phoneNumber, String text) {
		if (sender != null)
			return doSend(new Message(phoneNumber, text));
		else {
			log.warn("SMS-C configuration missing, send SMS request ignored");
			return true;
		}
	}

	/**
	 * Opens a new connection for each message and disconnects in finally. Any send error is logged
	 * and returned as false; disconnect errors are ignored so they cannot change the result.
	 */
	private boolean doSend(Message message) {
		if (discardMessages) {
			log.info(new StringBuilder("Discarding message ").append(message).toString());
			return true;
		}
		
		
		log.debug(new StringBuilder("Sending SMS: ").append(message).toString());
		SmsSender smsSender = null;
		try {
			smsSender = SmsSender.getUcpSender(host, port, user, password);
			smsSender.connect();
			smsSender.sendTextSms(message.getText(), message.getTo(), from);
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to send message ").append(message).toString(), e);
			return false;
		} finally {
			try {
				if (smsSender != null)
					smsSender.disconnect();
			} catch (Exception e) { }
		}
		return true;
	}
	
	private class Sender implements Runnable {
		
		private long sleep = 500;
		
		private volatile boolean execute = false;
		
		@Override
		public void run() {
			execute = true;
			while (execute) {
				try {
					Message message = queue.take();
					boolean sent = doSend(message);
					if (!sent) {
						// The post-increment compares the old count: 0 and 1 requeue and 2
						// rejects, so a message gets at most three attempts.
						if (message.failures++ < 2) {
							queue.add(message);
							log.warn(new StringBuilder("Will try to send message ").append(message).append(" later").toString());
						}
						else
							log.warn(new StringBuilder("Message ").append(message).append(" rejected").toString());
					}
					// The 500 ms pause follows every message, sent or not, which also spaces out
					// retries.
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					// Interruption ends the loop; any other error is logged and the loop keeps
					// running.
					break;
				} catch (Throwable e) {
					log.error("Error in SMS sender", e);
				}
			}
		}
	}
}
