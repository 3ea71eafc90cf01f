/*
 * REST response for stats generation with its own error enum. A failure carries one of four codes,
 * while a success leaves the code null so NON_NULL omits it.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GenerateStatsResponse extends Response {
  public enum ErrorCode {
    NOT_AUTHORIZED, NO_TYPE, INVALID_TYPE, ERROR
  }

  private ErrorCode errorCode;


  public GenerateStatsResponse() {
    super(Status.SUCCESS);
  }

  public GenerateStatsResponse(ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
