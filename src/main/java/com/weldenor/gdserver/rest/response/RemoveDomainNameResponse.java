/*
 * Reply to removing a domain name: the inherited status plus an optional error code, left out of
 * JSON while null and, lacking a setter, filled by field-writing readers such as Gson.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RemoveDomainNameResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private ErrorCode errorCode;

    public RemoveDomainNameResponse(Status status) {
        super(status);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
