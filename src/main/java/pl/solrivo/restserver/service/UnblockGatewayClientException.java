/*
 * Unchecked exception whose ErrorCode tells why unblocking a gateway client failed. No message is
 * passed to the superclass, so getMessage returns null.
 */
package pl.solrivo.restserver.service;

public class UnblockGatewayClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_MAC, NO_DEVICES_BLOCKED, NOT_DISCONNECTED_SOME_DEVICES, NOT_AUTHORIZED, ERROR
	}

	private ErrorCode errorCode;

	public UnblockGatewayClientException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
