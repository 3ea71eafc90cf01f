/*
 * Unchecked exception tagged with NO_HAID, NO_REQUEST_IP or ERROR; neither constructor sets a
 * message.
 */
package pl.solrivo.restserver.service;

public class GetDynDNSException extends RuntimeException{

	public enum ErrorCode{
		NO_HAID, NO_REQUEST_IP, ERROR
	}
	
	private static final long serialVersionUID = -488989617002890891L;
	
	private ErrorCode errorCode;
	
	/**
	 * Leaves errorCode null.
	 */
	public GetDynDNSException(){
		super();
	}
	
	public GetDynDNSException(ErrorCode errorCode){
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode(){
		return errorCode;
	}
}
