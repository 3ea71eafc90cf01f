package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Returned status of the firmware upgrade for a single camera
 */
public enum UpgradeFirmwareStatus {
	
	/**
	 * upgrade was successfull
	 */
	SUCCESS,
	
	/**
	 * invalid parameters
	 */
	FAILED_INVALIDDEVICEID,
	
	/**
	 * camera was not found during lookup in DB
	 */
	FAILED_DEVICENOTFOUND,
	
	/**
	 * driver was not found during lookup in DB
	 */
	FAILED_DRIVERNOTFOUND,
	
	/**
	 * camera reported its firmware version to be up to date
	 */
	FAILED_FIRMWAREISUPTODATE,
	
	/**
	 * GC could not connect to camera, either GC or camera is not connected to web site
	 */
	FAILED_DEVICEDISCONNECTED,

	/**
	 * camera firmware version is correct but we have not found any newer released version available
	 */
	FAILED_LATESTVERSIONUNDEFINED,
	
	/**
	 * last upgrade started for this device is still in progress
	 */
	FAILED_UPGRADEINPROGRESS,
	
	/**
	 * exception occurred during processing the request
	 */
	ERROR
}
