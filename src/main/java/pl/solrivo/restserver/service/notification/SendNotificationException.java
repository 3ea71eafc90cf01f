/*
 * Unchecked exception carrying an ErrorCode that reports why sending a notification failed, such
 * as a missing token, text, subject or HTML.
 */
package pl.solrivo.restserver.service.notification;

public class SendNotificationException extends RuntimeException {
	
	private static final long serialVersionUID = 6078961607712218402L;

	public enum ErrorCode {
		NO_TOKEN, TOKEN_NOT_FOUND, NO_TEXT, NO_SUBJECT, ERROR, NO_DATA, NO_HTML
	};
	
	private ErrorCode errorCode;

	public SendNotificationException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
