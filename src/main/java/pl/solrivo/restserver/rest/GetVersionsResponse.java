/*
 * Wraps a firmware version lookup as a Response. The list constructor sets SUCCESS and the
 * error-code constructor sets FAILURE, and each leaves the other field null.
 */
package pl.solrivo.restserver.rest;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.FirmwareVersion;
import pl.solrivo.restserver.service.impl.GetFirmwareVersionException;

/**
 * NON_NULL makes Jackson skip null properties, so a success reply has no errorCode key and a
 * failure has no versions key. A null list passed to the success constructor also drops the
 * versions key.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetVersionsResponse extends Response {
    
    private GetFirmwareVersionException.ErrorCode errorCode;
    private List<FirmwareVersion> versions;

    public GetVersionsResponse(List<FirmwareVersion> versions) {
        super(Status.SUCCESS);
        this.versions = versions;
    }

    public GetVersionsResponse(GetFirmwareVersionException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public GetFirmwareVersionException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public List<FirmwareVersion> getVersions() {
        return versions;
    }
}
