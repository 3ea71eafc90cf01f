/*
 * REST response returning a device's parameters as a single string. The String constructor marks
 * success and sets params, and the error-code constructor marks failure; NON_NULL serialization
 * omits whichever of params or errorCode is null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.GetMacParamException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetStarDeviceParam extends Response {
  private GetMacParamException.ErrorCode errorCode;
  private String params;

  public GetStarDeviceParam(GetMacParamException.ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public GetStarDeviceParam(String params) {
    super(Status.SUCCESS);
    this.params = params;
  }

  public GetMacParamException.ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getParams() {
    return params;
  }
}
