/*
 * Unchecked exception carrying an ErrorCode that tells callers which web-account creation check
 * failed; it holds no message or cause.
 */
package pl.solrivo.restserver.service.impl;

public class CreateWebAccountException extends RuntimeException {

	private static final long serialVersionUID = 1292857792800479749L;

	public static enum ErrorCode {
		NO_USERNAME,
		NO_PASSWORD,
		NO_HAID,
		INVALID_USERNAME,
		INVALID_PASSWORD,
		USERNAME_TAKEN,
		LIMIT_REACHED,
		NO_REQUEST_IP,
		UNAUTHORIZED,
		ERROR
	}
	
	private ErrorCode errorCode;

	public CreateWebAccountException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
}
