package pl.solrivo.restserver.service.notify;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The recipients of one platform in a {@link NotificationMessage}: "platform-type" with its
 * "tag-id-list" (APNS) or "registration-id-list" (GCM).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
@NoArgsConstructor
public class NotificationPlatformRecipients {
	@JsonProperty("platform-type")
	private String type;
	private List<String> names;

	@JsonProperty("tag-id-list")
	public void setTagIdList(List<String> names) {
		this.names = names;
	}

	@JsonProperty("registration-id-list")
	public void setRegistrationIdList(List<String> names) {
		this.names = names;
	}
}
