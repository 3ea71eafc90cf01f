/*
 * Pairs a token string with its RemoteNotificationPlatformType. Lombok generates the accessors,
 * equals, hashCode and toString, and Jackson leaves a null token or type out of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import lombok.Data;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import pl.solrivo.restserver.service.notify.RemoteNotificationPlatformType;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VoipNotificationToken {

	private String token;
	private RemoteNotificationPlatformType type;

}
