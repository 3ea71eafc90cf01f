/*
 * Records the type, platform, token and message of a push response. It is Serializable, and Lombok
 * generates the accessors, equals, hashCode and toString. Null fields are left out of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import java.io.Serializable;

import lombok.Data;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PushResponseLog implements Serializable {

	private String type;
	private String platform;
	private String token;
	private String message;

}
