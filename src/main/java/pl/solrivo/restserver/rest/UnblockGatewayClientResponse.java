/*
 * Reports the outcome of unblocking a gateway client. It is built either from any status, which
 * leaves the error code null and absent from the JSON, or from an error code with FAILURE.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.UnblockGatewayClientException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UnblockGatewayClientResponse extends Response {
    
    private UnblockGatewayClientException.ErrorCode errorCode;

    public UnblockGatewayClientResponse(Status status) {
        super(status);
    }

    public UnblockGatewayClientResponse(UnblockGatewayClientException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public UnblockGatewayClientException.ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code without touching the status fixed at construction.
     */
    public void setErrorCode(UnblockGatewayClientException.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
