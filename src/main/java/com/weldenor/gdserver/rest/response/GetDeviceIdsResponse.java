/*
 * Response carrying a set of device ids. It is built from a status, from an error code such as
 * NO_MAC (meaning FAILURE), or from the id set (meaning SUCCESS).
 */
package com.weldenor.gdserver.rest.response;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetDeviceIdsResponse extends Response {

    public enum ErrorCode {
        NO_MAC,
        ERROR
    }

    private ErrorCode errorCode;

    private Set<Integer> ids;

    public GetDeviceIdsResponse(Status status) {
        super(status);
    }

    public GetDeviceIdsResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * The set is stored as given, and an empty set is written as an empty array.
     */
    public GetDeviceIdsResponse(Set<Integer> ids) {
        super(Status.SUCCESS);
        this.ids = ids;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Set<Integer> getIds() {
        return ids;
    }

}
