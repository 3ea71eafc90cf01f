/*
 * Response to adding a domain name. The constructor takes only a status and leaves errorCode null,
 * so NON_NULL inclusion drops it from JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddDomainNameResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private ErrorCode errorCode;

    public AddDomainNameResponse(Status status) {
        super(status);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
