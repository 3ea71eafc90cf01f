/*
 * REST response for creating a web account. It is either a success with no error code or a failure
 * carrying a CreateWebAccountException error code, and NON_NULL serialization drops the absent
 * code from the JSON.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.CreateWebAccountException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CreateWebAccountResponse extends Response {
  private CreateWebAccountException.ErrorCode errorCode;

  public CreateWebAccountResponse() {
    super(Status.SUCCESS);
  }

  public CreateWebAccountResponse(CreateWebAccountException.ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public CreateWebAccountException.ErrorCode getErrorCode() {
    return errorCode;
  }
}
