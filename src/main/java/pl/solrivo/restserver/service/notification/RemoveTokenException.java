/*
 * Unchecked exception carrying an ErrorCode that says why removing a token failed; the code is
 * fixed at construction.
 */
package pl.solrivo.restserver.service.notification;

public class RemoveTokenException extends RuntimeException {

	private static final long serialVersionUID = 6318564188597522723L;

	public static enum ErrorCode {
		NOT_AUTHORIZED, NO_USER, NO_TOKEN, TOKEN_NOT_FOUND, ERROR
	};

	private ErrorCode errorCode;

	public RemoveTokenException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
