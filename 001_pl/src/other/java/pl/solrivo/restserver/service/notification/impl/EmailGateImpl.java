/*
 * Queues outgoing e-mail messages and sends them through a Spring JavaMailSenderImpl. Messages are
 * sent either by one background worker or synchronously on the caller's thread. Callers build
 * Message objects and hand them to send. The worker started in initialize takes them from a
 * priority queue ordered by urgency, turns each into a MIME message in doSend, and puts it back
 * for another try when sending fails. The queue, the enabled flag and the isRunning flag are
 * shared between callers and the worker, and the mail sender and task executor must be injected
 * before the container calls initialize.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.notification.EmailGate;

@Service
public class EmailGateImpl implements EmailGate {

	public static class Message implements Comparable<Message> {
		public static class Attachment {
			private String name;
			private DataSource content;

			public Attachment() {}

			public Attachment(String name, DataSource content) {
				this.name = name;
				this.content = content;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public DataSource getContent() {
				return content;
			}

			public void setContent(DataSource content) {
				this.content = content;
			}

		}

		private String subject;
		private String from;
		private String text;
		private List<Attachment> attachments = new ArrayList<Attachment>();
		/**
		 * Keyed by recipient type in a HashMap, so the order in which the To, Cc and Bcc groups
		 * are added to the MIME message is not fixed.
		 */
		private Map<RecipientType, List<String>> recipients = new HashMap<RecipientType, List<String>>();

		private boolean html = false;
		private boolean urgent = true;

		/**
		 * Counts failed send attempts so far; only the worker loop in the outer class reads and
		 * increments it.
		 */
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
			// Returns a copy, so adding to the result does not change the message; the Attachment
			// objects themselves are shared.
			return new ArrayList<Attachment>(attachments);
		}

		public void setAttachments(List<Attachment> attachments) {
			this.attachments = attachments;
		}

		public void addAttachment(Attachment attachment) {
			attachments.add(attachment);
		}

		public void setRecipients(Map<RecipientType, List<String>> recipients) {
			this.recipients = recipients;
		}

		public Map<RecipientType, List<String>> getRecipients() {
			// Shallow copy: the map is new, but the address lists inside it are the same objects
			// the message holds.
			return new HashMap<RecipientType, List<String>>(recipients);
		}

		public boolean isMultipart() {
			// Multipart mode is needed for HTML text or any attachment; html=false with no
			// attachments gives false, and html=false with one attachment gives true.
			return (!html && attachments.isEmpty()) ? false : true;
		}

		public void addRecipient(RecipientType recipientType, String address) {
			List<String> addresses = recipients.get(recipientType);
			if (addresses == null) {
				addresses = new ArrayList<String>();
				recipients.put(recipientType, addresses);
			}

			addresses.add(address);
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

		// urgent messages are taken from the queue first
		@Override
		public int compareTo(Message o) {
			// Example: when this is urgent and o is not, -(TRUE.compareTo(FALSE)) = -1, so this
			// sorts first; equal flags give 0, and PriorityBlockingQueue then gives no order among
			// them.
			return -Boolean.valueOf(urgent).compareTo(Boolean.valueOf(o.urgent));
		}

		@Override
		public String toString() {
			return MessageFormat.format("from {0}, to {1}, subject {2}",
					(from != null) ? from : "[system]", recipients, subject);
		}

	}

	private static Logger log = Logger.getLogger(EmailGateImpl.class);

	@Value("${email.host:localhost}")
	private String host;

	@Value("${email.from:team@mailer.example}")
	private String from;

	/**
	 * Pause after each processed message, whether it was sent or not; the default 10000 ms limits
	 * the worker to about one message every ten seconds plus send time.
	 */
	@Value("${email.worker.sleep[ms]:10000}")
	private long workerSleepTime;

	@Value("${email.worker.try.count:3}")
	private int tryCount;

	/**
	 * When false, send drops messages and sendSynchronously reports success without contacting the
	 * mail server.
	 */
	@Value("${email.enabled:true}")
	private boolean enabled;

	private JavaMailSenderImpl sender;
	private ThreadPoolTaskExecutor taskExecutor;

	private PriorityBlockingQueue<EmailGateImpl.Message> queue = new PriorityBlockingQueue<EmailGateImpl.Message>();

	private boolean isRunning = true;


	@Autowired
	@Required
	public void setMailSender(JavaMailSenderImpl sender) {
		this.sender = sender;
	}

	@Autowired
	@Required
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@PostConstruct
	public void initialize() {
		taskExecutor.execute(new Runnable() {
			private String getName() {
				return new StringBuilder(EmailGateImpl.class.getSimpleName()).append(".")
						.append(this.getClass().getSimpleName()).toString();
			}

			@Override
			public void run() {
				log.debug(new StringBuilder("Starting ").append(getName()).toString());
				try {
					while (isRunning) {
						// InterruptedException from take or sleep is swallowed and the loop goes
						// on, so only isRunning ends the worker.
						try {
							// Blocks until a message is available; the isRunning flag is not
							// checked while blocked here.
							EmailGateImpl.Message message = queue.take();
							boolean sent = doSend(message);
							if (!sent) {
								// The post-increment compares the old count: with tryCount 3,
								// failures 0, 1 and 2 re-queue the message and the fourth failure
								// rejects it, so at most four attempts are made.
								if (message.failures++ < tryCount) {
									queue.add(message);
									log.debug(new StringBuilder("Will try to send message ")
											.append(message).append(" later").toString());
								} else
									log.warn(new StringBuilder("Message ").append(message)
											.append(" rejected").toString());
							}

							Thread.sleep(workerSleepTime);
						} catch (InterruptedException e) {
						} catch (Throwable e) {
							// Any other error, for example a runtime exception while building the
							// message, is only logged; take has already removed the message and it
							// is not re-queued.
							log.warn(new StringBuilder("Error trying to send mail notification: ")
									.append(e.getMessage()).toString());
						}
					}
				} finally {
					log.debug(new StringBuilder("Stopped ").append(getName()).toString());
				}
			}
		});
	}

	@PreDestroy
	private void shutdown() {
		// Only stops the loop at its next check; the worker first finishes the current message and
		// its sleep.
		isRunning = false;
	}

	@Override
	public void send(Message... messages) {
		send(Arrays.asList(messages));
	}

	@Override
	public void send(List<Message> messages) {
		if (enabled)
			queue.addAll(messages);
	}

	@Override
	public boolean sendSynchronously(Message message) {
		// Bypasses the queue and its retry logic: one attempt on the caller's thread, and a
		// failure is returned rather than retried.
		return enabled ? doSend(message) : true;
	}

	private boolean doSend(Message message) {
		try {
			log.info(new StringBuilder("Sending message ").append(message).toString());

			sender.setHost(host);
			MimeMessage msg = sender.createMimeMessage();
			// Multipart mode must be chosen here, before HTML text or attachments can be added;
			// the helper encodes text as UTF-8.
			MimeMessageHelper helper = new MimeMessageHelper(msg, message.isMultipart(), "UTF-8");
			helper.setFrom(message.getFrom() != null ? message.getFrom() : from);
			addRecipients(helper, message);
			helper.setSubject(message.getSubject());
			helper.setText(message.getText(), message.isHtml());
			addAttachments(helper, message);

			sender.send(msg);
			log.info("Sent message successfully....");
			return true;
		} catch (MessagingException ex) {
			// Mail and messaging failures, including an address rejected by address(), end as
			// false so the worker can retry; other exceptions propagate to the caller.
			log.warn(String.format("Failed to send message %s, error is %s.", message,
					ex.getMessage()));
			return false;
		} catch (MailException ex) {
			log.warn(String.format("Failed to send message %s, error is %s.", message,
					ex.getMessage()));
			return false;
		}
	}

	private void addRecipients(MimeMessageHelper helper, Message message)
			throws MessagingException {
		for (Map.Entry<RecipientType, List<String>> entry : message.getRecipients().entrySet())
			for (String recipient : entry.getValue())
				addRecipient(helper, entry.getKey(), recipient);
	}

	private void addRecipient(MimeMessageHelper helper, RecipientType recipientType,
			String recipient) throws MessagingException {
		if (recipientType == RecipientType.CC)
			helper.addCc(address(recipient));
		else if (recipientType == RecipientType.BCC)
			helper.addBcc(address(recipient));
		else
			helper.addTo(address(recipient));
	}

	// accepts either a plain address or the "Personal Name <address>" form
	private InternetAddress address(String emailAddress) throws AddressException {
		String email;
		String personal = "";

		int ltIndex = emailAddress.lastIndexOf('<');
		if (ltIndex == -1)
			email = emailAddress;
		else {
			int gtIndex = emailAddress.lastIndexOf('>');
			// A '<' with no later '>' is rejected with an AddressException, which doSend reports
			// as a failed send.
			if (gtIndex == -1 || gtIndex < ltIndex)
				throw new AddressException("invalid email address ".concat(emailAddress));

			// Example: "Support <box>" gives the trimmed name Support and the address box; without
			// '<' the whole string is the address and the name is empty.
			personal = emailAddress.substring(0, ltIndex).trim();
			email = emailAddress.substring(ltIndex + 1, gtIndex);
		}

		try {
			return new InternetAddress(email, personal, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private void addAttachments(MimeMessageHelper helper, Message message)
			throws MessagingException {
		if (message.getAttachments().isEmpty())
			return;

		for (EmailGateImpl.Message.Attachment attachment : message.getAttachments()) {
			helper.addAttachment(attachment.getName(), attachment.getContent());
		}
	}

}
