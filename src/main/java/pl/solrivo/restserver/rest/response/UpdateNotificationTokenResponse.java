/*
 * Reports the outcome of updating a notification token; only the failure constructor sets
 * errorCode, and with no setter in this class it stays as constructed.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.notification.UpdateTokenException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UpdateNotificationTokenResponse extends Response {

	private UpdateTokenException.ErrorCode errorCode;
	
	public UpdateNotificationTokenResponse(UpdateTokenException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public UpdateNotificationTokenResponse() {
		super(Status.SUCCESS);
	}

	public UpdateTokenException.ErrorCode getErrorCode() {
		return errorCode;
	}
}
