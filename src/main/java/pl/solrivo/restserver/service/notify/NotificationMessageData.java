/*
 * JSON-mapped notification body whose null fields are left out on serialization, with Lombok
 * supplying accessors, equality and toString.
 */
package pl.solrivo.restserver.service.notify;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The "notification" part of a {@link NotificationMessage}: user-id-list, type, event and optional params.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
@NoArgsConstructor
public class NotificationMessageData {
	/**
	 * The three-argument constructor leaves this null, so it is absent from the JSON until set.
	 */
	@JsonProperty("user-id-list")
	private List<String> userIds;
	private String type;
	private String event;
	private Map<String, Object> params;

	public NotificationMessageData(String type, String event, Map<String, Object> params) {
		this.type = type;
		this.event = event;
		this.params = params;
	}
}
