/*
 * Unchecked exception that carries an ErrorCode with its message, so callers can tell invalid
 * requests, authorization failures, missing devices, duplicates and generic errors apart.
 */
package pl.solrivo.restserver.service.notify;

public class NotificationRecipientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		INVALID_REQUEST, NOT_AUTHORIZED, NO_DEVICE_FOUND, ALREADY_EXISTS, ERROR
	}

	private ErrorCode errorCode;

	public NotificationRecipientException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
