/*
 * Returns shared-cache info as a map of string pairs. It is built from a status, from an error
 * code meaning FAILURE, or from the map meaning SUCCESS, and NON_NULL drops whichever field stays
 * null.
 */
package com.weldenor.gdserver.rest.response;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetSharedCacheInfoResponse extends Response {

    public enum ErrorCode {
        ERROR
    }

    private ErrorCode errorCode;

    private Map<String, String> info;

    public GetSharedCacheInfoResponse(Status status) {
        super(status);
    }

    public GetSharedCacheInfoResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * The map is stored by reference, and an empty map is still written as an empty object.
     */
    public GetSharedCacheInfoResponse(Map<String, String> info) {
        super(Status.SUCCESS);
        this.info = info;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Map<String, String> getInfo() {
        return info;
    }

}
