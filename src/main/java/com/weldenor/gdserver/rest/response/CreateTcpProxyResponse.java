/*
 * Builds the reply to a request that opens a TCP proxy. A failure carries an ErrorCode naming the
 * missing input, or ERROR. A success carries the local port, and a server URL goes to the parent
 * constructor. Null fields are left out of JSON, so each reply shows only what its constructor
 * filled.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CreateTcpProxyResponse extends Response {

    
    
    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_LOCAL_PORT,
        NO_DST_ADDRESS,
        NO_DST_PORT, 
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private Integer localPort;    

    public CreateTcpProxyResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }        
        
    public CreateTcpProxyResponse(Status status) {
        super(status);
    }

    public CreateTcpProxyResponse(String serverUrl) {
        super(serverUrl);
    }

    /**
     * An int port such as 8080 is boxed to Integer and lands here, while a bare null would be
     * ambiguous.
     */
    public CreateTcpProxyResponse(Integer localPort) {
        super(Status.SUCCESS);
        this.localPort = localPort;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    
    
}
