/*
 * Unchecked exception that carries one of its own ErrorCode values for a failed web account
 * password change.
 */
package pl.solrivo.restserver.service;

public class ChangeWebAccountPasswordException extends RuntimeException{
	private static final long serialVersionUID = -8092543828010986941L;

	public enum ErrorCode{
		NO_USERNAME, NO_NEW_PASSWORD, NO_HAID, UNAUTHORIZED, ERROR, INVALID_PASSWORD, USER_NOT_FOUND, NO_REQUEST_IP
	}
	
	private ErrorCode errorCode;
	
	/**
	 * Sets no message, so getMessage() returns null and only the code describes the failure.
	 */
	public ChangeWebAccountPasswordException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
