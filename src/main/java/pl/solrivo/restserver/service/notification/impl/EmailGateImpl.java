/*
 * Sends email through a Spring JavaMailSender, either on the caller's thread or through a priority
 * queue drained by one background worker started at bean init. Each message carries its own
 * recipients, an optional sender, an HTML flag, file-backed attachments and an urgency flag, and
 * urgent messages leave the queue first. The worker puts a failed message back after a pause until
 * the configured try count is used up, then deletes its attachment files, as it also does after
 * success. While email is disabled, queued sends are dropped and synchronous sends report success
 * without sending.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.notification.EmailGate;

@Service
public class EmailGateImpl implements EmailGate {

	/**
	 * The failures field counts failed queued attempts and is changed only by the worker.
	 */
	public static class Message implements Comparable<Message> {

		public static class Attachment {
			private String name;
			private File file;

			public Attachment() {}

			public Attachment(String name, File file) {
				this.name = name;
				this.file = file;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}
			public DataSource getContent() {
				return new FileDataSource(file);
			}

			/**
			 * Deletes the backing file, so it runs only once the message is finished with.
			 */
			public void cleanup() {
				file.delete();
			}
		}

		public static class Recipients {
			private Map<RecipientType, List<String>> recipients = new HashMap<RecipientType, List<String>>();

			/**
			 * A null type throws NullPointerException, and a blank or invalid address throws
			 * IllegalArgumentException. Addresses are kept per type in insertion order, and
			 * duplicates are allowed.
			 */
			public void addRecipient(RecipientType type, String email) {
				if (type == null) {
					throw new NullPointerException("type");
				}

				if (StringUtils.isBlank(email) || !EmailValidator.getInstance().isValid(email)) {
					throw new IllegalArgumentException("email");
				}

				List<String> addresses = recipients.get(type);
				if (addresses == null) {
					addresses = new ArrayList<String>();
					recipients.put(type, addresses);
				}
				addresses.add(email);
			}

			public Map<RecipientType, List<String>> getRecipients() {
				// Only the map is copied; the per-type lists inside are still shared with this
				// object.
				return new HashMap<>(recipients);
			}
		}

		private String subject;

		private String from;

		private String text;

		private List<Attachment> attachments = new ArrayList<Attachment>();

		private Recipients recipients = new Recipients();

		private boolean html = false;

		private boolean urgent = true;

		private int failures;

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public List<Attachment> getAttachments() {
			return new ArrayList<Attachment>(attachments);
		}

		/**
		 * Keeps the caller's list itself, so later addAttachment calls change that list, while
		 * getAttachments returns a copy.
		 */
		public void setAttachments(List<Attachment> attachments) {
			this.attachments = attachments;
		}

		public void addAttachment(Attachment attachment) {
			attachments.add(attachment);
		}

		public void setRecipients(Recipients recipients) {
			this.recipients = recipients;
		}

		public void addRecipient(RecipientType recipientType, String address) {
			recipients.addRecipient(recipientType, address);
		}

		/**
		 * An HTML body as well as attachments puts the MIME helper into multipart mode.
		 */
		public boolean isMultipart() {
			return html || !attachments.isEmpty();
		}

		public boolean isHtml() {
			return html;
		}

		public void setHtml(boolean html) {
			this.html = html;
		}

		public boolean isUrgent() {
			return urgent;
		}

		public void setUrgent(boolean urgent) {
			this.urgent = urgent;
		}

		/**
		 * Negating the Boolean comparison ranks urgent messages before non-urgent ones, so the
		 * queue hands out urgent mail first; equal urgency gives no order.
		 */
		@Override
		public int compareTo(Message o) {
			return -Boolean.valueOf(urgent).compareTo(o.urgent);
		}

		@Override
		public String toString() {
			return MessageFormat.format("from {0}, to {1}, subject {2}", from != null ? from : "[system]", recipients, subject);
		}

		public void cleanup() {
			for (Attachment attachment : attachments) {
				attachment.cleanup();
			}
		}
	}

	private static Logger log = Logger.getLogger(EmailGateImpl.class);

	@Value("${email.host:localhost}")
	private String host;

	@Value("${email.address:noreply@mail.example}")
	private String from;

	/**
	 * Pause in milliseconds before a failed message is put back; the single worker sends nothing
	 * else meanwhile.
	 */
	@Value("${email.worker.sleep[ms]:10000}")
	private long workerSleepTime;

	/**
	 * Total attempts per queued message: with 3, the first two failures raise failures to 1 and 2
	 * and the message is retried, and the third raises it to 3, which ends the retries.
	 */
	@Value("${email.worker.try.count:3}")
	private int tryCount;

	@Value("${email.enabled:true}")
	private boolean enabled;

	private JavaMailSender sender;

	private ExecutorService executorService;

	/**
	 * Filled by callers of send and drained by the worker, which blocks in take until a message
	 * arrives.
	 */
	private PriorityBlockingQueue<Message> queue = new PriorityBlockingQueue<Message>();

	private volatile boolean isRunning = true;

	@Autowired
	@Required
	public void setMailSender(JavaMailSender sender) {
		this.sender = sender;
	}

	/**
	 * Starts exactly one worker thread, which loops while isRunning; any Throwable from a send is
	 * logged and the loop keeps going.
	 */
	@PostConstruct
	public void initialize() {
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {

			private String getName() {
				return EmailGateImpl.class.getSimpleName() + "." + this.getClass().getSimpleName();
			}

			@Override
			public void run() {
				log.debug("Starting " + getName());
				try {
					while (isRunning) {
						try {
							Message message = queue.take();
							boolean sent = doSend(message);
							if (!sent && ++message.failures < tryCount) {
								Thread.sleep(workerSleepTime);
								queue.add(message);
								log.debug("Will try to send message " + message + " later");
							} else {
								// Reached after success or after the last allowed failure;
								// attachment files are deleted in both cases.
								message.cleanup();
							}
						} catch (InterruptedException e) {
							// NOOP queue take interrupted
						} catch (Throwable e) {
							log.warn("Error trying to send mail notification: " + e.getMessage());
						}
					}
				} finally {
					log.debug("Stopped " + getName());
				}
			}
		});
	}

	/**
	 * Clears the flag, then interrupts the worker with shutdownNow; the interrupt wakes take or
	 * sleep, the exception is swallowed and the loop ends on the cleared flag.
	 */
	@PreDestroy
	private void shutdown() {
		isRunning = false;
		executorService.shutdownNow();
	}

	@Override
	public void send(Message... messages) {
		send(Arrays.asList(messages));
	}

	@Override
	public void send(List<Message> messages) {
		// While disabled, the messages are discarded.
		if (enabled) {
			queue.addAll(messages);
		}
	}

	/**
	 * Sends on the caller's thread with one attempt and no attachment cleanup; returns true when
	 * email is disabled.
	 */
	@Override
	public boolean sendSynchronously(Message message) {
		return enabled ? doSend(message) : true;
	}

	/**
	 * Returns false on MessagingException or MailException; any other runtime exception goes to
	 * the caller.
	 */
	private boolean doSend(Message message) {
		try {
			log.info("Sending message " + message);
			MimeMessage msg = sender.createMimeMessage();

			MimeMessageHelper helper = new MimeMessageHelper(msg, message.isMultipart(), "UTF-8");
			// A message without its own sender uses the configured email.address.
			helper.setFrom(message.getFrom() != null ? message.getFrom() : from);
			addRecipients(helper, message);

			helper.setSubject(message.getSubject());
			helper.setText(message.getText(), message.isHtml());
			addAttachments(helper, message);
			sender.send(msg);

			log.info("Sent message successfully....");
			return true;
		} catch (MessagingException | MailException ex) {
			log.warn(String.format("Failed to send message %s, error is %s.", message, ex.getMessage()));
			return false;
		}
	}

	private void addRecipients(MimeMessageHelper helper, Message message) throws MessagingException {
		for (Entry<RecipientType, List<String>> entry : message.recipients.recipients.entrySet()) {
			for (String recipient : entry.getValue()) {
				addRecipient(helper, entry.getKey(), recipient);
			}
		}
	}

	private void addRecipient(MimeMessageHelper helper, RecipientType recipientType, String recipient) throws MessagingException {
		if (recipientType == RecipientType.CC) {
			helper.addCc(address(recipient));
		} else if (recipientType == RecipientType.BCC) {
			helper.addBcc(address(recipient));
		} else {
			helper.addTo(address(recipient));
		}
	}

	private InternetAddress address(String emailAddress) throws AddressException {
		String personal = ""; //Optional name
		String email;
		int ltIndex = emailAddress.lastIndexOf('<');
		if (ltIndex == -1) {
			email = emailAddress;
		} else {
			int gtIndex = emailAddress.lastIndexOf('>');
			if (gtIndex == -1 || gtIndex < ltIndex) {
				throw new AddressException("invalid email address " + emailAddress);
			}
			personal = emailAddress.substring(0, ltIndex).trim();
			email = emailAddress.substring(ltIndex + 1, gtIndex);
		}
		try {
			// UTF-8 is a charset every JVM must support, so the wrapped exception is not expected.
			return new InternetAddress(email, personal, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private void addAttachments(MimeMessageHelper helper, Message message) throws MessagingException {
		if (!message.getAttachments().isEmpty()) {
			for (Message.Attachment attachment : message.getAttachments()) {
				helper.addAttachment(attachment.getName(), attachment.getContent());
			}
		}
	}
}
