/*
 * Unchecked exception carrying one ErrorCode, NO_APP_ID, APP_NOT_FOUND or ERROR, returned by
 * getErrorCode; it sets no message or cause, so the code is its only detail.
 */
package pl.solrivo.restserver.service.impl;

public class GetApplicationException extends RuntimeException {
	private static final long serialVersionUID = 9170399536722519199L;
	
	private ErrorCode errorCode;
	
	public enum ErrorCode {
		NO_APP_ID, APP_NOT_FOUND,
		ERROR;
	}
	
	public GetApplicationException(ErrorCode errorCode){
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode(){
		return errorCode;
	}
}
