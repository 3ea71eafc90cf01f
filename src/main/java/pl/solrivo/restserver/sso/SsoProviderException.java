/*
 * Checked exception carrying an ErrorCode; the servlet maps NOT_AUTHENTICATED to 401,
 * PROVIDER_UNSUPPORTED to 404, and the other codes to 500.
 */
package pl.solrivo.restserver.sso;

public class SsoProviderException extends Exception {

	public enum ErrorCode {
		NOT_AUTHENTICATED,
		INVALID_CONFIGURATION,
		ERROR, 
		PROVIDER_UNSUPPORTED;
	}
	
	private ErrorCode errorCode;

	public SsoProviderException(ErrorCode errorCode) {
		super();
		
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
