/*
 * Unchecked exception that carries one of four ErrorCode values, so callers branch on the code; no
 * message text is set.
 */
package pl.solrivo.restserver.service;

public class GetWebAccountsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_HAID, NO_REQUEST_IP, UNAUTHORIZED, ERROR
	}

	private ErrorCode errorCode;

	public GetWebAccountsException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
