/*
 * Wraps either a found Application with SUCCESS or a GetApplicationException error code with
 * FAILURE. Each constructor sets just one of the two fields and leaves the other null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.GetApplicationException;

/**
 * With NON_NULL, the JSON shows application on success and errorCode on failure, never both.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetApplicationResponse extends Response {


    private GetApplicationException.ErrorCode errorCode;


    private Application application;


    public GetApplicationResponse(GetApplicationException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public GetApplicationResponse(Application application) {
        super(Status.SUCCESS);
        this.application = application;
    }


    public GetApplicationException.ErrorCode getErrorCode() {
        return errorCode;
    }


    public Application getApplication() {
        return application;
    }

}
