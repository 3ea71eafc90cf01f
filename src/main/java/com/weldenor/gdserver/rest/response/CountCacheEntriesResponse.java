/*
 * Result of counting shared-cache entries, built in one of three ways: from a plain status, from a
 * cache error code (meaning FAILURE), or from a count (meaning SUCCESS). Each constructor sets at
 * most one of the two fields, and NON_NULL inclusion drops the other.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CountCacheEntriesResponse extends Response {

    private SharedCacheException.ErrorCode errorCode;

    private Integer count;

    public CountCacheEntriesResponse(Status status) {
        super(status);
    }

    public CountCacheEntriesResponse(SharedCacheException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * The int is boxed into an Integer, so a count of 0 is still written out and not dropped as
     * null.
     */
    public CountCacheEntriesResponse(int count) {
        super(Status.SUCCESS);
        this.count = count;
    }

    public SharedCacheException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public Integer getCount() {
        return count;
    }

}
