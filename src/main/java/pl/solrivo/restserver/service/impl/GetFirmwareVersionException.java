/*
 * Unchecked exception for a failed firmware version request. It carries only one of the listed
 * error codes, set in the constructor, and no message, because the parent constructor is called
 * without one.
 */
package pl.solrivo.restserver.service.impl;

/**
 * Firmware version request exception.
 */
@SuppressWarnings("serial")
public class GetFirmwareVersionException extends RuntimeException {
    public static enum ErrorCode {
        NO_MAC,
        ERROR,
        UNAUTHORIZED,
        NO_HAID,
        NO_CURRENT_VERSION;
    }

    private ErrorCode errorCode;

    public GetFirmwareVersionException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
