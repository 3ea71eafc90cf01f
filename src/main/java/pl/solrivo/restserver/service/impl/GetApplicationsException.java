/*
 * Unchecked exception carrying one ErrorCode, NO_TYPE, INVALID_TYPE or ERROR, returned by
 * getErrorCode; it sets no message or cause, so the code is its only detail.
 */
package pl.solrivo.restserver.service.impl;

public class GetApplicationsException extends RuntimeException {
	private static final long serialVersionUID = 9030264160285374145L;

	private ErrorCode errorCode;
	
	public enum ErrorCode {
		NO_TYPE, INVALID_TYPE,
		ERROR;
	}
	
	public GetApplicationsException(ErrorCode errorCode){
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return errorCode;
	}
}
