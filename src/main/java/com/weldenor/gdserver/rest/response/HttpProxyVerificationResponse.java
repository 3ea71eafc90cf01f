/*
 * Holds the outcome of a proxy verification. The address-and-port constructor sets both status and
 * verificationStatus to SUCCESS. The Status constructor leaves verificationStatus and address null
 * and port 0.
 */
package com.weldenor.gdserver.rest.response;

public class HttpProxyVerificationResponse extends Response {
    
    public enum VerificationStatus {
        SUCCESS,
        FAILURE
    };
    
    public VerificationStatus verificationStatus;
    
    public String address;
    
    public short port;
    
    public HttpProxyVerificationResponse(Status status) {
        super(status);
        
    }
    
    public HttpProxyVerificationResponse(String address, short port) {
        super(Status.SUCCESS);
        this.verificationStatus = VerificationStatus.SUCCESS;
        this.address = address;
        this.port = port;
    }

}
