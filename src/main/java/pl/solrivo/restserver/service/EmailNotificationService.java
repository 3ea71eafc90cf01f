/*
 * Contract for sending emails either to a raw address or to a user, with the content chosen by an
 * EmailCode or by a template name, and filled from string placeholders plus inline binary
 * resources.
 */
package pl.solrivo.restserver.service;

import java.util.Map;

import org.springframework.core.io.ByteArrayResource;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.UserEntity;

public interface EmailNotificationService {

	/**
	 * The kinds of email that the overloads taking an EmailCode can send; the sharing kinds come
	 * in separate camera and NAS variants.
	 */
	public enum EmailCode {
		WELCOME, ACCOUNT_ACTIVATION, FORGOT_PASSWORD, MOTION_DETECTION, AUDIO_DETECTION, CAMERA_VALIDITY_EXPIRY_APPROACH,
		CAMERA_VALIDITY_EXPIRED, PAYMENT_CONFIRMATION, PAYMENT_OPERATOR_NOTIFICATION, NEW_ACCOUNT_NOTIFICATION,
		SHARE_DEVICE_INVITATION_CAMERA,
		SHARE_DEVICE_INVITATION_NAS,
		SHARE_DEVICE_CAMERA,
		SHARE_DEVICE_NAS,
		UNSHARE_DEVICE_CAMERA,
		UNSHARE_DEVICE_NAS
	}
	
	
	/**
	 * The address-based variants take an explicit subject, unlike the user-based ones below.
	 */
	boolean sendEmail(String to, String templateName, String subject, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);
	
	boolean sendEmail(String to, EmailCode emailCode, String subject, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);
	
	/**
	 * @return - true if success, otherwise false
	 */
	boolean sendEmail(UserEntity user, EmailCode emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);

	/**
	 * These deprecated overloads take the shared User model; matching UserEntity overloads with
	 * the same other arguments sit alongside them.
	 */
	@Deprecated
	boolean sendEmail(User user, EmailCode emailCode, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);
	
	@Deprecated
	boolean sendEmail(User user, String templateName, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);
	
	boolean sendEmail(UserEntity user, String templateName, Map<String, String> placeholders, Map<String, ByteArrayResource> inlineResources);
	
	/**
	 * Placeholder maps can be built from either user model.
	 */
	Map<String, String> getUserPlaceholders(User user);
	
	Map<String, String> getUserPlaceholders(UserEntity user);

}
