/*
 * Issues, updates, removes and uses notification tokens. A token is a random UUID stored with a
 * user, a channel type and a recipient address, so later callers can send text through it without
 * knowing the address. Creating, updating and removing tokens run in transactions through the
 * NotificationTokenDAO, and update and remove succeed only for the user who owns the token.
 * sendNotification looks the token up and hands the text to one of four injected gates chosen by
 * the token's stored type.
 */
package pl.solrivo.restserver.service.notification.impl;

import java.util.UUID;

import javax.mail.Message;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.dao.NotificationTokenDAO;
import pl.solrivo.restserver.db.main.NotificationTokenEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.NotificationService;
import pl.solrivo.restserver.service.notification.EmailGate;
import pl.solrivo.restserver.service.notification.GenerateTokenException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.service.notification.RemoveTokenException;
import pl.solrivo.restserver.service.notification.SendNotificationException;
import pl.solrivo.restserver.service.notification.SendNotificationRequest;
import pl.solrivo.restserver.service.notification.SmsGate;
import pl.solrivo.restserver.service.notification.UpdateTokenException;
import pl.solrivo.restserver.util.Utils;

@Service
public class NotificationServiceImpl implements NotificationService {
	private static final Logger log = Logger.getLogger(NotificationServiceImpl.class);
	
	private NotificationTokenDAO notificationTokenDAO;
	private EmailGate emailGate;
	private SmsGate smsGate;
	private PushNotificationGate apnsNotificationGate;
	private PushNotificationGate gcmNotificationGate;

	@Autowired
	@Required
	public void setNotificationTokenDAO(NotificationTokenDAO notificationTokenDAO) {
		this.notificationTokenDAO = notificationTokenDAO;
	}

	@Autowired
	@Required
	public void setEmailGate(EmailGate emailGate) {
		this.emailGate = emailGate;
	}

	@Autowired
	@Qualifier("smsxchangeGateImpl")
	@Required
	public void setSmsGate(SmsGate smsGate) {
		this.smsGate = smsGate;
	}

	@Autowired
	@Qualifier("apnsNotificationGateImpl")
	@Required
	public void setApnsNotificationGate(PushNotificationGate apnsNotificationGate) {
		this.apnsNotificationGate = apnsNotificationGate;
	}

	@Autowired
	@Qualifier("gcmNotificationGateImpl")
	@Required
	public void setGcmNotificationGate(PushNotificationGate gcmNotificationGate) {
		this.gcmNotificationGate = gcmNotificationGate;
	}

	/**
	 * Inputs are validated before any entity is built. The returned UUID string is the value
	 * callers later pass to sendNotification, updateNotificationToken or removeNotificationToken.
	 * A null result from store is reported as GenerateTokenException with code ERROR.
	 */
	@Override
	@Transactional
	public String genreateNotificationToken(UserEntity user, NotificationType type, String recipient) {
		log.trace(new StringBuilder("start genreateNotificationToken(")
			.append("user=").append(user).append(", ")
			.append("type=").append(type).append(", ")
			.append("recipient=").append(recipient).append(")").toString());
		validate(user, type, recipient);
		
		NotificationTokenEntity notificationToken = new NotificationTokenEntity();
		notificationToken.setUser(user);
		notificationToken.setType(type);
		notificationToken.setRecipient(recipient);
		notificationToken.setToken(UUID.randomUUID().toString());
		
		if (notificationTokenDAO.store(notificationToken) == null) {
			log.warn(new StringBuilder("Failed to store notification token for ")
				.append("user=").append(user).append(", ")
				.append("type=").append(type).append(", ")
				.append("recipient=").append(recipient).append(".").toString());
			throw new GenerateTokenException(GenerateTokenException.ErrorCode.ERROR);
		}
		
		return notificationToken.getToken();
	}
	
	/**
	 * Checks run in order, so a call with both a null user and a null type reports only
	 * NOT_AUTHORIZED.
	 */
	private void validate(UserEntity user, NotificationType type, String recipient) {
		if (user == null)
			throw new GenerateTokenException(GenerateTokenException.ErrorCode.NOT_AUTHORIZED);
		if (type == null)
			throw new GenerateTokenException(GenerateTokenException.ErrorCode.NO_NOTIFICATION_TYPE);
		if (Utils.isBlank(recipient))
			throw new GenerateTokenException(GenerateTokenException.ErrorCode.NO_RECIPIENT);
	}

	@Override
	@Transactional
	public void updateNotificationToken(UserEntity user, String token, String recipient) {
		log.trace(new StringBuilder("start updateNotificationToken(")
			.append("user=").append(user).append(", ")
			.append("token=").append(token).append(", ")
			.append("recipient=").append(recipient).append(")").toString());
		
		validateUpdateNotificationToken(user, token, recipient);
		
		NotificationTokenEntity notificationToken = notificationTokenDAO.getByToken(token);
		// A token owned by another user gets the same TOKEN_NOT_FOUND as a missing one, so a
		// caller cannot tell that someone else's token exists.
		if (notificationToken == null || !notificationToken.getUser().getId().equals(user.getId()))
			throw new UpdateTokenException(UpdateTokenException.ErrorCode.TOKEN_NOT_FOUND);
		
		// Only the recipient changes; the token value, type and owner stay as issued, and no DAO
		// call follows the setter.
		notificationToken.setRecipient(recipient);
	}

	private void validateUpdateNotificationToken(UserEntity user, String token, String recipient) {
		if (user == null)
			throw new UpdateTokenException(UpdateTokenException.ErrorCode.NOT_AUTHORIZED);
		if (Utils.isBlank(token))
			throw new UpdateTokenException(UpdateTokenException.ErrorCode.NO_TOKEN);
		if (Utils.isBlank(recipient))
			throw new UpdateTokenException(UpdateTokenException.ErrorCode.NO_RECIPIENT);
	}

	/**
	 * No user is taken here, so holding the token value is enough to send through it. Request
	 * fields are checked before the lookup, so an empty text fails with NO_TEXT even for an
	 * unknown token.
	 */
	@Override
	public void sendNotification(SendNotificationRequest request) {
		log.trace(new StringBuilder("start sendNotification(")
			.append("request=").append(request).append(")").toString());
		
		if (request == null)
			throw new SendNotificationException(SendNotificationException.ErrorCode.NO_DATA);
		if (Utils.isBlank(request.getToken()))
			throw new SendNotificationException(SendNotificationException.ErrorCode.NO_TOKEN);
		if (Utils.isBlank(request.getText()))
			throw new SendNotificationException(SendNotificationException.ErrorCode.NO_TEXT);
		
		NotificationTokenEntity notificationToken = notificationTokenDAO.getByToken(request.getToken());
		if (notificationToken == null)
			throw new SendNotificationException(SendNotificationException.ErrorCode.TOKEN_NOT_FOUND);
		
		// The channel comes from the stored token, not from the request; only EMAIL uses the
		// subject and HTML, and the other channels get the recipient address and plain text.
		switch (notificationToken.getType()) {
		case EMAIL:
			emailGate.send(getEmailMessage(notificationToken, request));
			break;
		case SMS:
			smsGate.send(notificationToken.getRecipient(), request.getText());
			break;
		case APNS:
			apnsNotificationGate.sendMessage(notificationToken.getRecipient(), request.getText());
			break;
		case GCM:
			gcmNotificationGate.sendMessage(notificationToken.getRecipient(), request.getText());
			break;
		default:
			log.warn(new StringBuilder("Unsupported notification type: ")
				.append(notificationToken.getType()).toString());
			throw new SendNotificationException(SendNotificationException.ErrorCode.ERROR);
		}
	}
	
	/**
	 * Subject and HTML are checked here because only email needs them; an empty HTML string
	 * passes, and only null is rejected. The message has a single TO recipient, the token's stored
	 * address, and carries both the plain text and the HTML body.
	 */
	private EmailGateImpl.Message getEmailMessage(NotificationTokenEntity notificationToken, SendNotificationRequest request) {
		if (Utils.isBlank(request.getSubject()))
			throw new SendNotificationException(SendNotificationException.ErrorCode.NO_SUBJECT);
		if (request.getHtml() == null)
			throw new SendNotificationException(SendNotificationException.ErrorCode.NO_HTML);
		
		EmailGateImpl.Message message = new EmailGateImpl.Message();
		message.addRecipient(Message.RecipientType.TO, notificationToken.getRecipient());
		message.setSubject(request.getSubject());
		message.setText(request.getText());
		message.setHtml(request.getHtml());
		return message;
	}

	/**
	 * Same ownership rule as updateNotificationToken: the token is deleted only when its owner's
	 * id equals the caller's, otherwise TOKEN_NOT_FOUND.
	 */
	@Override
	@Transactional
	public void removeNotificationToken(UserEntity user, String token) {
		log.trace(new StringBuilder("start removeNotificationToken(")
			.append("user=").append(user).append(", ")
			.append("token=").append(token).append(")").toString());
		if (user == null)
			throw new RemoveTokenException(RemoveTokenException.ErrorCode.NOT_AUTHORIZED);
		if (Utils.isBlank(token))
			throw new RemoveTokenException(RemoveTokenException.ErrorCode.NO_TOKEN);
		
		NotificationTokenEntity notificationToken = notificationTokenDAO.getByToken(token);
		if (notificationToken == null || !notificationToken.getUser().getId().equals(user.getId()))
			throw new RemoveTokenException(RemoveTokenException.ErrorCode.TOKEN_NOT_FOUND);
		
		notificationTokenDAO.remove(notificationToken);
	}
}
