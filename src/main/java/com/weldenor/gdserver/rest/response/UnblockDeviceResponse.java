/*
 * Reply to unblocking a device: the inherited status plus an optional error code, UNBLOCKED or
 * ERROR, left out of JSON while null and without a setter here.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UnblockDeviceResponse extends Response {

    public enum ErrorCode {
        UNBLOCKED,
        ERROR
    }

    private ErrorCode errorCode;

    public UnblockDeviceResponse(Status status) {
        super(status);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
