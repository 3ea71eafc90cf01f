/*
 * Unchecked exception carrying an ErrorCode, NO_MAC or ERROR, that callers read back through
 * getErrorCode; it sets no message or cause.
 */
package pl.solrivo.restserver.service.impl;

public class GetFirmwareVersionException extends RuntimeException {
	private ErrorCode errorCode;
	
	public enum ErrorCode {
		NO_MAC,
		ERROR;
	}
	
	public GetFirmwareVersionException(ErrorCode errorCode){
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return errorCode;
	}
}
