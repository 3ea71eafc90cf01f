/*
 * Builds the reply to a device-discovery request and sets the inherited status from whichever
 * constructor is used. An ErrorCode gives FAILURE, a server URL gives ANOTHER_NODE_CONNECTED with
 * that URL, a device list gives SUCCESS, and a bare Status is passed through unchanged. Jackson
 * leaves out every null field, so a reply shows only the part its constructor filled.
 */
package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DiscoverDeviceResponse extends Response {
     
    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_MAKE,
        INVALID_MAKE, 
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private List<DiscoveredLanDevice> devices;
    
    public DiscoverDeviceResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }    
    
    public DiscoverDeviceResponse(Status status) {
        super(status);
    }

    /**
     * A bare null argument matches four constructors and will not compile, so callers must cast it
     * to the type they mean.
     */
    public DiscoverDeviceResponse(String serverUrl) {
        super(Status.ANOTHER_NODE_CONNECTED);
        this.serverUrl = serverUrl;
    }

    public DiscoverDeviceResponse(List<DiscoveredLanDevice> devices) {
        super(Status.SUCCESS);
        this.devices = devices;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public List<DiscoveredLanDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<DiscoveredLanDevice> devices) {
        this.devices = devices;
    }
       
}
