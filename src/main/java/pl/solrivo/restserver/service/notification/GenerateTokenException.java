/*
 * Unchecked exception carrying an ErrorCode that says why generating a token failed; the code is
 * set once in the constructor and only read back.
 */
package pl.solrivo.restserver.service.notification;

public class GenerateTokenException extends RuntimeException {

	private static final long serialVersionUID = -2318587402580702541L;

	public static enum ErrorCode {
		NOT_AUTHORIZED, NO_DATA, NO_NOTIFICATION_TYPE, NO_RECIPIENT, ERROR
	};

	private ErrorCode errorCode;
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public GenerateTokenException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
