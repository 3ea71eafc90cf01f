/*
 * Unchecked exception for failures to get a dynamic DNS entry, optionally carrying an ErrorCode.
 */
package pl.solrivo.restserver.service;

public class GetDynDNSException extends RuntimeException {

	private static final long serialVersionUID = -488989617002890891L;
	/**
	 * Stays null when the no-argument constructor is used, so getErrorCode can return null.
	 */
	private ErrorCode errorCode;
	
	public enum ErrorCode {
		NO_HAID,
		ERROR;
	}
	
	public GetDynDNSException() {
		
	}
	
	public GetDynDNSException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
}
