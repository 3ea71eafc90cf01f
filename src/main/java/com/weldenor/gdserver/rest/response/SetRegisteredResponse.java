/*
 * Response carrying a status and an optional error code. The no-argument constructor means
 * SUCCESS, the ErrorCode one means FAILURE, and a null error code is left out of the serialised
 * output.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SetRegisteredResponse extends Response {
    private ErrorCode errorCode;

    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_REGISTERED_STATUS,
        ERROR
    }

    public SetRegisteredResponse() {
        super(Status.SUCCESS);
    }

    public SetRegisteredResponse(Status status) {
        super(status);
    }

    public SetRegisteredResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
