/*
 * Result of creating a snapshot event: either SUCCESS with no error code, or FAILURE carrying the
 * CreateSnapshotEventException code that was passed in.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.CreateSnapshotEventException;

/**
 * NON_NULL keeps the null errorCode out of a successful response's JSON.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CreateSnapshotEventResponse extends Response {


    private CreateSnapshotEventException.ErrorCode errorCode;


    public CreateSnapshotEventResponse() {
        super(Status.SUCCESS);
    }

    public CreateSnapshotEventResponse(CreateSnapshotEventException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }


    public CreateSnapshotEventException.ErrorCode getErrorCode() {
        return errorCode;
    }

}
