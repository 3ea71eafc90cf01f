/*
 * Contract for sending notification messages to an instance, with or without a user id, and for
 * adding, removing or clearing recipients per user, instance, type and event, one at a time or in
 * lists.
 */
package pl.solrivo.restserver.service.notify;

import java.util.List;

import pl.solrivo.restserver.rest.notify.NotificationType;

public interface NotificationService {
    	
    public void send(String userId, String instanceId, NotificationMessage req);
    public void send(String instanceId, NotificationMessage req);
    void addRecipient(String usrid, String instanceid, String type, String event, String recipientId);
    public void addRecipients(String usrid, String instanceid, List<NotificationType> list);
    void removeRecipient(String userId, String instanceId, String type, String event, String recipientId);
    void removeRecipients(String userId, String instanceId, List<NotificationType> types);
    void cleanRecipients(String userId, String instanceId, String type);	
}
