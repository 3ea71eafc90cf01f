package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;

public class SharedWithResult implements Result {

  private static final long serialVersionUID = 1L;

  
	/** status proportional to REST response */
	private DeviceSharedWithResponse.DeviceSharedWithStatus status;
	
	/** list of users which given device is shared with */
	private List<DeviceShare> users;

	
	/**
   * @param status the status to set
   */
  public void setStatus(DeviceSharedWithResponse.DeviceSharedWithStatus status) {
    this.status = status;
  }

  
  /**
   * @return the status
   */
  public DeviceSharedWithResponse.DeviceSharedWithStatus getStatus() {
    return status;
  }


	/**
   * @param users the users to set
   */
  public void setUsers(List<DeviceShare> users) {
    this.users = users;
  }


	/**
   * @return the users
   */
  public List<DeviceShare> getUsers() {
    return users;
  }  
  
  
}
