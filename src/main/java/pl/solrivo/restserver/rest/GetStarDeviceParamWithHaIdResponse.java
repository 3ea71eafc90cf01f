/*
 * Carries the result of a parameter lookup as a Response whose status follows the constructor
 * used: FAILURE with an error code, or SUCCESS with a params string. Jackson's NON_NULL rule drops
 * whichever field stayed null, so the JSON holds only one of them.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.GetMacParamWithHaidException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetStarDeviceParamWithHaIdResponse extends Response {

    private GetMacParamWithHaidException.ErrorCode errorCode;
    private String params;

    public GetStarDeviceParamWithHaIdResponse(GetMacParamWithHaidException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public GetStarDeviceParamWithHaIdResponse(String params) {
        super(Status.SUCCESS);
        this.params = params;
    }

    public GetMacParamWithHaidException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getParams() {
        return params;
    }
}
