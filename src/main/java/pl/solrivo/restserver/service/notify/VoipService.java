/*
 * Contract for VoIP notifications: notify handles an event with an authentication string and
 * declares NotificationException, while addToken and removeToken manage a user's notification
 * tokens.
 */
package pl.solrivo.restserver.service.notify;

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.notify.VoipNotification;
import pl.solrivo.restserver.rest.notify.VoipNotificationToken;

/**
 * Interface representing a Voip notification service.
 * 
 */
public interface VoipService  {

    public void notify(VoipNotification event, String authentication) throws NotificationException;
    
    public void addToken(UserEntity user, VoipNotificationToken t);
    
    public void removeToken(UserEntity user, VoipNotificationToken t);
}
