/*
 * Checked exception that carries an error code next to its message and cause, and ERROR is the
 * only code the enum offers.
 */
package com.weldenor.util;

public class SharedCacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        ERROR
    }

    private ErrorCode errorCode;

    public SharedCacheException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
