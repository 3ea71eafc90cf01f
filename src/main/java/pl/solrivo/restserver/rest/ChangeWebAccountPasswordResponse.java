/*
 * REST response for a web account password change. The no-argument constructor builds a success
 * with no error code, and the other builds a failure carrying one. NON_NULL keeps the errorCode
 * property out of the JSON when it is null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.ChangeWebAccountPasswordException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ChangeWebAccountPasswordResponse extends Response {
  /**
   * Stays null on success, which is what keeps it out of the serialized output.
   */
  private ChangeWebAccountPasswordException.ErrorCode errorCode;

  public ChangeWebAccountPasswordResponse() {
    super(Status.SUCCESS);
  }

  public ChangeWebAccountPasswordResponse(ChangeWebAccountPasswordException.ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public ChangeWebAccountPasswordException.ErrorCode getErrorCode() {
    return errorCode;
  }
}
