/*
 * Lists the shared-cache keys, reusing the cache error codes also used when counting entries. A
 * code means FAILURE and a list means SUCCESS, and the field left null is omitted from JSON.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ListCacheKeysResponse extends Response {

    private SharedCacheException.ErrorCode errorCode;

    private List<String> keys;

    public ListCacheKeysResponse(Status status) {
        super(status);
    }

    public ListCacheKeysResponse(SharedCacheException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * An empty list still means SUCCESS and is written as an empty array.
     */
    public ListCacheKeysResponse(List<String> keys) {
        super(Status.SUCCESS);
        this.keys = keys;
    }

    public SharedCacheException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public List<String> getKeys() {
        return keys;
    }

}
