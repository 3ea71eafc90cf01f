/*
 * Unchecked exception that carries only an ErrorCode saying why deleting a web account failed; it
 * has no message or cause, so callers must read getErrorCode().
 */
package pl.solrivo.restserver.service.impl;

public class DeleteWebAccountException extends RuntimeException{

    public enum ErrorCode{


        NO_USERNAME
        , NO_HAID
        , NO_REQUEST_IP
        , USER_NOT_FOUND
        , UNAUTHORIZED
        , ERROR
    };

	private static final long serialVersionUID = -3079773489520976282L;

	private ErrorCode errorCode;

    public DeleteWebAccountException(ErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
