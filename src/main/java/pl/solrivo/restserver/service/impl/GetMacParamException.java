/*
 * Unchecked exception for a failed MAC parameter lookup. It carries an error code, and optionally
 * a message, and exposes the code's name through the shared ErrorCodeException interface.
 */
package pl.solrivo.restserver.service.impl;

import pl.solrivo.restserver.service.ErrorCodeException;

public class GetMacParamException extends RuntimeException implements ErrorCodeException {
    private static final long serialVersionUID = -5223278521042419302L;

    public static enum ErrorCode {
        NOT_AUTHORIZED,
        DEVICE_NOT_FOUND,
        ERROR,
        PARAM_NOT_FOUND
    }

    private ErrorCode errorCode;

    public GetMacParamException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public GetMacParamException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorCodeName() {
        // Returns the enum constant's name, for example "DEVICE_NOT_FOUND", or null when the
        // exception was built with a null code.
        return getErrorCode() != null ? getErrorCode().name() : null;
    }
}
