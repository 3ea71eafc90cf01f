/*
 * Contract for managing per-user notification tokens on the EMAIL, SMS, APNS and GCM channels, and
 * for sending notifications from a request.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.notification.SendNotificationRequest;

public interface NotificationService {
	
	public enum NotificationType {
		EMAIL,
		SMS, 
		APNS, 
		GCM ;
	}
	

	/**
	 * Creates a token for the user's address on the given channel and returns it.
	 */
	String genreateNotificationToken(UserEntity user, NotificationType type, String address);
	
	void updateNotificationToken(UserEntity userEntity, String oldToken, String newToken);
	
	void sendNotification(SendNotificationRequest sendNotificationRequest);

	void removeNotificationToken(UserEntity user, String token);

}
