/*
 * Holds a platform, a notification type and an event name. Lombok generates the accessors, equals,
 * hashCode and toString, and Jackson leaves null fields out of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import lombok.Data;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NotificationType {

	private String platform;
	private String notificationType;
	private String eventName;

}
