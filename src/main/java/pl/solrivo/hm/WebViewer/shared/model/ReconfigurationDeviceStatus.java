package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Result of the camer reconfiguraton operation
 */
public enum ReconfigurationDeviceStatus implements IsSerializable {
	
	/**
	 * reconfigured correctly
	 */
	SUCCESS,
	
	/**
	 * configured but not reachable
	 */
	FAILED,
	
	/**
	 * device was changes but must be reconfigured manually
	 */
	MANUAL,
	
	/**
	 * all the device configuraiton was removed
	 */
	FAILED_DEVICENOTFOUND,
	
	/**
	 * all the driver configuration was removed
	 */
	FAILED_DRIVERNOTFOUND,

	/**
	 * deviceNotConnected due to driver unsupported
	 */
	FAILED_DEVICENOTCONNECTED,
	
	/**
	 * error of any sort
	 */
	ERROR
}
