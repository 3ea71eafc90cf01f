package pl.solrivo.restserver.service.notify;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The payload of the user notification request.
 * The caller provides a message instructing the Notification Server to send a notification to a set of
 * platform recipients that are registered (otherwise unknown) to it.
 * The syntax of the message is strictly <i>bpn</i> syntax definition,
 * refer to {@link NotificationMessageData} 
 *
 * "recipients": [
 * 		{
 * 			"platform-type" : "APNS",
 * 			"tag-id-list": [
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9"
 * 			]
 * 		},
 * 		{
 * 			"platform-type" : "GCM",
 * 			"registration-id-list": [
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9",
 * 				"35kj3j23kt80a9"
 * 			]
 * 		}
 * 		...
 * ],
 * 	"notification":	{
 * 		"user-id-list": [
 * 			"dea4f685",
 * 			"dea4f685",
 * 			"dea4f685",
 * 			"dea4f685"
 * 		],
 * 		"type": "iot-event",
 * 		"event": "smart-motion",
 * 		"params": {
		// optional json object
 * 			"name": "value",
 *			...
 * 		}
 * 	}
 * }
 *
 * 
 * 
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
@NoArgsConstructor
public class NotificationMessage {
	private List<NotificationPlatformRecipients> recipients;
	private NotificationMessageData notification;

	public NotificationMessage(NotificationMessageData notification) {
		this.notification = notification;
	}

	public String getType() {
	    return getNotification().getType();
	}
	
	public String getEvent() {
	    return getNotification().getEvent();
    }
	
	public Map<String, Object> getParams() {
	    return getNotification().getParams();
	}
}
