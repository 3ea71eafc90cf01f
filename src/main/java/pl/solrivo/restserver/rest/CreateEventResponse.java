/*
 * Result of a create-event request. The no-argument constructor yields SUCCESS with no error code,
 * and the other yields FAILURE carrying the CreateEventException code.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.CreateEventException;

/**
 * NON_NULL drops errorCode from the JSON of a successful response.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CreateEventResponse extends Response {


    private CreateEventException.ErrorCode errorCode;


    public CreateEventResponse() {
        super(Status.SUCCESS);
    }

    public CreateEventResponse(CreateEventException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }


    public CreateEventException.ErrorCode getErrorCode() {
        return errorCode;
    }

}
