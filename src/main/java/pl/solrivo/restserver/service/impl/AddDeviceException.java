/*
 * Unchecked exception that carries an ErrorCode for a failed device addition. Callers do not have
 * to declare it, and they read the reason through getErrorCode.
 */
package pl.solrivo.restserver.service.impl;

/**
 * Thrown when a device cannot be added.
 */
public class AddDeviceException extends RuntimeException {

    private ErrorCode errorCode;

    /**
     * No message is passed to RuntimeException, so getMessage returns null, and the error code is
     * the only detail carried.
     */
    public AddDeviceException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Six reasons, with ERROR as the general one.
     */
    public enum ErrorCode {
        NOT_AUTHORIZED,
        NOT_SUPPORTED,
        GATEWAY_DISCONNECTED,
        DEVICE_REGISTERED,
        APP_NOT_FOUND,
        ERROR;
    }
}
