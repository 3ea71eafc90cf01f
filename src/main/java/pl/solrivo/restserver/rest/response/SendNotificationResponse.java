/*
 * Reports whether sending a notification succeeded; only the failure constructor sets errorCode,
 * so success responses serialize without it under NON_NULL.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.notification.SendNotificationException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SendNotificationResponse extends Response{

	private SendNotificationException.ErrorCode errorCode;
	
	public SendNotificationResponse(SendNotificationException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public SendNotificationResponse() {
		super(Status.SUCCESS);
	}

	public SendNotificationException.ErrorCode getErrorCode() {
		return errorCode;
	}
}
