/*
 * Carries the result of a user registration through the gwt-dispatch Result contract. It holds a
 * session id and a RegisterResponse activation status, each written by a setter and read by a
 * getter. Both stay null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;

public class RegisterUserResult implements Result {

  private static final long serialVersionUID = 1L;

  private String sessionId;

	private RegisterResponse.ActivationStatus activationStatus;

	
  /**
   * @return the sessionId
   */
  public String getSessionId() {
    return sessionId;
  }

  
  /**
   * @param sessionId the sessionId to set
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }


	public void setActivationStatus(RegisterResponse.ActivationStatus activationStatus) {
		this.activationStatus = activationStatus;
	}


	public RegisterResponse.ActivationStatus getActivationStatus() {
		return activationStatus;
	}
	
	
}
