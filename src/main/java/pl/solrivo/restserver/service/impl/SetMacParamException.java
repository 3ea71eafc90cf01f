/*
 * Unchecked exception that carries an ErrorCode, so callers can tell a missing authorization, an
 * unknown device and any other error apart without parsing the message.
 */
package pl.solrivo.restserver.service.impl;

public class SetMacParamException extends RuntimeException {
	private static final long serialVersionUID = -3558348888662752301L;
	
	public static enum ErrorCode {
		NOT_AUTHORIZED,
		DEVICE_NOT_FOUND,
		ERROR
	}

	private ErrorCode errorCode;

	public SetMacParamException(String msg, ErrorCode errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	/**
	 * Leaves the detail message null, so only the code describes the failure.
	 */
	public SetMacParamException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;	
	}

}
