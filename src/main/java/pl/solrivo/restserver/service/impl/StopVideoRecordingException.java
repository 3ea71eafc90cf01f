/*
 * Unchecked exception carrying an ErrorCode that tells why stopping a video recording failed, so
 * callers can branch on getErrorCode().
 */
package pl.solrivo.restserver.service.impl;

public class StopVideoRecordingException extends RuntimeException {
    
    private static final long serialVersionUID = -7952167845336150154L;

    public enum ErrorCode {
        NO_TOKEN, DEVICE_NOT_FOUND, UNSUPPORTED_OPERATION, DEVICE_DISCONNECTED, NO_ACTIVE_RECORDING, ERROR
    }
    
    private ErrorCode errorCode;
    
    public StopVideoRecordingException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
    
    public ErrorCode getErrorCode() {
        return errorCode;
    }
    
}
