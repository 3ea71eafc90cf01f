/*
 * Unchecked exception carrying why a DynDNS set request failed. DynDNSServiceImpl.setDynDNS throws
 * it, and since no message is set, callers read getErrorCode.
 */
package pl.solrivo.restserver.service;

public class SetDynDNSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_HAID, NO_NAME, NO_ENABLED, NO_REQUEST_IP, NAME_NOT_ALLOWED, NAME_TAKEN, DYNDNS_NOT_FOUND, ALREADY_REGISTERED_WITH_NEW_HAID, ERROR
	}

	private ErrorCode errorCode;

	public SetDynDNSException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
