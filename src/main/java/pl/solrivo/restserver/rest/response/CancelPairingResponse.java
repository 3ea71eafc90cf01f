/*
 * Response with a public SUCCESS or ERROR status; the no-argument constructor leaves the status
 * null.
 */
package pl.solrivo.restserver.rest.response;

public class CancelPairingResponse {

  public enum Status {
    SUCCESS, ERROR,
  }

  public Status status;

  public CancelPairingResponse() {

  }

  public CancelPairingResponse(Status status) {
    this.status = status;
  }

}
