/*
 * Unchecked exception for DynDNS name verification. DynDNSServiceImpl.verifyDynDNS throws it with
 * NO_NAME when the name is blank.
 */
package pl.solrivo.restserver.service;

public class VerifyDynDNSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_NAME, ERROR
	}

	private ErrorCode errorCode;

	public VerifyDynDNSException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
