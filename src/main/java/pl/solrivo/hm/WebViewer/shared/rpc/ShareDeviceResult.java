package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;

public class ShareDeviceResult implements Result {

  private static final long serialVersionUID = 1L;

  
	/** status proportional to REST response */
	private ShareDeviceResponse.ShareDeviceStatus status;

	
	/**
   * @param status the status to set
   */
  public void setStatus(ShareDeviceResponse.ShareDeviceStatus status) {
    this.status = status;
  }

  
  /**
   * @return the status
   */
  public ShareDeviceResponse.ShareDeviceStatus getStatus() {
    return status;
  }  
  
  
}
