/*
 * Unchecked exception carrying an ErrorCode that says why updating a token failed; the code is
 * fixed at construction.
 */
package pl.solrivo.restserver.service.notification;

public class UpdateTokenException extends RuntimeException {

	private static final long serialVersionUID = -4994308360513622131L;

	public enum ErrorCode {
		NOT_AUTHORIZED, ERROR, NO_TOKEN, NO_RECIPIENT, TOKEN_NOT_FOUND
	};

	private ErrorCode errorCode;

	public UpdateTokenException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
