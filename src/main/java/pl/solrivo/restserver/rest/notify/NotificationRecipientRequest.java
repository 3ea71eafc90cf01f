/*
 * Request body with a MAC, a recipient and a list of notification types. Lombok @Data generates
 * the accessors, equals and hashCode.
 */
package pl.solrivo.restserver.rest.notify;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NotificationRecipientRequest {
    private String mac;
    private String recipient;
    private List<NotificationType> notificationTypes;
}
