/*
 * Answers a DynDNS availability check. Success carries the available flag, failure carries an
 * error code, and a bare status carries neither, with NON_NULL dropping whichever field is null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.VerifyDynDNSException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VerifyDynDNSResponse extends Response {
    
    private VerifyDynDNSException.ErrorCode errorCode;
    /**
     * Boxed so it can stay null, and so absent from the JSON, for the failure and bare-status
     * constructors. Once setAvailable runs it cannot return to null, because the setter takes a
     * primitive.
     */
    private Boolean available;

    public VerifyDynDNSResponse(Status status) {
        super(status);
    }

    public VerifyDynDNSResponse(boolean available) {
        super(Status.SUCCESS);
        this.available = available;
    }

    public VerifyDynDNSResponse(VerifyDynDNSException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public VerifyDynDNSException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(VerifyDynDNSException.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public Boolean getAvailable() {
        return available;
    }    
}
