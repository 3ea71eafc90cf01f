/*
 * REST response for a dynamic DNS lookup. A success carries the DynDNS value and a failure carries
 * a GetDynDNSException error code, and NON_NULL serialization omits whichever of the two is null.
 * Setters let a caller fill these fields after building the response from a bare status.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.DynDNS;
import pl.solrivo.restserver.service.GetDynDNSException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetDynDNSResponse extends Response {
  private GetDynDNSException.ErrorCode errorCode;
  private DynDNS dynDNS;

  /**
   * Sets only the status and leaves dynDNS and errorCode null until the setters fill them.
   */
  public GetDynDNSResponse(Status status) {
    super(status);
  }

  public GetDynDNSResponse(DynDNS dynDNS) {
    super(Status.SUCCESS);
    this.dynDNS = dynDNS;
  }

  public GetDynDNSResponse(GetDynDNSException.ErrorCode errorCode) {
    super(Status.FAILURE);
    this.errorCode = errorCode;
  }

  public GetDynDNSException.ErrorCode getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(GetDynDNSException.ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public DynDNS getDynDNS() {
    return dynDNS;
  }

  public void setDynDNS(DynDNS dynDNS) {
    this.dynDNS = dynDNS;
  }
}
