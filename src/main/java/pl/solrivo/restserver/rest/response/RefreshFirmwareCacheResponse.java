/*
 * Carries the result of a firmware cache refresh: a success holds the cache sizes before and after
 * the refresh, and a failure holds only an error code.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Null fields are left out of the JSON, so a failure response carries no size fields and a success
 * response carries no error code.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RefreshFirmwareCacheResponse extends Response {

    public enum ErrorCode {
        NOT_AUTHORIZED,
        ERROR
    }

    public Integer oldCacheSize;

    public Integer newCacheSize;

    private ErrorCode errorCode;

    /**
     * Both public constructors delegate here and fix the status, so a size and an error code are
     * never set together.
     */
    private RefreshFirmwareCacheResponse(Status status, Integer oldCacheSize, Integer newCacheSize, ErrorCode errorCode) {
        super(status);
        this.oldCacheSize = oldCacheSize;
        this.newCacheSize = newCacheSize;
        this.errorCode = errorCode;
    }

    public RefreshFirmwareCacheResponse(Integer oldCacheSize, Integer newCacheSize) {
        this(Status.SUCCESS, oldCacheSize, newCacheSize, null);
    }

    public RefreshFirmwareCacheResponse(ErrorCode errorCode) {
        this(Status.FAILURE, null, null, errorCode);
    }

    public Integer getOldCacheSize() {
        return oldCacheSize;
    }

    public Integer getNewCacheSize() {
        return newCacheSize;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
