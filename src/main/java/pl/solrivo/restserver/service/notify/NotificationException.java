/*
 * Unchecked exception whose ErrorCode tells whether a notification request was invalid,
 * unauthorized or failed otherwise.
 */
package pl.solrivo.restserver.service.notify;

public class NotificationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		INVALID_REQUEST, NOT_AUTHORIZED, ERROR
	}

	private ErrorCode errorCode;

	public NotificationException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
