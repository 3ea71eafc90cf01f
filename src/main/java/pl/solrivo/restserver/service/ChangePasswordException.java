/*
 * Unchecked exception carrying a NewChangePasswordReponse error code, which the second constructor
 * also puts into the message.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;

public class ChangePasswordException extends RuntimeException {

	private static final long serialVersionUID = -2147045964425320659L;

	private NewChangePasswordReponse.ErrorCode errorCode;

	/**
	 * Leaves errorCode null, so getErrorCode callers must handle null.
	 */
	public ChangePasswordException() {
		super();
	}

	public ChangePasswordException(NewChangePasswordReponse.ErrorCode errorCode) {
		super("Failed to change password case " +  errorCode + ".");
		this.errorCode = errorCode;
	}

	public NewChangePasswordReponse.ErrorCode getErrorCode() {
		return errorCode;
	}
}
