/*
 * Builds the reply to a device lookup. A GatewayDevice marks SUCCESS and is carried whole, an
 * ErrorCode marks FAILURE, a Status is passed through, and a server URL goes to the parent
 * constructor. Null fields are left out of JSON, so a failure carries no device.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID,
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private GatewayDevice device;
    
    public GetDeviceResponse(String serverUrl) {
        super(serverUrl);
    }
       
    public GetDeviceResponse(Status status) {
        super(status);
    }

    public GetDeviceResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * Stores the given device object itself, so later changes to it show in this response.
     */
    public GetDeviceResponse(GatewayDevice device) {
        super(Status.SUCCESS);
        this.device = device;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public GatewayDevice getDevice() {
        return device;
    }

    public void setDevice(GatewayDevice device) {
        this.device = device;
    }

}
