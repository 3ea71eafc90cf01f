package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;

public class ActivateCameraResult implements Result {

  private static final long serialVersionUID = 1L;

  
	/** status proportional to REST response */
	private ActivateCameraResponse.CameraActivationStatus status;

	
	/**
   * @param status the status to set
   */
  public void setStatus(ActivateCameraResponse.CameraActivationStatus status) {
    this.status = status;
  }

  
  /**
   * @return the status
   */
  public ActivateCameraResponse.CameraActivationStatus getStatus() {
    return status;
  }  
  
  
}
