package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;

public class UnshareDeviceResult implements Result {
  private static final long serialVersionUID = 1L;

  
	/** status proportional to REST response */
	private UnshareDeviceResponse.UnshareDeviceStatus status;

	
	/**
   * @param status the status to set
   */
  public void setStatus(UnshareDeviceResponse.UnshareDeviceStatus status) {
    this.status = status;
  }

  
  /**
   * @return the status
   */
  public UnshareDeviceResponse.UnshareDeviceStatus getStatus() {
    return status;
  }  
  
  
}
