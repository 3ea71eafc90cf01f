/*
 * REST response for deleting a web account. It is either a success with no error code or a failure
 * carrying a DeleteWebAccountException error code, and NON_NULL serialization omits the null code.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.DeleteWebAccountException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DeleteWebAccountResponse extends Response {
  private DeleteWebAccountException.ErrorCode errorCode;

  public DeleteWebAccountResponse() {
    super(Status.SUCCESS);
  }

  public DeleteWebAccountResponse(DeleteWebAccountException.ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public DeleteWebAccountException.ErrorCode getErrorCode() {
    return errorCode;
  }
}
