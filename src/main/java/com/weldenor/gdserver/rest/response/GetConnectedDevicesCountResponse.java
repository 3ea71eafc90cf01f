/*
 * Status plus a count of connected devices. The count is a primitive int, so NON_NULL never drops
 * it and it reads 0 when never set, while errorCode starts null.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetConnectedDevicesCountResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private ErrorCode errorCode;

    private int connectedCount;

    public GetConnectedDevicesCountResponse(Status status) {
        super(status);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public int getConnectedCount() {
        return connectedCount;
    }

}
