/*
 * Builds the reply to a camera IP-address lookup by MAC. A failure holds an ErrorCode and a
 * success holds the found address. A three-argument form sets the status, the error code and the
 * inherited serverUrl in one call. Null fields are omitted from JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DiscoverCameraIpAddressResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_MAC, 
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private String ipAddress;
    
    public DiscoverCameraIpAddressResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }         
    
    public DiscoverCameraIpAddressResponse(Status status) {
        super(status);
    }

    public DiscoverCameraIpAddressResponse(Status status, ErrorCode errorCode, String serverUrl) {
        super(status);
        this.errorCode = errorCode;
        this.serverUrl = serverUrl;
    }

    /**
     * Unlike the other responses here, a single String in this class is the camera's IP address,
     * not a server URL, and it yields SUCCESS. A URL must go through the three-argument
     * constructor.
     */
    public DiscoverCameraIpAddressResponse(String ipAddress) {
        super(Status.SUCCESS);
        this.ipAddress = ipAddress;
        
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    
    
}
