/*
 * Response to disconnecting a device, with a status and an error code such as NOT_CONNECTED. The
 * constructor sets only the status, so errorCode stays null and NON_NULL leaves it out.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DisconnectDeviceResponse extends Response {

    public enum ErrorCode {
        NOT_CONNECTED,
        ERROR
    }

    private ErrorCode errorCode;

    public DisconnectDeviceResponse(Status status) {
        super(status);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
