/*
 * Answers whether a device is registered. It is built from a status, from an error code (meaning
 * FAILURE), or from a boolean answer (meaning SUCCESS).
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetRegisteredResponse extends Response {

    public enum ErrorCode {
        NO_MAC,
        ERROR
    }

    private ErrorCode errorCode;

    /**
     * Boxed Boolean, so it stays null and is left out except when the answer constructor sets it.
     */
    private Boolean registered;

    public GetRegisteredResponse(Status status) {
        super(status);
    }

    public GetRegisteredResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * false is boxed to a non-null Boolean, so a negative answer still appears in JSON.
     */
    public GetRegisteredResponse(boolean registered) {
        super(Status.SUCCESS);
        this.registered = registered;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Boolean getRegistered() {
        return registered;
    }

}
