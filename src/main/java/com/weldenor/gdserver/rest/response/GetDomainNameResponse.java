/*
 * Builds the reply to a domain-name request. Unlike the other responses here, it has only the
 * Jackson annotation, not @XmlRootElement, and it has no server-URL constructor.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.DomainName;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME, 
        ERROR
    }
    
    public GetDomainNameResponse(Status status) {
        super(status);
    }

    /**
     * The caller picks the status, so a DomainName can go with any status, not only SUCCESS.
     */
    public GetDomainNameResponse(Status status, DomainName domainName) {
        super(status);
        this.domainName = domainName;
    }

    /**
     * An ErrorCode such as NO_NAME gives FAILURE with no domain name, which JSON then omits.
     */
    public GetDomainNameResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    private ErrorCode errorCode;
    
    private DomainName domainName;

    public ErrorCode getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public DomainName getDomainName() {
        return domainName;
    }

    public void setDomainName(DomainName domainName) {
        this.domainName = domainName;
    }


}
