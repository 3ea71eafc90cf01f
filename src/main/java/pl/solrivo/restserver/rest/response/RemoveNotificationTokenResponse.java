/*
 * Reports removal of a notification token as either success with no payload or failure with an
 * error code; NON_NULL leaves the error code out of the JSON while it is null.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.notification.RemoveTokenException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RemoveNotificationTokenResponse extends Response{

	private RemoveTokenException.ErrorCode errorCode;

	public RemoveNotificationTokenResponse(RemoveTokenException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public RemoveNotificationTokenResponse() {
		super(Status.SUCCESS);
	}
	
	public RemoveTokenException.ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Changes only errorCode, not the status chosen in the constructor.
	 */
	public void setErrorCode(RemoveTokenException.ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
}
