/*
 * Tells a caller how a DynDNS setting request ended. It carries either a status chosen by the
 * caller and no error code, or FAILURE with an error code, and a null error code is left out of
 * the JSON.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.SetDynDNSException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SetDynDNSResponse extends Response {
    private SetDynDNSException.ErrorCode errorCode;

    public SetDynDNSResponse(Status status) {
        super(status);
    }

    public SetDynDNSResponse(SetDynDNSException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * @return the errorCode
     */
    public SetDynDNSException.ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(SetDynDNSException.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
