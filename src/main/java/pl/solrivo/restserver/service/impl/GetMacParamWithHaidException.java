/*
 * Unchecked exception for a MAC parameter lookup made with an HA-ID. Each error code carries a
 * JAX-RS HTTP status, so a handler can turn the code straight into a response status. Its name is
 * also exposed through ErrorCodeException.
 */
package pl.solrivo.restserver.service.impl;

import javax.ws.rs.core.Response.Status;

import pl.solrivo.restserver.service.ErrorCodeException;

public class GetMacParamWithHaidException extends RuntimeException implements ErrorCodeException {
    private static final long serialVersionUID = 7473160839132445032L;

    /**
     * Each constant fixes its status. Missing HA-ID or request IP maps to 400, a failed
     * authorization to 401, an unknown device to 403, a missing parameter to 404, and anything
     * else to 500.
     */
    public static enum ErrorCode {
        NO_HAID(Status.BAD_REQUEST),
        NO_REQUEST_IP(Status.BAD_REQUEST),
        NOT_AUTHORIZED(Status.UNAUTHORIZED),
        DEVICE_NOT_FOUND(Status.FORBIDDEN),
        PARAM_NOT_FOUND(Status.NOT_FOUND),
        ERROR(Status.INTERNAL_SERVER_ERROR);

        Status status;

        private ErrorCode(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private ErrorCode errorCode;

    public GetMacParamWithHaidException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The message comes first here, which is the reverse of the argument order in
     * GetMacParamException.
     */
    public GetMacParamWithHaidException(String error, ErrorCode errorCode) {
        super(error);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorCodeName() {
        // Yields null instead of throwing when the code is null.
        return getErrorCode() != null ? getErrorCode().name() : null;
    }
}
