/*
 * Unchecked exception naming why creating an event failed. Causes range from a missing token, type
 * or video length to an unknown or disconnected device. Only the code is kept, so getMessage stays
 * null.
 */
package pl.solrivo.restserver.service.impl;

public class CreateEventException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NO_TOKEN, NO_TYPE, NO_VIDEO_LENGHT, INVALID_VIDEO_LENGHT, DEVICE_NOT_FOUND, UNSUPPORTED_OPERATION, DEVICE_DISCONNECTED, UNSUPPORTED_TYPE, ERROR
	}

	private ErrorCode errorCode;

	public CreateEventException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
