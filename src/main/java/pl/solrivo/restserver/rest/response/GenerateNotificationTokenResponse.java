/*
 * Wraps the outcome of generating a notification token: failure carries an error code, success
 * carries the token, and NON_NULL omits whichever of the two is null.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.notification.GenerateTokenException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GenerateNotificationTokenResponse extends Response {

	private GenerateTokenException.ErrorCode errorCode;
	private String token;
	
	public GenerateNotificationTokenResponse(GenerateTokenException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public GenerateNotificationTokenResponse(String token) {
		super(Status.SUCCESS);
		this.token = token;
	}
	
	public GenerateTokenException.ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * The setters change only their own field; the status given to super by the constructor is not
	 * touched here.
	 */
	public void setErrorCode(GenerateTokenException.ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
