package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Answer to a password change; a null error code means the change succeeded.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NewChangePasswordReponse extends Response {

	public enum ErrorCode {
		USER_NOT_FOUND, PASSWORD_INCORRECT, PASSWORD_INVALID, NO_OLD_PASSWORD, NO_NEW_PASSWORD, ERROR
	}

	private ErrorCode errorCode;

	public NewChangePasswordReponse(ErrorCode errorCode) {
		super(errorCode == null ? Status.SUCCESS : Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
