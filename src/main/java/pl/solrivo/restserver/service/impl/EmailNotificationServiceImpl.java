/*
 * Sends templated emails through Spring's JavaMailSender. Every sendEmail variant ends in the one
 * that takes a recipient string and a code string. That method checks the enabled flag and the
 * recipient, loads the template for the code and language, fills placeholders in the subject, the
 * plain body and the optional HTML body, and sends. It returns false instead of throwing on any
 * failure. The user-based variants first merge the user's placeholders into the caller's map and
 * build the recipient from the user's names and email.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.dao.EmailTemplateDAO;
import pl.solrivo.restserver.db.main.EmailTemplateEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.EmailNotificationService;

/**
 * Simple implementation of email-service.
 * 
 */
@Service
public class EmailNotificationServiceImpl implements EmailNotificationService {

	/** Log4j logger. */
	private static Logger log = Logger.getLogger(EmailNotificationServiceImpl.class);

	////////////////////////////////////////////////////////////////////////////
	//
	// Private fields
	//
	////////////////////////////////////////////////////////////////////////////
	
	/** Java Mail Sender 	- wired automatically by default Spring configuration. */
	private JavaMailSender mailSender;
	
	/** EmailTemplate DAO 	- wired automatically by Spring configuration. */
	private EmailTemplateDAO emailTemplateDAO;
	
	/** Email-from address 	- wired automatically by Spring configuration. */
	private String emailAddress;
	
	/** Boolean flag parameter defining whether email-sending is enabled or disabled 
	 * 	- by default (if not defined explicitly) email-sending is enabled. */
	private Boolean emailEnabled;
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor and dependency injections
	//
	////////////////////////////////////////////////////////////////////////////

    @Autowired
    @Required
    public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}
    
    @Autowired
    @Required
	public void setEmailTemplateDAO(EmailTemplateDAO emailTemplateDAO) {
		this.emailTemplateDAO = emailTemplateDAO;
	}

    @Value("${email.address}")
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}    
    
    @Value("${email.enabled:true}")
	public void setEmailEnabled(Boolean enabled) {
		this.emailEnabled = enabled;
	}

	
	////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of EmailNotificationService.
	//
	////////////////////////////////////////////////////////////////////////////

    @Deprecated
    @Override
    public boolean sendEmail(User user, EmailNotificationService.EmailCode emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
		
    	// The User and UserEntity overloads behave the same and differ only in the user type they
    	// read.
    	log.debug("start sendEmail(user with userId=" + (user == null ? "null" : user.getId()) + ", emailCode=" + emailCode + ", , placeholders=" + placeholders + ", attachments=" + attachments + ")");
		
    	if(user == null) {
			log.warn("User missing.");
			return false;
		}
		
    	// Adds to the caller's map, so that map must be mutable. User values overwrite any caller
    	// entries with the same keys.
    	placeholders.putAll(getUserPlaceholders(user));
		// A null or empty user language becomes "en" here. The String-code variants pass the
		// language unchanged and rely on the final sendEmail to apply the same default.
		return sendEmail(buildRecipient(user), emailCode, (user.getLanguage() == null || user.getLanguage().isEmpty() ? "en" : user.getLanguage()), placeholders, attachments);
	}

    @Override
    public boolean sendEmail(UserEntity user, EmailNotificationService.EmailCode emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
		
    	log.debug("start sendEmail(user with userId=" + (user == null ? "null" : user.getId()) + ", emailCode=" + emailCode + ", , placeholders=" + placeholders + ", attachments=" + attachments + ")");
		
    	if(user == null) {
			log.warn("User missing.");
			return false;
		}
		
    	placeholders.putAll(getUserPlaceholders(user));
		return sendEmail(buildRecipient(user), emailCode, (user.getLanguage() == null || user.getLanguage().isEmpty() ? "en" : user.getLanguage()), placeholders, attachments);
	}
    
    @Deprecated
    @Override
    public boolean sendEmail(User user, String emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
		
		log.debug("start sendEmail(user with userId=" + (user == null ? "null" : user.getId()) + ", emailCode=" + emailCode + ", , placeholders=" + placeholders + ", attachments=" + attachments + ")");
		
		if(user == null) {
			log.warn("User missing.");
			return false;
		}
		
		placeholders.putAll(getUserPlaceholders(user));
		return sendEmail(buildRecipient(user), emailCode, user.getLanguage(), placeholders, attachments);
	}
    
    @Override
    public boolean sendEmail(UserEntity user, String emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
		
		log.debug("start sendEmail(user with userId=" + (user == null ? "null" : user.getId()) + ", emailCode=" + emailCode + ", , placeholders=" + placeholders + ", attachments=" + attachments + ")");
		
		if(user == null) {
			log.warn("User missing.");
			return false;
		}
		
		placeholders.putAll(getUserPlaceholders(user));
		return sendEmail(buildRecipient(user), emailCode, user.getLanguage(), placeholders, attachments);
	}
    
    @Override
    public Map<String, String> getUserPlaceholders(User user) {
    	Map<String, String> placeholders = new HashMap<String, String>();
		// Keys are the literal %NAME% tokens searched for in templates. In %ADDR_NAME% a null
		// first or last name appears as the text "null", while a null state becomes an empty
		// string.
		placeholders.put("%USERNAME%", user.getUsername());
		placeholders.put("%ADDR_EMAIL%", user.getEmail());
		placeholders.put("%ADDR_NAME%", user.getFirstname() + " " + user.getLastname());
		placeholders.put("%ADDR_FNAME%", user.getFirstname());
		placeholders.put("%ADDR_LNAME%", user.getLastname());
		placeholders.put("%ADDR_ADDRESS%", user.getAddress());
		placeholders.put("%ADDR_TOWN%", user.getTown());
		placeholders.put("%ADDR_ZIP%", user.getZipCode());
		String state = (user.getState() == null ? "" : user.getState());
		placeholders.put("%ADDR_STATE%", state);
		placeholders.put("%ADDR_COUNTRY%", user.getCountry());
		return placeholders;
	}
    
    @Override
    public Map<String, String> getUserPlaceholders(UserEntity user) {
    	Map<String, String> placeholders = new HashMap<String, String>();
		// Same keys and values as the User overload, read from the entity.
		placeholders.put("%USERNAME%", user.getUsername());
		placeholders.put("%ADDR_EMAIL%", user.getEmail());
		placeholders.put("%ADDR_NAME%", user.getFirstname() + " " + user.getLastname());
		placeholders.put("%ADDR_FNAME%", user.getFirstname());
		placeholders.put("%ADDR_LNAME%", user.getLastname());
		placeholders.put("%ADDR_ADDRESS%", user.getAddress());
		placeholders.put("%ADDR_TOWN%", user.getTown());
		placeholders.put("%ADDR_ZIP%", user.getZipCode());
		String state = (user.getState() == null ? "" : user.getState());
		placeholders.put("%ADDR_STATE%", state);
		placeholders.put("%ADDR_COUNTRY%", user.getCountry());
		return placeholders;
	}
	
	private String buildRecipient(User user) {
		return buildRecipient(user.getFirstname(), user.getLastname(), user.getEmail());
	}
    
    private String buildRecipient(UserEntity user) {
		return buildRecipient(user.getFirstname(), user.getLastname(), user.getEmail());
	}

	/**
	 * Example: firstname F, lastname L and email E give "F L <E>". If either name is blank, only E
	 * is used. A blank email gives null, which the final sendEmail rejects as a missing recipient.
	 */
	private String buildRecipient(String firstname, String lastname, String email) {
		
		if(isBlank(email)) {
			return null;
		}
		
		// build recipient as "Firstname Lastname <email>" 
		if(isBlank(firstname) || isBlank(lastname)) {
		    return email;
		}
		
		StringBuilder recipient = new StringBuilder();
		recipient.append(firstname).append(" ").append(lastname).append(" ");
		recipient.append("<").append(email).append(">");
		return recipient.toString();
	}
    
	
	private boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
	
	
    @Override
    public boolean sendEmail(String recipient, EmailNotificationService.EmailCode emailCode, String language, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
    	// The enum code is passed on by its constant name, which has to match the template's code.
    	return sendEmail(recipient, emailCode.name(), language, placeholders, attachments);
    }
    
    @Override
    public boolean sendEmail(String recipient, String emailCode, String language, Map<String, String> placeholders, Map<String, ByteArrayResource> attachments) {
		
		log.debug("start sendEmail(recipient=" + recipient + ", emailCode=" + emailCode + ", language=" + language + ", placeholders=" + placeholders + ", attachments=" + attachments + ")");
		
		// Checked before anything else, so a disabled configuration returns false even for invalid
		// input.
		if(!emailEnabled) {
			log.warn("Sending emails disabled in configuration file");
			return false;
		}
		
		if(recipient == null || recipient.trim().length() == 0) {
			log.warn("Recipient misssing.");
			return false;
		}
		
		// Templates are found by code and language, with a blank language meaning "en". There is
		// no fallback to another language when the requested one is missing.
		EmailTemplateEntity emailTemplate = emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage(emailCode, isBlank(language) ? "en" : language);
		if(emailTemplate == null) {
			log.warn("No email template found for emailCode=" + emailCode + ", and language=" + language + ".");
			return false;
		}
		
		// Subject and plain body are required, and a null from either ends the send with false.
		// The HTML body may be null.
		String subject = replacePlaceholders(emailTemplate.getSubject(), placeholders);
		if(subject == null) {
			log.warn("Email subject missing!");
			return false;
		}
		
		String body = replacePlaceholders(emailTemplate.getBody(), placeholders);
		if(body == null) {
			log.warn("Email body missing!");
			return false;
		}
		
		String htmlBody = replacePlaceholders(emailTemplate.getBodyHtml(), placeholders);
		
		try {
			
			MimeMessage message = mailSender.createMimeMessage();
			// Multipart mode is needed for an HTML alternative or for attachments; otherwise a
			// simple message is built.
			boolean multipart = (htmlBody != null || areAttachments(attachments));
			MimeMessageHelper helper = new MimeMessageHelper(message, multipart, "UTF-8");
			helper.setFrom(emailAddress);
			helper.setTo(recipient);
			helper.setSubject(subject);
			// With HTML, the message carries the plain and HTML bodies as alternatives.
			if(htmlBody == null)
				helper.setText(body);
			else
				helper.setText(body, htmlBody);
			
			if(areAttachments(attachments)) {
				for(Map.Entry<String, ByteArrayResource> attachment : attachments.entrySet()) {
					// Map keys become the attachment file names.
					helper.addAttachment(attachment.getKey(), attachment.getValue());
				}
			}
			
			mailSender.send(message);
			
        } catch (Exception me) {
        	
        	// Any exception from building or sending is logged and turned into false. The stack
        	// trace is printed only when debug logging is on.
        	log.warn("Failed to send email with subject '" + subject + "' to '" + recipient + "'.");
        	if(log.isDebugEnabled())
        		me.printStackTrace();
        	return false;
        }
		
		return true;
	}


	private boolean areAttachments(Map<String, ByteArrayResource> attachments) {
		return (attachments != null && !attachments.isEmpty());
	}


	private String replacePlaceholders(String text, Map<String, String> placeholders) {
		
		if(text == null) {
			return null;
		}
		
		// With no placeholders the text is returned untouched, so the backslash-n conversion below
		// is skipped as well.
		if(placeholders == null || placeholders.isEmpty()) {
			return text;
		}
		
		// Replacements run in map order over every occurrence, so a value that contains a key
		// handled later is replaced again. A null value removes its key from the text.
		for(Map.Entry<String, String> placeholder : placeholders.entrySet()) {
			if(placeholder.getValue() == null)
				text = text.replace(placeholder.getKey(), "");
			else
				text = text.replace(placeholder.getKey(), placeholder.getValue());
		}
		// Turns the two-character sequence backslash-n stored in templates into a real line break.
		text = text.replace("\\n", "\n");
		return text;
	}


}
