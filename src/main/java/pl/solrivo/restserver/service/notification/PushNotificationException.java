/*
 * Unchecked exception whose ErrorCode says why a push message was refused: no token, no payload,
 * or a general ERROR.
 */
package pl.solrivo.restserver.service.notification;

public class PushNotificationException extends RuntimeException {

	private static final long serialVersionUID = 7685329272479603344L;
	
	public static enum ErrorCode {
		NO_TOKEN, NO_PAYLOAD, ERROR
	};
	
	private ErrorCode errorCode;

	public PushNotificationException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
}
