/*
 * Holds a MAC, platform and recipient. Lombok's @Data generates the getters, setters, equals,
 * hashCode and toString, and Jackson leaves null fields out of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import lombok.Data;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CleanNotificationRecipientRequest {

	private String mac;
	private String platform;
	private String recipient;

}
