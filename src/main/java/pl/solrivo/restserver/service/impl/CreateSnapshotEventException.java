/*
 * Unchecked exception naming why creating a snapshot event failed. Only the ErrorCode is kept, so
 * getMessage returns null.
 */
package pl.solrivo.restserver.service.impl;

public class CreateSnapshotEventException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_TOKEN, NO_SNAPSHOT, DEVICE_NOT_FOUND, UNSUPPORTED_OPERATION, ERROR
	}

	private ErrorCode errorCode;

	public CreateSnapshotEventException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
