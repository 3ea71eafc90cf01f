/*
 * Response listing blocked devices, built from a status, from an error code, or from a list. An
 * error code means FAILURE and a list means SUCCESS, and each constructor fills at most one field.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.BlockedDevice;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetBlockedDevicesResponse extends Response {

    public enum ErrorCode {
        ERROR,
        NOT_AUTHORIZED
    }

    private ErrorCode errorCode;

    private List<BlockedDevice> blockedDevices;

    public GetBlockedDevicesResponse(Status status) {
        super(status);
    }

    /**
     * FAILURE with no list, so JSON carries only status and errorCode.
     */
    public GetBlockedDevicesResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * An empty list is still written as an empty array, while passing null leaves the field out
     * entirely.
     */
    public GetBlockedDevicesResponse(List<BlockedDevice> blockedDevices) {
        super(Status.SUCCESS);
        this.blockedDevices = blockedDevices;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public List<BlockedDevice> getBlockedDevices() {
        return blockedDevices;
    }

}
