/*
 * Response for a parameter set request with no payload. The no-argument constructor reports
 * SUCCESS, the other reports FAILURE with an error code, and Jackson omits that error code from
 * the JSON when it is null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.SetMacParamException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SetStarDeviceParam extends Response {
    
    private SetMacParamException.ErrorCode errorCode;

    public SetStarDeviceParam() {
        super(Status.SUCCESS);
    }

    public SetStarDeviceParam(SetMacParamException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public SetMacParamException.ErrorCode getErrorCode() {
        return errorCode;
    }
}
