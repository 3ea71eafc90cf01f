package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Status of the operation of updating specific configuration parameters of a camera.
 */
public enum UpdateSettingStatus {

	/**
	 * set successfully
	 */
	SUCCESS,

	/**
	 * camera configuraiton could not be found in DB
	 */
	FAILED_DEVICENOTFOUND,

	/**
	 * driver configuration not found in DB
	 */
	FAILED_DRIVERNOTFOUND,

	/**
	 * camera does not support this parameter
	 */
	FAILED_PARAMNOTFOUND,
	
	FAILED_PARAMUNSUPPORTED,

	/**
	 * command sent but no answer received in given timeframe
	 */
	FAILED_NOANSEWER,
	
	/**
	 * cannot retrieve authorization details of currently logged in user for the camera
	 */
	FAILED_NOACCESS,
	
	ERROR
}
