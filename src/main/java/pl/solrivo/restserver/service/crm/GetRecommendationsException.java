/*
 * Unchecked exception for failed recommendation requests. The error code's name becomes the
 * message through String.valueOf, so a null code gives the message "null".
 */
package pl.solrivo.restserver.service.crm;

public class GetRecommendationsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		SERVICE_DISABLED, NO_USER_ID, NO_LANDEVICE_ID, NO_CRM_AUTHORIZATION, LAN_DEVICE_NOT_FOUND, CRM_CONNECTION_FAILURE
	}

	private ErrorCode errorCode;

	public GetRecommendationsException(ErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
